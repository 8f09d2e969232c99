/*
 * Persists branch paths in nrm_branches, keyed by region id. The attach point is kept in separate
 * columns, and the list of path points is serialized as JSON text. upsert writes a row, get and
 * listAll read rows back through map, which parses the JSON into PathPoint values, and delete
 * removes a region's row. Each call uses its own pooled connection from Database and rethrows
 * failures as RuntimeException.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.model.BranchPath;
import cc.garnorel.nrm.model.PathPoint;
import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class BranchRepository {

    private final Database db;

    public BranchRepository(Database db) {
        this.db = Objects.requireNonNull(db, "db");
    }

    /**
     * Returns empty when no row has this region id.
     */
    public Optional<BranchPath> get(String regionId) {
        String sql = "SELECT region_id,world,attach_index,attach_x,attach_y,attach_z,json,updated_at FROM nrm_branches WHERE region_id=?";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, regionId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return Optional.empty();
                return Optional.of(map(rs));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed get branch", e);
        }
    }

    /**
     * All rows are loaded into memory at once. A single row whose JSON cannot be parsed makes the
     * whole listing fail.
     */
    public List<BranchPath> listAll() {
        List<BranchPath> out = new ArrayList<>();
        String sql = "SELECT region_id,world,attach_index,attach_x,attach_y,attach_z,json,updated_at FROM nrm_branches";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(map(rs));
        } catch (Exception e) {
            throw new RuntimeException("Failed list branches", e);
        }
        return out;
    }

    public void upsert(BranchPath b) {
        // updated_at comes from the clock at write time, in epoch seconds, not from the BranchPath
        // passed in.
        long now = java.time.Instant.now().getEpochSecond();

        String json;
        try {
            // Serialization runs before a connection is borrowed, so a points list that cannot be
            // written fails without touching the database.
            json = Json.MAPPER.writeValueAsString(b.points());
        } catch (Exception e) {
            throw new RuntimeException("Failed serialize branch", e);
        }

        String sqlMysql = "INSERT INTO nrm_branches(region_id,world,attach_index,attach_x,attach_y,attach_z,json,updated_at) VALUES(?,?,?,?,?,?,?,?) "
                + "ON DUPLICATE KEY UPDATE world=VALUES(world),attach_index=VALUES(attach_index),attach_x=VALUES(attach_x),attach_y=VALUES(attach_y),attach_z=VALUES(attach_z),json=VALUES(json),updated_at=VALUES(updated_at)";
        String sqlCompat = "INSERT INTO nrm_branches(region_id,world,attach_index,attach_x,attach_y,attach_z,json,updated_at) VALUES(?,?,?,?,?,?,?,?) "
                + "ON CONFLICT(region_id) DO UPDATE SET world=excluded.world,attach_index=excluded.attach_index,attach_x=excluded.attach_x,attach_y=excluded.attach_y,attach_z=excluded.attach_z,json=excluded.json,updated_at=excluded.updated_at";

        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sqlMysql)) {
            ps.setString(1, b.regionId());
            ps.setString(2, b.world());
            ps.setInt(3, b.attachIndex());
            ps.setDouble(4, b.attachX());
            ps.setDouble(5, b.attachY());
            ps.setDouble(6, b.attachZ());
            ps.setString(7, json);
            ps.setLong(8, now);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed upsert branch", e);
        }
    }

    /**
     * Deleting a region that has no row raises no error, because executeUpdate simply affects zero
     * rows.
     */
    public void delete(String regionId) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM nrm_branches WHERE region_id=?")) {
            ps.setString(1, regionId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed delete branch", e);
        }
    }

    /**
     * Columns are read by position, matching the select lists in get and listAll. The JSON text is
     * parsed with Jackson as a List of PathPoint, and a parse error propagates to the caller's
     * catch.
     */
    private BranchPath map(ResultSet rs) throws Exception {
        String regionId = rs.getString(1);
        String world = rs.getString(2);
        int attachIndex = rs.getInt(3);
        double ax = rs.getDouble(4);
        double ay = rs.getDouble(5);
        double az = rs.getDouble(6);
        String json = rs.getString(7);
        long updated = rs.getLong(8);

        List<PathPoint> pts = Json.MAPPER.readValue(json, Json.MAPPER.getTypeFactory().constructCollectionType(List.class, PathPoint.class));

        return new BranchPath(regionId, world, attachIndex, ax, ay, az, pts, updated);
    }
}
