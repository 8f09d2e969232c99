/*
 * Stores and reads sublease invites in the nrm_sublease_invites table, with each method opening
 * its own connection from the shared Database and closing it before returning. An invite counts as
 * active while its expires_at is strictly greater than the caller's now, and as expired once it is
 * less than or equal to it, so for a given now each row falls in exactly one group. Every SQL
 * failure, including a bad UUID text met while mapping a row, is rethrown as an unchecked
 * RuntimeException. All reads build their objects through map, so the column-to-field mapping
 * lives in one place.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.model.SubLeaseInvite;
import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class SubLeaseInviteRepository {
    private final Database db;

    public SubLeaseInviteRepository(Database db) {
        this.db = Objects.requireNonNull(db, "db");
    }

    /**
     * Writes owner and tenant as UUID strings and created_at as whole epoch seconds, while
     * expires_at is stored exactly as the invite gives it. Returns the database-generated id, or 0
     * if the driver hands back no key row.
     */
    public long insert(SubLeaseInvite invite) {
        String sql = db.isMysql()
                ? "INSERT INTO nrm_sublease_invites(shop_id,sub_region_id,owner_uuid,tenant_uuid,rent_price,rent_days,expires_at,created_at) VALUES(?,?,?,?,?,?,?,?)"
                : "INSERT INTO nrm_sublease_invites(shop_id,sub_region_id,owner_uuid,tenant_uuid,rent_price,rent_days,expires_at,created_at) VALUES(?,?,?,?,?,?,?,?)";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, invite.shopId());
            ps.setString(2, invite.subRegionId());
            ps.setString(3, invite.owner().toString());
            ps.setString(4, invite.tenant().toString());
            ps.setDouble(5, invite.rentPrice());
            ps.setInt(6, invite.rentDays());
            ps.setLong(7, invite.expiresAt());
            ps.setLong(8, invite.createdAt().getEpochSecond());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) return rs.getLong(1);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed insert sublease invite", e);
        }
        // Reached only when the insert ran but no generated key came back, so 0 stands for "no id
        // known".
        return 0L;
    }

    public void delete(long id) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM nrm_sublease_invites WHERE id=?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed delete sublease invite", e);
        }
    }

    /**
     * Removes every invite for the shop, active or expired; a shop with no invites is a no-op.
     */
    public void deleteForShop(String shopId) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM nrm_sublease_invites WHERE shop_id=?")) {
            ps.setString(1, shopId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed delete sublease invites for shop", e);
        }
    }

    /**
     * With no ORDER BY, if several active invites match this shop and tenant, the one returned is
     * whichever row the database yields first.
     */
    public Optional<SubLeaseInvite> getActiveForTenant(String shopId, UUID tenant, long now) {
        String sql = "SELECT * FROM nrm_sublease_invites WHERE shop_id=? AND tenant_uuid=? AND expires_at>?";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, shopId);
            ps.setString(2, tenant.toString());
            ps.setLong(3, now);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(map(rs));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed get sublease invite", e);
        }
        return Optional.empty();
    }

    /**
     * Across all shops, picks the oldest active invite for the tenant by created_at. Example: with
     * now=100, an invite expiring at 100 is skipped and one expiring at 101 is returned.
     */
    public Optional<SubLeaseInvite> getActiveForTenant(UUID tenant, long now) {
        String sql = "SELECT * FROM nrm_sublease_invites WHERE tenant_uuid=? AND expires_at>? ORDER BY created_at ASC";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, tenant.toString());
            ps.setLong(2, now);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(map(rs));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed get sublease invite", e);
        }
        return Optional.empty();
    }

    /**
     * Uses <= so an invite whose expires_at equals now is listed here and not seen by the active
     * lookups; returns an empty list when nothing has expired.
     */
    public List<SubLeaseInvite> listExpired(long now) {
        List<SubLeaseInvite> out = new ArrayList<>();
        String sql = "SELECT * FROM nrm_sublease_invites WHERE expires_at<=?";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, now);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(map(rs));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed list expired invites", e);
        }
        return out;
    }

    /**
     * Counts with the same strict expires_at>now test as the active lookups, so the count matches
     * what those methods can find.
     */
    public long countActiveForShop(String shopId, long now) {
        String sql = "SELECT COUNT(*) FROM nrm_sublease_invites WHERE shop_id=? AND expires_at>?";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, shopId);
            ps.setLong(2, now);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed count active sublease invites", e);
        }
    }

    /**
     * Rebuilds an invite from the current row. created_at is read back as seconds, so any
     * sub-second part of the original Instant is gone. A malformed owner or tenant string makes
     * UUID.fromString throw, which the calling method wraps.
     */
    private SubLeaseInvite map(ResultSet rs) throws Exception {
        long id = rs.getLong("id");
        String shopId = rs.getString("shop_id");
        String subRegionId = rs.getString("sub_region_id");
        UUID owner = UUID.fromString(rs.getString("owner_uuid"));
        UUID tenant = UUID.fromString(rs.getString("tenant_uuid"));
        double price = rs.getDouble("rent_price");
        int days = rs.getInt("rent_days");
        long expires = rs.getLong("expires_at");
        Instant created = Instant.ofEpochSecond(rs.getLong("created_at"));
        return new SubLeaseInvite(id, shopId, subRegionId, owner, tenant, price, days, expires, created);
    }
}
