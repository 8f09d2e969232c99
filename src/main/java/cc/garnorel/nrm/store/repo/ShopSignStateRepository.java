/*
 * Tracks an open or closed sign state per shop in nrm_shop_sign_state as a 0/1 integer keyed by
 * shop id. isOpen treats a missing row as open and stores that default. toggleOpen and setOpen
 * write through the same upsert with the current epoch second, and listAllOpenStates reads every
 * stored row at once. Each call uses its own connection and wraps failures in RuntimeException.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public final class ShopSignStateRepository {

    private final Database db;

    public ShopSignStateRepository(Database db) {
        this.db = db;
    }

    /**
     * A null or blank id counts as open with no database access; an unknown shop gets a row with
     * is_open=1 written during this read.
     */
    public boolean isOpen(String shopId) {
        if (shopId == null || shopId.isBlank()) return true;
        Boolean current = readOpen(shopId);
        if (current != null) return current;

        upsertOpen(shopId, true);
        return true;
    }

    /**
     * A shop with no row is first stored as open by isOpen and then flipped here, so the first
     * toggle writes twice and returns false.
     */
    public boolean toggleOpen(String shopId) {
        boolean next = !isOpen(shopId);
        upsertOpen(shopId, next);
        return next;
    }

    public void setOpen(String shopId, boolean open) {
        upsertOpen(shopId, open);
    }
    /**
     * Only shops that already have a row appear; shops never read or written are absent rather
     * than reported as open by default.
     */
    public Map<String, Boolean> listAllOpenStates() {
        Map<String, Boolean> out = new HashMap<>();
        final String sql = "SELECT shop_id, is_open FROM nrm_shop_sign_state";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                out.put(rs.getString(1), rs.getInt(2) != 0);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed listing shop sign states", e);
        }
        return out;
    }

    private Boolean readOpen(String shopId) {
        final String sql = "SELECT is_open FROM nrm_shop_sign_state WHERE shop_id=?";
        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, shopId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return rs.getInt(1) != 0;
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed reading shop sign state", e);
        }
    }

    private void upsertOpen(String shopId, boolean open) {
        final String sql = "INSERT INTO nrm_shop_sign_state(shop_id, is_open, updated_at) "
                + "VALUES(?,?,?) ON DUPLICATE KEY UPDATE is_open=VALUES(is_open), updated_at=VALUES(updated_at)";
        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, shopId);
            ps.setInt(2, open ? 1 : 0);
            ps.setLong(3, Instant.now().getEpochSecond());
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed upserting shop sign state", e);
        }
    }
}
