/*
 * Reads and writes one snapshot record per shop in nrm_snapshots, holding a format, a file value
 * and creation and update times as epoch seconds. get maps a row to a Snapshot. upsert picks
 * between two forms of its insert-or-update statement based on db.isMysql(). Failures are wrapped
 * in RuntimeException.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.model.Snapshot;
import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.Optional;

public final class SnapshotRepository {

    private final Database db;

    public SnapshotRepository(Database db) {
        this.db = db;
    }

    public Optional<Snapshot> get(String shopId) {
        final String sql = "SELECT shop_id, format, file, created_at, updated_at FROM nrm_snapshots WHERE shop_id=?";
        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, shopId);
            try (ResultSet rs = ps.executeQuery()) {
                // No row for the shop id gives an empty Optional.
                if (!rs.next()) return Optional.empty();

                // Columns are read by position in SELECT order; a NULL timestamp reads as 0 and
                // becomes the epoch start.
                return Optional.of(new Snapshot(
                        rs.getString(1),
                        rs.getString(2),
                        rs.getString(3),
                        Instant.ofEpochSecond(rs.getLong(4)),
                        Instant.ofEpochSecond(rs.getLong(5))
                ));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed get snapshot", e);
        }
    }

    /**
     * On an existing row only format, file and updated_at change. created_at keeps the value from
     * the first insert, so the createdAt passed in later calls is ignored.
     */
    public void upsert(Snapshot s) {
        final boolean mysql = db.isMysql();

        final String sql = mysql
                ? "INSERT INTO nrm_snapshots(shop_id, format, file, created_at, updated_at) VALUES (?,?,?,?,?) "
                + "ON DUPLICATE KEY UPDATE format=VALUES(format), file=VALUES(file), updated_at=VALUES(updated_at)"
                : "INSERT INTO nrm_snapshots(shop_id, format, file, created_at, updated_at) VALUES (?,?,?,?,?) "
                + "ON CONFLICT(shop_id) DO UPDATE SET format=excluded.format, file=excluded.file, updated_at=excluded.updated_at";

        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, s.shopId());
            ps.setString(2, s.format());
            ps.setString(3, s.file());
            ps.setLong(4, s.createdAt().getEpochSecond());
            ps.setLong(5, s.updatedAt().getEpochSecond());
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed upsert snapshot", e);
        }
    }
}
