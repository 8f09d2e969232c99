/*
 * Stores shop membership in nrm_members, keyed by shop id and member UUID, and opens a fresh
 * Database connection for each call. upsert adds a member or replaces only its role, setRole and
 * remove act on one pair, and list returns a shop's members oldest first. Every database or
 * mapping failure is rethrown as a RuntimeException.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.model.Member;
import cc.garnorel.nrm.model.MemberRole;
import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class MemberRepository {

  private final Database db;

  public MemberRepository(Database db) {
    this.db = Objects.requireNonNull(db, "db");
  }

  /**
   * On an existing pair only role changes, so added_at keeps its first value, which is what list
   * sorts on. A null field inside the member fails in the try and comes out wrapped in a
   * RuntimeException, while a null member throws NullPointerException directly.
   */
  public void upsert(Member m) {
    Objects.requireNonNull(m, "member");

    final String sqlMysql =
        "INSERT INTO nrm_members(shop_id,member_uuid,role,added_at) VALUES(?,?,?,?) " +
        "ON DUPLICATE KEY UPDATE role=VALUES(role)";

    final String sqlCompat =
        "INSERT INTO nrm_members(shop_id,member_uuid,role,added_at) VALUES(?,?,?,?) " +
        "ON CONFLICT(shop_id,member_uuid) DO UPDATE SET role=excluded.role";

    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement(sqlMysql)) {
      ps.setString(1, m.shopId());
      ps.setString(2, m.uuid().toString());
      ps.setString(3, m.role().name());
      ps.setLong(4, m.addedAt().getEpochSecond());
      ps.executeUpdate();
    } catch (Exception e) {
      throw new RuntimeException("Failed upsert member", e);
    }
  }

  /**
   * Removing a pair that has no row changes nothing and raises no error.
   */
  public void remove(String shopId, UUID uuid) {
    Objects.requireNonNull(shopId, "shopId");
    Objects.requireNonNull(uuid, "uuid");

    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement("DELETE FROM nrm_members WHERE shop_id=? AND member_uuid=?")) {
      ps.setString(1, shopId);
      ps.setString(2, uuid.toString());
      ps.executeUpdate();
    } catch (Exception e) {
      throw new RuntimeException("Failed remove member", e);
    }
  }

  /**
   * Updates nothing, without error, when the member is not in the shop; upsert is the call that
   * adds one.
   */
  public void setRole(String shopId, UUID uuid, MemberRole role) {
    Objects.requireNonNull(shopId, "shopId");
    Objects.requireNonNull(uuid, "uuid");
    Objects.requireNonNull(role, "role");

    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement("UPDATE nrm_members SET role=? WHERE shop_id=? AND member_uuid=?")) {
      ps.setString(1, role.name());
      ps.setString(2, shopId);
      ps.setString(3, uuid.toString());
      ps.executeUpdate();
    } catch (Exception e) {
      throw new RuntimeException("Failed set member role", e);
    }
  }

  /**
   * Members added in the same second come back in whatever order the database picks. A stored role
   * name that is not a MemberRole constant makes the whole call fail instead of skipping that row.
   */
  public List<Member> list(String shopId) {
    Objects.requireNonNull(shopId, "shopId");
    List<Member> out = new ArrayList<>();

    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement("SELECT member_uuid,role,added_at FROM nrm_members WHERE shop_id=? ORDER BY added_at ASC")) {
      ps.setString(1, shopId);

      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          out.add(new Member(
              shopId,
              UUID.fromString(rs.getString(1)),
              MemberRole.valueOf(rs.getString(2)),
              Instant.ofEpochSecond(rs.getLong(3))
          ));
        }
      }
      return out;
    } catch (Exception e) {
      throw new RuntimeException("Failed list members", e);
    }
  }
}
