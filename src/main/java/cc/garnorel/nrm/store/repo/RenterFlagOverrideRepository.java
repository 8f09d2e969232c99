/*
 * Persists flag values per contract and region in nrm_renter_flag_overrides, keyed by contract id,
 * region id and flag key. upsert writes one RenterFlagOverride. Three delete methods remove
 * overrides at widening scope: one flag, one region of a contract, or the whole contract. listMap
 * and list read a region's overrides back, the first as a map from key to value and the second as
 * full records with their timestamps. Every method opens its own connection and wraps failures in
 * a RuntimeException.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.model.RenterFlagOverride;
import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class RenterFlagOverrideRepository {

    private final Database db;

    public RenterFlagOverrideRepository(Database db) {
        this.db = Objects.requireNonNull(db, "db");
    }

    /**
     * Inserts the override or, when its key already exists, replaces only flag_value and
     * updated_at. updated_at comes from the object rather than the clock, so callers decide the
     * timestamp, and it is stored as epoch seconds, dropping any sub-second part. A null override
     * throws NullPointerException before any connection is opened.
     */
    public void upsert(RenterFlagOverride o) {
        Objects.requireNonNull(o, "override");

        String sqlMysql = "INSERT INTO nrm_renter_flag_overrides(contract_id,region_id,flag_key,flag_value,updated_at) VALUES(?,?,?,?,?) " +
                "ON DUPLICATE KEY UPDATE flag_value=VALUES(flag_value), updated_at=VALUES(updated_at)";

        String sqlCompat = "INSERT INTO nrm_renter_flag_overrides(contract_id,region_id,flag_key,flag_value,updated_at) VALUES(?,?,?,?,?) " +
                "ON CONFLICT(contract_id,region_id,flag_key) DO UPDATE SET flag_value=excluded.flag_value, updated_at=excluded.updated_at";

        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sqlMysql)) {
            ps.setLong(1, o.contractId());
            ps.setString(2, o.regionId());
            ps.setString(3, o.flagKey());
            ps.setString(4, o.value());
            ps.setLong(5, o.updatedAt().getEpochSecond());
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed upsert renter flag override", e);
        }
    }

    public void remove(long contractId, String regionId, String flagKey) {
        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(
                "DELETE FROM nrm_renter_flag_overrides WHERE contract_id=? AND region_id=? AND flag_key=?")) {
            ps.setLong(1, contractId);
            ps.setString(2, regionId);
            ps.setString(3, flagKey);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed remove renter flag override", e);
        }
    }

    public void removeAll(long contractId, String regionId) {
        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(
                "DELETE FROM nrm_renter_flag_overrides WHERE contract_id=? AND region_id=?")) {
            ps.setLong(1, contractId);
            ps.setString(2, regionId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed remove renter flag overrides", e);
        }
    }

    /**
     * Clears overrides across every region of the contract, unlike removeAll, which is limited to
     * one region.
     */
    public void deleteByContract(long contractId) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "DELETE FROM nrm_renter_flag_overrides WHERE contract_id=?")) {
            ps.setLong(1, contractId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed delete renter overrides for contract", e);
        }
    }

    /** flag_key -> flag_value */
    public Map<String, String> listMap(long contractId, String regionId) {
        // LinkedHashMap keeps keys in the order the rows arrive, and with no ORDER BY that order
        // is whatever the database returns. If a flag_key appeared twice, the later row's value
        // would win.
        Map<String, String> out = new LinkedHashMap<>();
        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT flag_key,flag_value FROM nrm_renter_flag_overrides WHERE contract_id=? AND region_id=?")) {
            ps.setLong(1, contractId);
            ps.setString(2, regionId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed list renter overrides", e);
        }
        return out;
    }

    /**
     * The contract and region ids in each record are copied from the arguments, not read from the
     * row. updated_at is turned back into an Instant from epoch seconds, so a SQL NULL there reads
     * as 0 and becomes the epoch start.
     */
    public List<RenterFlagOverride> list(long contractId, String regionId) {
        List<RenterFlagOverride> out = new ArrayList<>();
        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT flag_key,flag_value,updated_at FROM nrm_renter_flag_overrides WHERE contract_id=? AND region_id=?")) {
            ps.setLong(1, contractId);
            ps.setString(2, regionId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new RenterFlagOverride(contractId, regionId, rs.getString(1), rs.getString(2), Instant.ofEpochSecond(rs.getLong(3))));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed list renter overrides", e);
        }
        return out;
    }
}
