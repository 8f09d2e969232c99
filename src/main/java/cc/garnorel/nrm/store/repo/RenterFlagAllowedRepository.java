/*
 * Stores an allowlist of flag keys per listing and region in nrm_renter_flag_allowed, one row per
 * triple of listingId, regionId and flagKey. allow adds a key, disallow removes one, clearRegion
 * removes all keys of a region, and listAllowed returns the keys currently present. Each method
 * uses its own connection and wraps any failure in a RuntimeException; no argument is checked for
 * null.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class RenterFlagAllowedRepository {

    private final Database db;

    public RenterFlagAllowedRepository(Database db) {
        this.db = Objects.requireNonNull(db, "db");
    }

    /**
     * Repeated calls for the same triple raise no error: when the insert hits an existing unique
     * key, the update just rewrites flag_key with its own value.
     */
    public void allow(String listingId, String regionId, String flagKey) {
        String sqlMysql = "INSERT INTO nrm_renter_flag_allowed(listing_id,region_id,flag_key) VALUES(?,?,?) ON DUPLICATE KEY UPDATE flag_key=VALUES(flag_key)";
        String sqlCompat = "INSERT INTO nrm_renter_flag_allowed(listing_id,region_id,flag_key) VALUES(?,?,?) ON CONFLICT(listing_id,region_id,flag_key) DO NOTHING";
        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sqlMysql)) {
            ps.setString(1, listingId);
            ps.setString(2, regionId);
            ps.setString(3, flagKey);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed allow renter flag", e);
        }
    }

    /**
     * Deleting a triple that is not stored affects zero rows and raises no error.
     */
    public void disallow(String listingId, String regionId, String flagKey) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "DELETE FROM nrm_renter_flag_allowed WHERE listing_id=? AND region_id=? AND flag_key=?")) {
            ps.setString(1, listingId);
            ps.setString(2, regionId);
            ps.setString(3, flagKey);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed disallow renter flag", e);
        }
    }

    /**
     * Removes every allowed key for this region under the listing, leaving the listing's other
     * regions untouched.
     */
    public void clearRegion(String listingId, String regionId) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "DELETE FROM nrm_renter_flag_allowed WHERE listing_id=? AND region_id=?")) {
            ps.setString(1, listingId);
            ps.setString(2, regionId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed clear renter flag allowlist", e);
        }
    }

    /**
     * Returns a new mutable HashSet, empty when nothing matches, with no defined order.
     */
    public Set<String> listAllowed(String listingId, String regionId) {
        Set<String> out = new HashSet<>();
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT flag_key FROM nrm_renter_flag_allowed WHERE listing_id=? AND region_id=?")) {
            ps.setString(1, listingId);
            ps.setString(2, regionId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed list renter allowed flags", e);
        }
        return out;
    }
}
