/*
 * Stores and reads shop listings in the nrm_listings table over JDBC, taking one connection per
 * call from Database and closing it with try-with-resources. upsert writes a full row keyed by
 * shop_id. Before writing, it asks lastOwnerSeenForUpsert on the same connection whether the
 * owner's last-seen second should carry over. touchOwnerSeen later refreshes that column for all
 * rows of an owner, and listInactiveOwners reads it back against a cutoff. Every read method turns
 * rows into Listing objects through map, and each public method rethrows any failure as a
 * RuntimeException, including a row with a bad enum name.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.ListingMode;
import cc.garnorel.nrm.model.ListingState;
import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class ListingRepository {

  private final Database db;

  public ListingRepository(Database db) {
    this.db = db;
  }

  /**
   * Inserts the listing, or overwrites every column except shop_id and created_at when the key
   * already exists, so a row keeps the creation second it was first written with. One now value
   * feeds updated_at, the fallback created_at and the last-seen lookup, so all three agree within
   * a single call.
   */
  public void upsert(Listing l) {
    long now = Instant.now().getEpochSecond();

    final String sqlMysql =
        "INSERT INTO nrm_listings(" +
            "shop_id, region_id, world, template_id, mode, state," +
            "buy_price, rent_price, rent_period_sec, currency_id, rent_end_sec," +
            "owner_uuid, flag_group_id, entity_profile_id, hotel, region_priority," +
            "last_owner_seen_sec, created_at, updated_at" +
            ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) " +
            "ON DUPLICATE KEY UPDATE " +
            "region_id=VALUES(region_id), world=VALUES(world), template_id=VALUES(template_id), mode=VALUES(mode), state=VALUES(state)," +
            "buy_price=VALUES(buy_price), rent_price=VALUES(rent_price), rent_period_sec=VALUES(rent_period_sec), currency_id=VALUES(currency_id), rent_end_sec=VALUES(rent_end_sec)," +
            "owner_uuid=VALUES(owner_uuid), flag_group_id=VALUES(flag_group_id), entity_profile_id=VALUES(entity_profile_id), hotel=VALUES(hotel)," +
            "region_priority=VALUES(region_priority), last_owner_seen_sec=VALUES(last_owner_seen_sec), updated_at=VALUES(updated_at)";

    final String sqlCompat =
        "INSERT INTO nrm_listings(" +
            "shop_id, region_id, world, template_id, mode, state," +
            "buy_price, rent_price, rent_period_sec, currency_id, rent_end_sec," +
            "owner_uuid, flag_group_id, entity_profile_id, hotel, region_priority," +
            "last_owner_seen_sec, created_at, updated_at" +
            ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) " +
            "ON CONFLICT(shop_id) DO UPDATE SET " +
            "region_id=excluded.region_id, world=excluded.world, template_id=excluded.template_id, mode=excluded.mode, state=excluded.state," +
            "buy_price=excluded.buy_price, rent_price=excluded.rent_price, rent_period_sec=excluded.rent_period_sec, currency_id=excluded.currency_id, rent_end_sec=excluded.rent_end_sec," +
            "owner_uuid=excluded.owner_uuid, flag_group_id=excluded.flag_group_id, entity_profile_id=excluded.entity_profile_id, hotel=excluded.hotel," +
            "region_priority=excluded.region_priority, last_owner_seen_sec=excluded.last_owner_seen_sec, updated_at=excluded.updated_at";

    try (Connection c = db.getConnection()) {
      // Computed before the write so the lookup sees the row as it was; after the insert runs, the
      // stored owner and last-seen would already be replaced by the new values.
      final long lastSeen = lastOwnerSeenForUpsert(c, l, now);

      try (PreparedStatement ps = c.prepareStatement(sqlMysql)) {
        ps.setString(1, l.shopId());
        ps.setString(2, l.regionId());
        ps.setString(3, l.world());
        ps.setString(4, l.templateId());
        ps.setString(5, l.mode().name());
        ps.setString(6, l.state().name());

        // Nullable numeric fields are bound with setNull and a matching SQL type, because unboxing
        // a null Double or Long into setDouble or setLong would throw NullPointerException.
        if (l.buyPrice() == null) ps.setNull(7, Types.DOUBLE);
        else ps.setDouble(7, l.buyPrice());
        if (l.rentPrice() == null) ps.setNull(8, Types.DOUBLE);
        else ps.setDouble(8, l.rentPrice());
        if (l.rentPeriodSec() == null) ps.setNull(9, Types.BIGINT);
        else ps.setLong(9, l.rentPeriodSec());
        // A currency id that is null or only whitespace is stored as NULL, so readers see no
        // currency in both cases.
        if (l.currencyId() == null || l.currencyId().isBlank()) ps.setNull(10, Types.VARCHAR);
        else ps.setString(10, l.currencyId());
        if (l.rentEndSec() == null) ps.setNull(11, Types.BIGINT);
        else ps.setLong(11, l.rentEndSec());

        if (l.owner() == null) ps.setNull(12, Types.VARCHAR);
        else ps.setString(12, l.owner().toString());

        ps.setString(13, l.flagGroupId());
        ps.setString(14, l.entityProfileId());
        // The boolean is written as 1 or 0; map reads any non-zero value back as true.
        ps.setInt(15, l.hotel() ? 1 : 0);
        ps.setInt(16, l.regionPriority());
        ps.setLong(17, lastSeen);

        // A listing without a creation instant takes the current second; on an existing row this
        // value has no effect because created_at is not in the update list.
        long created = (l.createdAt() != null) ? l.createdAt().getEpochSecond() : now;
        ps.setLong(18, created);
        ps.setLong(19, now);

        ps.executeUpdate();
      }
    } catch (Exception e) {
      throw new RuntimeException("Failed upsert listing", e);
    }
  }

  /**
   * Returns an empty Optional when no row has this shop id, otherwise the first matching row
   * mapped through map.
   */
  public Optional<Listing> getByShopId(String shopId) {
    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement("SELECT * FROM nrm_listings WHERE shop_id=?")) {
      ps.setString(1, shopId);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) return Optional.empty();
        return Optional.of(map(rs));
      }
    } catch (Exception e) {
      throw new RuntimeException("Failed get listing", e);
    }
  }

  /**
   * With LIMIT 1 and no ORDER BY, if several listings share a world and region, the database
   * decides which one comes back.
   */
  public Optional<Listing> getByRegion(String world, String regionId) {
    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement("SELECT * FROM nrm_listings WHERE world=? AND region_id=? LIMIT 1")) {
      ps.setString(1, world);
      ps.setString(2, regionId);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) return Optional.empty();
        return Optional.of(map(rs));
      }
    } catch (Exception e) {
      throw new RuntimeException("Failed get listing by region", e);
    }
  }

  /**
   * Deleting a shop id that has no row changes nothing and raises no error.
   */
  public void deleteByShopId(String shopId) {
    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement("DELETE FROM nrm_listings WHERE shop_id=?")) {
      ps.setString(1, shopId);
      ps.executeUpdate();
    } catch (Exception e) {
      throw new RuntimeException("Failed delete listing", e);
    }
  }

  /**
   * Matches the enum's name(), the same text upsert stores in the state column; a null state fails
   * inside the try and surfaces as a RuntimeException.
   */
  public List<Listing> listByState(ListingState state) {
    List<Listing> out = new ArrayList<>();
    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement("SELECT * FROM nrm_listings WHERE state=?")) {
      ps.setString(1, state.name());
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          out.add(map(rs));
        }
      }
      return out;
    } catch (Exception e) {
      throw new RuntimeException("Failed list by state", e);
    }
  }

  /** Alias for listing all entries in the LISTED state. */
  public List<Listing> listListed() {
    return listByState(ListingState.LISTED);
  }

  /** Keeps the "last_owner_seen_sec" stable unless the owner actually changed.
   */
  private long lastOwnerSeenForUpsert(Connection c, Listing l, long now) throws SQLException {
    // A listing with no owner gets 0, which upsert then stores as its last-seen second.
    if (l.owner() == null) return 0L;

    try (PreparedStatement ps = c.prepareStatement(
        "SELECT owner_uuid,last_owner_seen_sec FROM nrm_listings WHERE shop_id=?")) {
      ps.setString(1, l.shopId());
      try (ResultSet rs = ps.executeQuery()) {
        // Example with now = 5000: no existing row gives 5000; a stored owner equal ignoring case
        // with last-seen 1200 gives 1200; a different stored owner, or the same owner with
        // last-seen 0, gives 5000.
        if (!rs.next()) return now;
        String existingOwner = rs.getString("owner_uuid");
        long existingLastSeen = rs.getLong("last_owner_seen_sec");
        // The comparison ignores case, so an owner string stored in uppercase still counts as the
        // same UUID and keeps its last-seen value.
        if (existingOwner != null && existingOwner.equalsIgnoreCase(l.owner().toString()) && existingLastSeen > 0) {
          return existingLastSeen;
        }
        return now;
      }
    }
  }

  /**
   * Returns ACTIVE rows whose rent_end_sec is set, whether or not that time has passed;
   * listActiveRentsEndingBefore adds the time bound.
   */
  public List<Listing> listRentActive() {
    List<Listing> out = new ArrayList<>();
    final String sql = "SELECT * FROM nrm_listings WHERE state=? AND rent_end_sec IS NOT NULL";
    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setString(1, ListingState.ACTIVE.name());
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) out.add(map(rs));
      }
      return out;
    } catch (Exception e) {
      throw new RuntimeException("Failed list rent-active", e);
    }
  }

  public List<Listing> listActiveRentsEndingBefore(long epochSec) {
    List<Listing> out = new ArrayList<>();
    // The bound is inclusive: with epochSec = 1000, a rent ending at 1000 is returned and one
    // ending at 1001 is not.
    final String sql =
        "SELECT * FROM nrm_listings WHERE state=? AND rent_end_sec IS NOT NULL AND rent_end_sec <= ?";
    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setString(1, ListingState.ACTIVE.name());
      ps.setLong(2, epochSec);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) out.add(map(rs));
      }
      return out;
    } catch (Exception e) {
      throw new RuntimeException("Failed list rents ending", e);
    }
  }

  /**
   * Sets last_owner_seen_sec to the current second on every listing of this owner, in any state.
   * The match compares owner.toString(), the same text upsert writes, rather than ignoring case as
   * lastOwnerSeenForUpsert does.
   */
  public void touchOwnerSeen(UUID owner) {
    long now = Instant.now().getEpochSecond();
    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement(
             "UPDATE nrm_listings SET last_owner_seen_sec=? WHERE owner_uuid=?"
         )) {
      ps.setLong(1, now);
      ps.setString(2, owner.toString());
      ps.executeUpdate();
    } catch (Exception e) {
      throw new RuntimeException("Failed touch owner seen", e);
    }
  }

  public List<Listing> listInactiveOwners(long cutoffEpochSec) {
    List<Listing> out = new ArrayList<>();
    // Inclusive cutoff: with cutoffEpochSec = 10000, a row last seen at 10000 is included and one
    // seen at 10001 is not. Ownerless rows, which upsert stores with last-seen 0, are kept out by
    // the owner_uuid check.
    final String sql =
        "SELECT * FROM nrm_listings WHERE state=? AND owner_uuid IS NOT NULL AND last_owner_seen_sec <= ?";
    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setString(1, ListingState.ACTIVE.name());
      ps.setLong(2, cutoffEpochSec);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) out.add(map(rs));
      }
      return out;
    } catch (Exception e) {
      throw new RuntimeException("Failed list inactive owners", e);
    }
  }

  /**
   * Only ACTIVE listings are returned; a null owner fails inside the try and surfaces as a
   * RuntimeException.
   */
  public List<Listing> listActiveByOwner(UUID owner) {
    List<Listing> out = new ArrayList<>();
    final String sql =
        "SELECT * FROM nrm_listings WHERE state=? AND owner_uuid=?";
    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setString(1, ListingState.ACTIVE.name());
      ps.setString(2, owner.toString());
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) out.add(map(rs));
      }
      return out;
    } catch (Exception e) {
      throw new RuntimeException("Failed list active by owner", e);
    }
  }

  public List<Listing> listByWorld(String world) {
    List<Listing> out = new ArrayList<>();
    // Rows of every state for the world are returned, each mapped through map.
    final String sql = "SELECT * FROM nrm_listings WHERE world=?";
    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setString(1, world);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) out.add(map(rs));
      }
      return out;
    } catch (Exception e) {
      throw new RuntimeException("Failed list by world", e);
    }
  }

  /**
   * Keys are the raw state text as stored, in the order the database returns the groups. A state
   * with no rows has no key rather than a zero count, and an empty table gives an empty map.
   */
  public Map<String, Long> countsByState() {
    Map<String, Long> out = new LinkedHashMap<>();
    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement("SELECT state, COUNT(*) FROM nrm_listings GROUP BY state");
         ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        out.put(rs.getString(1), rs.getLong(2));
      }
    } catch (Exception e) {
      throw new RuntimeException("Failed counts by state", e);
    }
    return out;
  }

  /**
   * Reads the row at the cursor into a Listing. NULL numeric columns are detected with getObject
   * first, because getDouble and getLong return 0 for NULL, and a listing priced at zero would
   * otherwise look the same as one with no price.
   */
  private static Listing map(ResultSet rs) throws SQLException {
    String shopId = rs.getString("shop_id");
    String regionId = rs.getString("region_id");
    String world = rs.getString("world");
    String templateId = rs.getString("template_id");

    // valueOf throws for a NULL or unknown name; the calling method catches it and rethrows it as
    // a RuntimeException.
    ListingMode mode = ListingMode.valueOf(rs.getString("mode"));
    ListingState state = ListingState.valueOf(rs.getString("state"));

    Double buyPrice = rs.getObject("buy_price") == null ? null : rs.getDouble("buy_price");
    Double rentPrice = rs.getObject("rent_price") == null ? null : rs.getDouble("rent_price");
    Long rentPeriod = rs.getObject("rent_period_sec") == null ? null : rs.getLong("rent_period_sec");
    String currencyId = rs.getString("currency_id");
    Long rentEnd = rs.getObject("rent_end_sec") == null ? null : rs.getLong("rent_end_sec");

    String ownerStr = rs.getString("owner_uuid");
    UUID owner = (ownerStr == null) ? null : UUID.fromString(ownerStr);

    String flagGroup = rs.getString("flag_group_id");
    String entityProfile = rs.getString("entity_profile_id");
    boolean hotel = rs.getInt("hotel") != 0;
    int prio = rs.getInt("region_priority");

    // getLong yields 0 for NULL, so a missing created_at becomes the epoch instant.
    long createdAt = rs.getLong("created_at");

    return new Listing(
        shopId, world, regionId, shopId,
        mode, state,
        buyPrice, rentPrice, rentPeriod, currencyId,
        rentEnd, owner,
        templateId,
        flagGroup, entityProfile, hotel, prio,
        Instant.ofEpochSecond(createdAt)
    );
  }
}
