package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.model.Marker;
import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Repository for nrm_markers, the blocks bound to a listing. Each call uses its own connection and
 * rethrows failures as a RuntimeException.
 */
public final class MarkerRepository {
    private final Database db;

    public MarkerRepository(Database db) {
        this.db = Objects.requireNonNull(db, "db");
    }

    /**
     * Exact whole-block match, served by idx_nrm_markers_location. If several markers share the
     * spot, which one is returned is not fixed.
     */
    public Optional<Marker> byLocation(String world, int x, int y, int z) {
        String sql = "SELECT * FROM nrm_markers WHERE world=? AND x=? AND y=? AND z=? LIMIT 1";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, world);
            ps.setInt(2, x);
            ps.setInt(3, y);
            ps.setInt(4, z);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(map(rs));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed get marker by location", e);
        }
        return Optional.empty();
    }

    private Marker map(ResultSet rs) throws Exception {
        return new Marker(
                rs.getString("id"),
                rs.getString("listing_id"),
                rs.getString("world"),
                rs.getInt("x"),
                rs.getInt("y"),
                rs.getInt("z"),
                rs.getString("type"),
                Instant.ofEpochSecond(rs.getLong("created_at"))
        );
    }
}
