/*
 * Records which player placed a block at a world coordinate within a shop, keyed by shop id, world
 * and x, y, z. recordPlaced inserts or overwrites the owner and placement time for a position, and
 * placedBy looks that owner up. clearShop deletes every position of one shop, and countShop counts
 * them. Each method uses its own connection and statement, closes them through try-with-resources
 * and rethrows any failure as a RuntimeException.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

public final class HotelBlockRepository {
  private final Database db;

  public HotelBlockRepository(Database db) {
    this.db = db;
  }

  public void recordPlaced(String shopId, String world, int x, int y, int z, UUID owner) {
    // On a duplicate key only owner_uuid and placed_at change, so a second placement at the same
    // spot in the same shop assigns it to the new owner and refreshes the time.
    final String sqlMysql = "INSERT INTO nrm_hotel_blocks(shop_id,world,x,y,z,owner_uuid,placed_at) VALUES(?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE owner_uuid=VALUES(owner_uuid), placed_at=VALUES(placed_at)";
    final String sqlCompat = "INSERT INTO nrm_hotel_blocks(shop_id,world,x,y,z,owner_uuid,placed_at) VALUES(?,?,?,?,?,?,?) ON CONFLICT(shop_id,world,x,y,z) DO UPDATE SET owner_uuid=excluded.owner_uuid, placed_at=excluded.placed_at";
    try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sqlMysql)) {
      ps.setString(1, shopId);
      ps.setString(2, world);
      ps.setInt(3, x);
      ps.setInt(4, y);
      ps.setInt(5, z);
      // owner is read inside the try, so a null owner throws here and is reported as a failed
      // record, just like a SQL error. UUIDs are stored in their canonical text form, which
      // placedBy parses back.
      ps.setString(6, owner.toString());
      ps.setLong(7, Instant.now().getEpochSecond());
      ps.executeUpdate();
    } catch (Exception e) {
      throw new RuntimeException("Failed record hotel block", e);
    }
  }

  public Optional<UUID> placedBy(String shopId, String world, int x, int y, int z) {
    final String sql = "SELECT owner_uuid FROM nrm_hotel_blocks WHERE shop_id=? AND world=? AND x=? AND y=? AND z=?";
    try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setString(1, shopId);
      ps.setString(2, world);
      ps.setInt(3, x);
      ps.setInt(4, y);
      ps.setInt(5, z);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) return Optional.empty();
        // A stored owner_uuid that is not a valid UUID string makes fromString throw, and the
        // catch below turns that into the same RuntimeException as a query failure.
        return Optional.of(UUID.fromString(rs.getString(1)));
      }
    } catch (Exception e) {
      throw new RuntimeException("Failed get hotel block owner", e);
    }
  }

  public void clearShop(String shopId) {
    final String sql = "DELETE FROM nrm_hotel_blocks WHERE shop_id=?";
    try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setString(1, shopId);
      ps.executeUpdate();
    } catch (Exception e) {
      throw new RuntimeException("Failed clear hotel blocks", e);
    }
  }

  public long countShop(String shopId) {
    final String sql = "SELECT COUNT(*) FROM nrm_hotel_blocks WHERE shop_id=?";
    try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setString(1, shopId);
      try (ResultSet rs = ps.executeQuery()) {
        // A guard only, since COUNT(*) returns a row even when the shop has no blocks.
        if (!rs.next()) return 0L;
        return rs.getLong(1);
      }
    } catch (Exception e) {
      throw new RuntimeException("Failed count hotel blocks", e);
    }
  }
}
