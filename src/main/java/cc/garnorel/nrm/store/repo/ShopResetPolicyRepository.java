/*
 * Stores whether tenants may reset each shop as a 0/1 integer in nrm_shop_reset_policy, keyed by
 * shop id. Reads go through isTenantResetAllowed, which writes a false row the first time a shop
 * is seen, so reading has a side effect. Toggle and set write through the same upsert, stamping
 * updated_at with the current epoch second. Failures surface as RuntimeException.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;

public final class ShopResetPolicyRepository {

    private final Database db;

    public ShopResetPolicyRepository(Database db) {
        this.db = db;
    }

    /**
     * A null or blank id answers false without touching the database.
     */
    public boolean isTenantResetAllowed(String shopId) {
        if (shopId == null || shopId.isBlank()) return false;
        Boolean current = readTenantResetAllowed(shopId);
        if (current != null) return current;
        upsertTenantResetAllowed(shopId, false);
        return false;
    }

    /**
     * For a shop with no row, the read first inserts false and this call then writes true, so the
     * first toggle performs two writes and returns true.
     */
    public boolean toggleTenantResetAllowed(String shopId) {
        boolean next = !isTenantResetAllowed(shopId);
        upsertTenantResetAllowed(shopId, next);
        return next;
    }

    public void setTenantResetAllowed(String shopId, boolean allowed) {
        if (shopId == null || shopId.isBlank()) return;
        upsertTenantResetAllowed(shopId, allowed);
    }

    private Boolean readTenantResetAllowed(String shopId) {
        final String sql = "SELECT tenant_reset_allowed FROM nrm_shop_reset_policy WHERE shop_id=?";
        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, shopId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                // Any nonzero stored value counts as allowed.
                return rs.getInt(1) != 0;
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed reading shop reset policy", e);
        }
    }

    private void upsertTenantResetAllowed(String shopId, boolean allowed) {
        final String sql = "INSERT INTO nrm_shop_reset_policy(shop_id, tenant_reset_allowed, updated_at) "
                + "VALUES(?,?,?) ON DUPLICATE KEY UPDATE tenant_reset_allowed=VALUES(tenant_reset_allowed), updated_at=VALUES(updated_at)";
        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, shopId);
            ps.setInt(2, allowed ? 1 : 0);
            ps.setLong(3, Instant.now().getEpochSecond());
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed upserting shop reset policy", e);
        }
    }
}
