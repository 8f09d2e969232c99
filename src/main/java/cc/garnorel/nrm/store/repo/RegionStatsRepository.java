/*
 * Keeps enter and leave counters for each pair of shop id and owner in nrm_region_stats. Writes
 * use one insert-or-update statement, so the first call creates the row and later calls change it
 * in place. get reads both counters back as a Stats value. Each call opens its own connection, so
 * calls are not grouped in a transaction, and any failure is rethrown as an unchecked
 * RuntimeException.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class RegionStatsRepository {

    private final Database db;

    public RegionStatsRepository(Database db) {
        this.db = Objects.requireNonNull(db, "db");
    }

    /**
     * Creates the row with both counters at zero, or zeroes an existing row and refreshes
     * updated_at; a null shopId or owner is silently ignored.
     */
    public void reset(String shopId, UUID owner) {
        if (shopId == null || owner == null) return;

        String sqlMysql = "INSERT INTO nrm_region_stats(shop_id,owner_uuid,enters,leaves,updated_at) VALUES(?,?,?,?,?) " +
                "ON DUPLICATE KEY UPDATE enters=0, leaves=0, updated_at=VALUES(updated_at)";

        String sqlCompat = "INSERT INTO nrm_region_stats(shop_id,owner_uuid,enters,leaves,updated_at) VALUES(?,?,?,?,?) " +
                "ON CONFLICT(shop_id,owner_uuid) DO UPDATE SET enters=0, leaves=0, updated_at=excluded.updated_at";

        // updated_at is stored as whole epoch seconds from the current clock.
        long now = Instant.now().getEpochSecond();

        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sqlMysql)) {
            ps.setString(1, shopId);
            ps.setString(2, owner.toString());
            ps.setLong(3, 0L);
            ps.setLong(4, 0L);
            ps.setLong(5, now);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed reset region stats", e);
        }
    }

    public void incrementEnter(String shopId, UUID owner) {
        increment(shopId, owner, true);
    }

    public void incrementLeave(String shopId, UUID owner) {
        increment(shopId, owner, false);
    }

    /**
     * The flag picks both the column that the update clause bumps and the starting values of a new
     * row. Example: with no row, an enter inserts enters=1, leaves=0; a second enter gives
     * enters=2, leaves=0; a leave then makes leaves=1.
     */
    private void increment(String shopId, UUID owner, boolean enter) {
        if (shopId == null || owner == null) return;

        String sqlMysql = "INSERT INTO nrm_region_stats(shop_id,owner_uuid,enters,leaves,updated_at) VALUES(?,?,?,?,?) " +
                "ON DUPLICATE KEY UPDATE " + (enter ? "enters=enters+1" : "leaves=leaves+1") + ", updated_at=VALUES(updated_at)";

        String sqlCompat = "INSERT INTO nrm_region_stats(shop_id,owner_uuid,enters,leaves,updated_at) VALUES(?,?,?,?,?) " +
                "ON CONFLICT(shop_id,owner_uuid) DO UPDATE SET " + (enter ? "enters=enters+1" : "leaves=leaves+1") + ", updated_at=excluded.updated_at";

        long now = Instant.now().getEpochSecond();

        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sqlMysql)) {
            ps.setString(1, shopId);
            ps.setString(2, owner.toString());
            // These values only seed a new row; on an existing row the update clause touches just
            // one counter and updated_at.
            ps.setLong(3, enter ? 1L : 0L);
            ps.setLong(4, enter ? 0L : 1L);
            ps.setLong(5, now);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed increment region stats", e);
        }
    }

    /**
     * Returns empty both for null arguments and for a pair that was never reset or incremented;
     * reading never creates a row.
     */
    public Optional<Stats> get(String shopId, UUID owner) {
        if (shopId == null || owner == null) return Optional.empty();
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT enters,leaves FROM nrm_region_stats WHERE shop_id=? AND owner_uuid=?")) {

            ps.setString(1, shopId);
            ps.setString(2, owner.toString());

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return Optional.empty();
                long enters = rs.getLong(1);
                long leaves = rs.getLong(2);
                return Optional.of(new Stats(enters, leaves));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed get region stats", e);
        }
    }

    public record Stats(long enters, long leaves) {}
}
