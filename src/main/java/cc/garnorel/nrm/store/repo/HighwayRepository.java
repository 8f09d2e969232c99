/*
 * Stores a single highway path, a world name plus an ordered list of path points, as one row whose
 * id is always the constant key, with the points held in a JSON text column. get reads that row
 * back and deserializes the points, upsert serializes the points and writes or replaces the row,
 * and delete removes it. Because only one key is ever used, at most one highway exists. Each call
 * opens and closes its own connection and wraps any failure in a RuntimeException.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.model.HighwayPath;
import cc.garnorel.nrm.model.PathPoint;
import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class HighwayRepository {
  /**
   * Fixed primary-key value for the one highway row; get, upsert and delete all use it.
   */
  private static final String KEY = "main";

  private final Database db;

  public HighwayRepository(Database db) {
    this.db = Objects.requireNonNull(db, "db");
  }

  public Optional<HighwayPath> get() {
    final String sql = "SELECT world,json,updated_at FROM nrm_highway WHERE id=?";
    try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setString(1, KEY);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) return Optional.empty();
        String world = rs.getString(1);
        String json = rs.getString(2);
        long updated = rs.getLong(3);

        // The collection type makes the mapper build PathPoint elements instead of generic maps.
        // Malformed JSON throws here and is wrapped as a get failure.
        List<PathPoint> pts = Json.MAPPER.readValue(json, Json.MAPPER.getTypeFactory().constructCollectionType(List.class, PathPoint.class));
        return Optional.of(new HighwayPath(world, pts, updated));
      }
    } catch (Exception e) {
      throw new RuntimeException("Failed get highway", e);
    }
  }

  public void upsert(String world, List<PathPoint> points) {
    // The timestamp is taken before serialization and kept in whole epoch seconds.
    long now = Instant.now().getEpochSecond();

    String json;
    try {
      // Serialization happens before any connection is opened, so a serialization failure leaves
      // the stored row unchanged.
      json = Json.MAPPER.writeValueAsString(points);
    } catch (Exception e) {
      throw new RuntimeException("Failed serialize highway", e);
    }

    // world, json and updated_at are all replaced when the id already exists.
    final String sqlMysql = "INSERT INTO nrm_highway(id,world,json,updated_at) VALUES(?,?,?,?) ON DUPLICATE KEY UPDATE world=VALUES(world), json=VALUES(json), updated_at=VALUES(updated_at)";

    final String sqlCompat = "INSERT INTO nrm_highway(id,world,json,updated_at) VALUES(?,?,?,?) ON CONFLICT(id) DO UPDATE SET world=excluded.world, json=excluded.json, updated_at=excluded.updated_at";

    try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sqlMysql)) {
      ps.setString(1, KEY);
      ps.setString(2, world);
      ps.setString(3, json);
      ps.setLong(4, now);
      ps.executeUpdate();
    } catch (Exception e) {
      throw new RuntimeException("Failed upsert highway", e);
    }
  }

  public void delete() {
    final String sql = "DELETE FROM nrm_highway WHERE id=?";
    try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setString(1, KEY);
      ps.executeUpdate();
    } catch (Exception e) {
      throw new RuntimeException("Failed delete highway", e);
    }
  }
}
