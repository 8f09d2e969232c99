package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.model.SubLease;
import cc.garnorel.nrm.model.SubLeaseStatus;
import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Repository for rows of nrm_subleases. Times are epoch seconds. Each method opens and closes its
 * own connection and rethrows any failure as a RuntimeException that wraps the cause.
 *
 * <p>A lease is active while expires_at is strictly greater than now, whatever its status: a
 * pending update request does not end the lease. listExpired uses <=, so for a given now every row
 * is in exactly one of the two sets.</p>
 */
public final class SubLeaseRepository {
    private final Database db;

    public SubLeaseRepository(Database db) {
        this.db = Objects.requireNonNull(db, "db");
    }

    /**
     * The id of the lease is ignored and the generated one returned, or 0 when the driver gives
     * no key.
     */
    public long insert(SubLease s) {
        String sql = "INSERT INTO nrm_subleases(shop_id,sub_region_id,status,pending_price,pending_days,owner_uuid,tenant_uuid,rent_price,rent_period_sec,expires_at,created_at) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, s.shopId());
            ps.setString(2, s.subRegionId());
            ps.setString(3, s.status().name());
            if (s.pendingPrice() == null) ps.setNull(4, Types.DOUBLE); else ps.setDouble(4, s.pendingPrice());
            if (s.pendingDays() == null) ps.setNull(5, Types.INTEGER); else ps.setInt(5, s.pendingDays());
            ps.setString(6, s.owner().toString());
            ps.setString(7, s.tenant().toString());
            ps.setDouble(8, s.rentPrice());
            ps.setLong(9, s.rentPeriodSec());
            ps.setLong(10, s.expiresAt());
            ps.setLong(11, s.createdAt().getEpochSecond());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) return rs.getLong(1);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed insert sublease", e);
        }
        return 0L;
    }

    public Optional<SubLease> getById(long id) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT * FROM nrm_subleases WHERE id=?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(map(rs));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed get sublease", e);
        }
        return Optional.empty();
    }

    /**
     * The tenant's oldest active lease in this shop.
     */
    public Optional<SubLease> getActiveForTenant(String shopId, UUID tenant, long now) {
        String sql = "SELECT * FROM nrm_subleases WHERE shop_id=? AND tenant_uuid=? AND expires_at>? ORDER BY id ASC";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, shopId);
            ps.setString(2, tenant.toString());
            ps.setLong(3, now);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(map(rs));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed get active sublease for tenant", e);
        }
        return Optional.empty();
    }

    /**
     * Oldest first, by id.
     */
    public List<SubLease> listActiveForShop(String shopId, long now) {
        return list("SELECT * FROM nrm_subleases WHERE shop_id=? AND expires_at>? ORDER BY id ASC", shopId, now,
                "Failed list active subleases for shop");
    }

    /**
     * Oldest first, by id, so callers that take the first entry get the same lease each time.
     */
    public List<SubLease> listActiveBySubRegionId(String subRegionId, long now) {
        return list("SELECT * FROM nrm_subleases WHERE sub_region_id=? AND expires_at>? ORDER BY id ASC", subRegionId, now,
                "Failed list active subleases for sub-region");
    }

    public List<SubLease> listExpired(long now) {
        List<SubLease> out = new ArrayList<>();
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT * FROM nrm_subleases WHERE expires_at<=?")) {
            ps.setLong(1, now);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(map(rs));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed list expired subleases", e);
        }
        return out;
    }

    public long countActiveForShop(String shopId, long now) {
        return count("SELECT COUNT(*) FROM nrm_subleases WHERE shop_id=? AND expires_at>?", shopId, now,
                "Failed count active subleases for shop");
    }

    /**
     * Counts across all of the owner's shops.
     */
    public long countActiveByOwner(UUID owner, long now) {
        return count("SELECT COUNT(*) FROM nrm_subleases WHERE owner_uuid=? AND expires_at>?", owner.toString(), now,
                "Failed count active subleases for owner");
    }

    /**
     * The agreed rent of every active lease the owner holds, added up. Pending prices are not
     * counted. SUM over no rows is NULL, which getDouble reads as 0.
     */
    public double sumActiveRevenueByOwner(UUID owner, long now) {
        String sql = "SELECT SUM(rent_price) FROM nrm_subleases WHERE owner_uuid=? AND expires_at>?";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, owner.toString());
            ps.setLong(2, now);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getDouble(1) : 0.0;
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed sum active sublease revenue", e);
        }
    }

    /**
     * Records proposed terms and which party must answer them. The agreed rent is unchanged until
     * updateLease.
     */
    public void setPending(long id, SubLeaseStatus status, double price, int days) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("UPDATE nrm_subleases SET status=?, pending_price=?, pending_days=? WHERE id=?")) {
            ps.setString(1, status.name());
            ps.setDouble(2, price);
            ps.setInt(3, days);
            ps.setLong(4, id);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed set sublease pending", e);
        }
    }

    /**
     * Drops any pending request and returns the lease to ACTIVE.
     */
    public void clearPending(long id) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("UPDATE nrm_subleases SET status=?, pending_price=NULL, pending_days=NULL WHERE id=?")) {
            ps.setString(1, SubLeaseStatus.ACTIVE.name());
            ps.setLong(2, id);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed clear sublease pending", e);
        }
    }

    /**
     * Sets new agreed terms. Any pending request is settled by them, so the lease also goes back
     * to ACTIVE with no pending terms.
     */
    public void updateLease(long id, double price, long periodSec, long newEnd) {
        String sql = "UPDATE nrm_subleases SET rent_price=?, rent_period_sec=?, expires_at=?, status=?, pending_price=NULL, pending_days=NULL WHERE id=?";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setDouble(1, price);
            ps.setLong(2, periodSec);
            ps.setLong(3, newEnd);
            ps.setString(4, SubLeaseStatus.ACTIVE.name());
            ps.setLong(5, id);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed update sublease", e);
        }
    }

    /**
     * Moves only the end time; price, period and any pending request stay.
     */
    public void updateExpiry(long id, long newEnd) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("UPDATE nrm_subleases SET expires_at=? WHERE id=?")) {
            ps.setLong(1, newEnd);
            ps.setLong(2, id);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed update sublease expiry", e);
        }
    }

    public void delete(long id) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM nrm_subleases WHERE id=?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed delete sublease", e);
        }
    }

    /**
     * Removes every lease of the sub-region, expired or not.
     */
    public void deleteBySubRegionId(String subRegionId) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM nrm_subleases WHERE sub_region_id=?")) {
            ps.setString(1, subRegionId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed delete subleases for sub-region", e);
        }
    }

    /**
     * Removes every lease of the shop, expired or not. Sub-regions and invites are not touched
     * here.
     */
    public void deleteForShop(String shopId) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM nrm_subleases WHERE shop_id=?")) {
            ps.setString(1, shopId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed delete subleases for shop", e);
        }
    }

    private List<SubLease> list(String sql, String key, long now, String failure) {
        List<SubLease> out = new ArrayList<>();
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, key);
            ps.setLong(2, now);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(map(rs));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(failure, e);
        }
        return out;
    }

    private long count(String sql, String key, long now, String failure) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, key);
            ps.setLong(2, now);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (Exception e) {
            throw new RuntimeException(failure, e);
        }
    }

    /**
     * owner_uuid and tenant_uuid must hold UUID text and status a SubLeaseStatus name; otherwise
     * the calling method wraps the error in a RuntimeException. getObject tells a NULL pending
     * value apart from 0.
     */
    private SubLease map(ResultSet rs) throws Exception {
        long id = rs.getLong("id");
        String shopId = rs.getString("shop_id");
        String subRegionId = rs.getString("sub_region_id");
        SubLeaseStatus status = SubLeaseStatus.valueOf(rs.getString("status"));
        Double pendingPrice = rs.getObject("pending_price") == null ? null : rs.getDouble("pending_price");
        Integer pendingDays = rs.getObject("pending_days") == null ? null : rs.getInt("pending_days");
        UUID owner = UUID.fromString(rs.getString("owner_uuid"));
        UUID tenant = UUID.fromString(rs.getString("tenant_uuid"));
        double price = rs.getDouble("rent_price");
        long period = rs.getLong("rent_period_sec");
        long expires = rs.getLong("expires_at");
        Instant created = Instant.ofEpochSecond(rs.getLong("created_at"));
        return new SubLease(id, shopId, subRegionId, status, pendingPrice, pendingDays, owner, tenant, price, period, expires, created);
    }
}
