/*
 * Stores per-listing, per-region flag overrides as rows keyed by listing id, region id and flag
 * key, each with a value and an epoch-second timestamp. Every method opens its own connection from
 * the Database, runs one parameterized statement and closes both through try-with-resources, so no
 * two calls share a transaction. upsert writes or replaces one key, and remove and removeAll
 * delete one key or every key of a listing-region pair. The read methods return that pair's
 * overrides as a key-to-value map, as full records, as a single value or as a count. Any failure,
 * SQL or otherwise, surfaces as an unchecked RuntimeException carrying the cause.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.model.FlagOverride;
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

public final class FlagOverrideRepository {
  /**
   * Source of connections; it is required non-null at construction, so every method can call it
   * without checking.
   */
  private final Database db;

  public FlagOverrideRepository(Database db) {
    this.db = Objects.requireNonNull(db, "db");
  }

  public void upsert(FlagOverride fo) {
    Objects.requireNonNull(fo, "flagOverride");

    // The update branch runs only when the insert hits an existing unique key in the table; then
    // only the value and timestamp change, and the identifying columns stay as they were.
    final String sqlMysql = "INSERT INTO nrm_flag_overrides(listing_id,region_id,flag_key,flag_value,updated_at) VALUES(?,?,?,?,?) ON DUPLICATE KEY UPDATE flag_value=VALUES(flag_value), updated_at=VALUES(updated_at)";

    final String sqlCompat = "INSERT INTO nrm_flag_overrides(listing_id,region_id,flag_key,flag_value,updated_at) VALUES(?,?,?,?,?) ON CONFLICT(listing_id,region_id,flag_key) DO UPDATE SET flag_value=excluded.flag_value, updated_at=excluded.updated_at";

    try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sqlMysql)) {
      ps.setString(1, fo.listingId());
      ps.setString(2, fo.regionId());
      ps.setString(3, fo.flagKey());
      ps.setString(4, fo.value());
      // Stored as whole epoch seconds, so sub-second precision is dropped: an Instant of 100
      // seconds plus 900 milliseconds is written as 100 and read back by list as exactly 100
      // seconds. A null updatedAt or other null field throws inside the try and is wrapped like a
      // SQL failure.
      ps.setLong(5, fo.updatedAt().getEpochSecond());
      ps.executeUpdate();
    } catch (Exception e) {
      throw new RuntimeException("Failed upsert flag override", e);
    }
  }

  public void remove(String listingId, String regionId, String flagKey) {
    final String sql = "DELETE FROM nrm_flag_overrides WHERE listing_id=? AND region_id=? AND flag_key=?";
    try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setString(1, listingId);
      ps.setString(2, regionId);
      ps.setString(3, flagKey);
      // Deleting a key that has no row affects zero rows and is not reported as an error.
      ps.executeUpdate();
    } catch (Exception e) {
      throw new RuntimeException("Failed remove flag override", e);
    }
  }

  public void removeAll(String listingId, String regionId) {
    final String sql = "DELETE FROM nrm_flag_overrides WHERE listing_id=? AND region_id=?";
    try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setString(1, listingId);
      ps.setString(2, regionId);
      ps.executeUpdate();
    } catch (Exception e) {
      throw new RuntimeException("Failed remove all flag overrides", e);
    }
  }

  /**
   * Rows go into the map in the order the result set yields them. The query has no ORDER BY, so
   * the database decides that order.
   */
  public Map<String, String> listMap(String listingId, String regionId) {
    Map<String, String> out = new LinkedHashMap<>();
    final String sql = "SELECT flag_key,flag_value FROM nrm_flag_overrides WHERE listing_id=? AND region_id=?";
    try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setString(1, listingId);
      ps.setString(2, regionId);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) out.put(rs.getString(1), rs.getString(2));
      }
    } catch (Exception e) {
      throw new RuntimeException("Failed list flag overrides", e);
    }
    return out;
  }

  public List<FlagOverride> list(String listingId, String regionId) {
    List<FlagOverride> out = new ArrayList<>();
    final String sql = "SELECT flag_key,flag_value,updated_at FROM nrm_flag_overrides WHERE listing_id=? AND region_id=?";
    try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setString(1, listingId);
      ps.setString(2, regionId);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          // listingId and regionId come from the arguments rather than the row, since the WHERE
          // clause already fixes them. A SQL NULL updated_at reads as 0 through getLong and
          // becomes the epoch instant.
          out.add(new FlagOverride(listingId, regionId, rs.getString(1), rs.getString(2), Instant.ofEpochSecond(rs.getLong(3))));
        }
      }
    } catch (Exception e) {
      throw new RuntimeException("Failed list flag overrides", e);
    }
    return out;
  }

  public String get(String listingId, String regionId, String flagKey) {
    final String sql = "SELECT flag_value FROM nrm_flag_overrides WHERE listing_id=? AND region_id=? AND flag_key=?";
    try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setString(1, listingId);
      ps.setString(2, regionId);
      ps.setString(3, flagKey);
      try (ResultSet rs = ps.executeQuery()) {
        // Returns null both when no row matches and when the stored flag_value is SQL NULL, so
        // callers cannot tell those two cases apart.
        return rs.next() ? rs.getString(1) : null;
      }
    } catch (Exception e) {
      throw new RuntimeException("Failed get flag override", e);
    }
  }

  public int count(String listingId, String regionId) {
    final String sql = "SELECT COUNT(*) FROM nrm_flag_overrides WHERE listing_id=? AND region_id=?";
    try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setString(1, listingId);
      ps.setString(2, regionId);
      try (ResultSet rs = ps.executeQuery()) {
        // COUNT(*) yields one row even when nothing matches, so the 0 fallback is only a guard.
        return rs.next() ? rs.getInt(1) : 0;
      }
    } catch (Exception e) {
      throw new RuntimeException("Failed count flag overrides", e);
    }
  }

}
