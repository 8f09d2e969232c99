/*
 * Reads and writes teleport points in nrm_shop_waypoints, keyed by world and region id. get maps
 * at most the first matching row through map. upsert inserts a point or, when that world and
 * region already have one, overwrites its position, facing and time in a single statement. Times
 * are stored as epoch seconds, so any fraction of a second in updatedAt is dropped on write and
 * does not come back when the point is read.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.model.ShopWaypoint;
import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Manual teleport points, one per region in each world. Each call uses its own connection and
 * rethrows failures as a RuntimeException.
 */
public final class ShopWaypointRepository {
    private final Database db;

    public ShopWaypointRepository(Database db) {
        this.db = Objects.requireNonNull(db, "db");
    }

    /**
     * Empty when no row matches; a failed connection or query is thrown as a RuntimeException
     * rather than read as empty.
     */
    public Optional<ShopWaypoint> get(String world, String regionId) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT * FROM nrm_shop_waypoints WHERE world=? AND region_id=?")) {
            ps.setString(1, world);
            ps.setString(2, regionId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(map(rs));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed get shop waypoint", e);
        }
        return Optional.empty();
    }

    /**
     * Setting a waypoint again for the same world and region moves it.
     */
    public void upsert(ShopWaypoint wp) {
        // Moving an existing point relies on world and region_id forming a unique key; on conflict
        // the key columns stay and only position, facing and updated_at are replaced.
        String sql = "INSERT INTO nrm_shop_waypoints(world,region_id,x,y,z,yaw,pitch,updated_at) VALUES(?,?,?,?,?,?,?,?) "
                + "ON DUPLICATE KEY UPDATE x=VALUES(x), y=VALUES(y), z=VALUES(z), yaw=VALUES(yaw), pitch=VALUES(pitch), updated_at=VALUES(updated_at)";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, wp.world());
            ps.setString(2, wp.regionId());
            ps.setDouble(3, wp.x());
            ps.setDouble(4, wp.y());
            ps.setDouble(5, wp.z());
            ps.setFloat(6, wp.yaw());
            ps.setFloat(7, wp.pitch());
            // Only whole seconds are kept, so an updatedAt 12.9 seconds past the epoch is stored
            // as 12.
            ps.setLong(8, wp.updatedAt().getEpochSecond());
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed upsert shop waypoint", e);
        }
    }

    /**
     * Reads the columns upsert writes, one for one, and rebuilds updatedAt from whole seconds.
     */
    private ShopWaypoint map(ResultSet rs) throws Exception {
        return new ShopWaypoint(
                rs.getString("world"),
                rs.getString("region_id"),
                rs.getDouble("x"),
                rs.getDouble("y"),
                rs.getDouble("z"),
                rs.getFloat("yaw"),
                rs.getFloat("pitch"),
                Instant.ofEpochSecond(rs.getLong("updated_at"))
        );
    }
}
