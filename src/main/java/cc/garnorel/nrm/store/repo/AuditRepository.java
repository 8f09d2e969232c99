/*
 * Appends audit events to nrm_audit and reads them back newest first, either across all shops or
 * for one shop, and counts events per action. Each method borrows its own connection from
 * Database, converts timestamps to and from epoch seconds, and wraps any failure in
 * RuntimeException. map reads columns by position, so every select list must keep the order id,
 * ts, actor_uuid, action, shop_id, details.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.model.AuditEvent;
import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Репозиторий аудита.
 *
 * В insert() поля actor, shopId и details могут быть null — тогда пишется NULL.
 */
public final class AuditRepository {

    private final Database db;

    public AuditRepository(Database db) {
        this.db = Objects.requireNonNull(db, "db");
    }

    /**
     * at and action are required. at is stored truncated to whole seconds.
     */
    public void insert(java.time.Instant at, UUID actor, String action, String shopId, String details) {
        Objects.requireNonNull(at, "at");
        Objects.requireNonNull(action, "action");

        String sql = "INSERT INTO nrm_audit(ts, actor_uuid, action, shop_id, details) VALUES (?,?,?,?,?)";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, at.getEpochSecond());
            ps.setString(2, actor == null ? null : actor.toString());
            ps.setString(3, action);
            ps.setString(4, shopId);
            ps.setString(5, details);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed insert audit", e);
        }
    }

    /**
     * Rows are ordered by descending id, not by ts. With a limit of 5, at most five rows come
     * back.
     */
    public List<AuditEvent> latest(int limit) {
        List<AuditEvent> out = new ArrayList<>();
        String sql = "SELECT id, ts, actor_uuid, action, shop_id, details FROM nrm_audit ORDER BY id DESC LIMIT ?";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(map(rs));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed list audit", e);
        }
        return out;
    }

    /**
     * A null shopId binds as NULL, and shop_id=NULL matches no row in SQL. The result is then
     * empty, not the events that have no shop.
     */
    public List<AuditEvent> latestForShop(String shopId, int limit) {
        List<AuditEvent> out = new ArrayList<>();
        String sql = "SELECT id, ts, actor_uuid, action, shop_id, details FROM nrm_audit WHERE shop_id=? ORDER BY id DESC LIMIT ?";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, shopId);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(map(rs));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed list audit for shopId=" + shopId, e);
        }
        return out;
    }

    public long countByAction(String action) {
        Objects.requireNonNull(action, "action");
        String sql = "SELECT COUNT(*) FROM nrm_audit WHERE action=?";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, action);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) returns one row, so the 0 fallback covers only an empty result set.
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed count audit by action", e);
        }
    }

    /**
     * Only actor_uuid is parsed, and SQL NULL becomes a null actor. Columns 4 to 6 go to the
     * constructor unchanged, in select order.
     */
    private static AuditEvent map(ResultSet rs) throws SQLException {
        long id = rs.getLong(1);
        java.time.Instant at = java.time.Instant.ofEpochSecond(rs.getLong(2));
        String au = rs.getString(3);
        UUID actor = (au == null) ? null : UUID.fromString(au);
        return new AuditEvent(id, at, actor, rs.getString(4), rs.getString(5), rs.getString(6));
    }
}
