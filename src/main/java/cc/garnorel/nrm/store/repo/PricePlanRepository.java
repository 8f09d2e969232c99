/*
 * Keeps price plans in nrm_price_plans as one JSON document per id, written and parsed with
 * Json.MAPPER. Reads go through normalize, which fills missing plan-wide defaults from the plan's
 * first entry or from fixed fallbacks. The plan with DEFAULT_ID is special: ensureDefault creates
 * it when absent, and delete refuses to remove it.
 */
package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.model.ListingMode;
import cc.garnorel.nrm.model.PricePlan;
import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

public final class PricePlanRepository {

  public static final String DEFAULT_ID = "prices_default";

  private final Database db;

  /**
   * Trims and ignores case, so " Prices_Default " counts as the default id, while null never does.
   */
  public static boolean isDefault(String id) {
    return id != null && DEFAULT_ID.equalsIgnoreCase(id.trim());
  }

  /**
   * Builds a fresh default plan: no region template, buy 0.0, rent 3000.0, a rent period of
   * 2592000 seconds (30 days), RENT mode, no entries, created now.
   */
  public static PricePlan defaultPlan() {
    return new PricePlan(
        DEFAULT_ID,
        null,
        0.0,
        3000.0,
        2592000L,
        ListingMode.RENT,
        new LinkedHashMap<>(),
        Instant.now()
    );
  }

  /**
   * Synchronized on this instance so concurrent callers through it cannot interleave the check and
   * the insert; get looks up the exact id, not the trimmed, case-insensitive match of isDefault.
   */
  public synchronized void ensureDefault() {
    if (get(DEFAULT_ID).isEmpty()) {
      upsert(defaultPlan());
    }
  }

  public PricePlanRepository(Database db) {
    this.db = db;
  }

  /**
   * On an existing id only json and updated_at change, so created_at keeps its first value; a plan
   * without createdAt is stamped with the current second.
   */
  public void upsert(PricePlan plan) {
    String json;
    // Serialisation runs before any connection opens, so a plan that cannot be written as JSON
    // never reaches the database.
    try {
      json = Json.MAPPER.writeValueAsString(plan);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    long now = Instant.now().getEpochSecond();

    final String sqlMysql =
        "INSERT INTO nrm_price_plans(id, json, created_at, updated_at) VALUES(?,?,?,?) " +
            "ON DUPLICATE KEY UPDATE json=VALUES(json), updated_at=VALUES(updated_at)";

    final String sqlCompat =
        "INSERT INTO nrm_price_plans(id, json, created_at, updated_at) VALUES(?,?,?,?) " +
            "ON CONFLICT(id) DO UPDATE SET json=excluded.json, updated_at=excluded.updated_at";

    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement(sqlMysql)) {
      ps.setString(1, plan.id());
      ps.setString(2, json);
      ps.setLong(3, plan.createdAt() != null ? plan.createdAt().getEpochSecond() : now);
      ps.setLong(4, now);
      ps.executeUpdate();
    } catch (Exception e) {
      throw new RuntimeException("Failed upsert price plan", e);
    }
  }

  /**
   * Returns an empty Optional when no row has this exact id; a stored document that fails to parse
   * becomes a RuntimeException.
   */
  public Optional<PricePlan> get(String id) {
    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement("SELECT json FROM nrm_price_plans WHERE id=?")) {
      ps.setString(1, id);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) return Optional.empty();
        String json = rs.getString(1);
        var plan = Json.MAPPER.readValue(json, PricePlan.class);
        return Optional.of(normalize(plan));
      }
    } catch (Exception e) {
      throw new RuntimeException("Failed get price plan", e);
    }
  }

  /**
   * The default plan, a null id and a blank id are ignored silently, so the default can be
   * replaced through upsert but never removed here.
   */
  public void delete(String id) {
    if (isDefault(id)) return;
    if (id == null || id.isBlank()) return;
    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement("DELETE FROM nrm_price_plans WHERE id=?")) {
      ps.setString(1, id);
      ps.executeUpdate();
    } catch (Exception e) {
      throw new RuntimeException("Failed delete price plan", e);
    }
  }

  /**
   * Only ids are read, sorted by the database's ordering of id; the JSON is not parsed, so a row
   * with unreadable JSON still appears.
   */
  public List<String> listIds() {
    List<String> out = new ArrayList<>();
    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement("SELECT id FROM nrm_price_plans ORDER BY id");
         ResultSet rs = ps.executeQuery()) {
      while (rs.next()) out.add(rs.getString(1));
    } catch (Exception e) {
      throw new RuntimeException("Failed list price plans", e);
    }
    return out;
  }

  /**
   * Each missing default is filled on its own. Example: a plan with no defaults and a first entry
   * of buy 10.0, rent 2.0, no period and no mode becomes buy 10.0, rent 2.0, period 2592000, mode
   * RENT. With no entries at all it becomes 0.0, 0.0, 2592000, RENT. The id, template, entries and
   * createdAt pass through unchanged.
   */
  private static PricePlan normalize(PricePlan plan) {
    if (plan == null) return null;
    PricePlan.PriceEntry first = null;
    if (plan.entries() != null && !plan.entries().isEmpty()) {
      first = plan.entries().values().iterator().next();
    }
    Double defBuy = plan.defaultBuyPrice();
    Double defRent = plan.defaultRentPrice();
    Long defPeriod = plan.defaultRentPeriodSec();
    cc.garnorel.nrm.model.ListingMode defMode = plan.defaultMode();
    if (defBuy == null) defBuy = first != null ? first.buyPrice() : 0.0;
    if (defRent == null) defRent = first != null ? first.rentPrice() : 0.0;
    if (defPeriod == null) defPeriod = (first != null && first.rentPeriodSec() != null) ? first.rentPeriodSec() : 2592000L;
    if (defMode == null) defMode = (first != null && first.mode() != null) ? first.mode() : cc.garnorel.nrm.model.ListingMode.RENT;

    return new PricePlan(plan.id(), plan.regionTemplateId(), defBuy, defRent, defPeriod, defMode, plan.entries(), plan.createdAt());
  }
}
