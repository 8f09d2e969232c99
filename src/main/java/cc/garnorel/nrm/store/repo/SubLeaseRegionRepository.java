/*
 * Persists sublease regions in nrm_sublease_regions, keyed by region_id and grouped by shop_id,
 * with each call opening and closing its own connection from the shared Database. Writes go
 * through one upsert that picks MySQL or ON CONFLICT syntax by asking the Database which engine it
 * runs on. Lookups by shop return regions oldest first, and the single-region shop lookup reuses
 * that list. Failures surface as unchecked RuntimeExceptions.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.model.SubLeaseRegion;
import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class SubLeaseRegionRepository {
    private final Database db;

    public SubLeaseRegionRepository(Database db) {
        this.db = Objects.requireNonNull(db, "db");
    }

    /**
     * On an existing key, only shop_id, name and world are replaced; created_at keeps its first
     * value, so re-saving a region leaves its place in the creation order unchanged. The non-MySQL
     * form needs region_id to be unique or primary for ON CONFLICT(region_id) to apply.
     */
    public void upsert(SubLeaseRegion region) {
        String sqlMysql = "INSERT INTO nrm_sublease_regions(region_id,shop_id,name,world,created_at) VALUES(?,?,?,?,?) ON DUPLICATE KEY UPDATE shop_id=VALUES(shop_id), name=VALUES(name), world=VALUES(world)";
        String sqlCompat = "INSERT INTO nrm_sublease_regions(region_id,shop_id,name,world,created_at) VALUES(?,?,?,?,?) ON CONFLICT(region_id) DO UPDATE SET shop_id=excluded.shop_id, name=excluded.name, world=excluded.world";
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(db.isMysql() ? sqlMysql : sqlCompat)) {
            ps.setString(1, region.regionId());
            ps.setString(2, region.shopId());
            ps.setString(3, region.name());
            ps.setString(4, region.world());
            ps.setLong(5, region.createdAt().getEpochSecond());
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed upsert sublease region", e);
        }
    }

    /**
     * Loads every region of the shop, then keeps the first, which by listByShopId's ordering is
     * the earliest created; empty when the shop has none.
     */
    public Optional<SubLeaseRegion> getByShopId(String shopId) {
        return listByShopId(shopId).stream().findFirst();
    }

    public Optional<SubLeaseRegion> getByRegionId(String regionId) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT * FROM nrm_sublease_regions WHERE region_id=?")) {
            ps.setString(1, regionId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(map(rs));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed get sublease region by id", e);
        }
        return Optional.empty();
    }

    /**
     * Matches name exactly as stored; if several rows share the shop and name, the first returned
     * by the database wins.
     */
    public Optional<SubLeaseRegion> getByShopAndName(String shopId, String name) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT * FROM nrm_sublease_regions WHERE shop_id=? AND name=?")) {
            ps.setString(1, shopId);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(map(rs));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed get sublease region by name", e);
        }
        return Optional.empty();
    }

    /**
     * Ordered by created_at ascending, which getByShopId relies on to choose its result.
     */
    public List<SubLeaseRegion> listByShopId(String shopId) {
        List<SubLeaseRegion> out = new ArrayList<>();
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT * FROM nrm_sublease_regions WHERE shop_id=? ORDER BY created_at ASC")) {
            ps.setString(1, shopId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(map(rs));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed list sublease regions", e);
        }
        return out;
    }

    /**
     * Deletes all regions of the shop at once; no rows matching is not an error.
     */
    public void deleteByShopId(String shopId) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM nrm_sublease_regions WHERE shop_id=?")) {
            ps.setString(1, shopId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed delete sublease region", e);
        }
    }

    public void deleteByRegionId(String regionId) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM nrm_sublease_regions WHERE region_id=?")) {
            ps.setString(1, regionId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed delete sublease region by id", e);
        }
    }

    /**
     * Builds the region with arguments in the order shopId, name, regionId, world, createdAt,
     * which differs from the column order used in upsert; keep the two in step when changing the
     * record. created_at comes back as whole seconds.
     */
    private SubLeaseRegion map(ResultSet rs) throws Exception {
        String shopId = rs.getString("shop_id");
        String regionId = rs.getString("region_id");
        String name = rs.getString("name");
        String world = rs.getString("world");
        Instant createdAt = Instant.ofEpochSecond(rs.getLong("created_at"));
        return new SubLeaseRegion(shopId, name, regionId, world, createdAt);
    }
}
