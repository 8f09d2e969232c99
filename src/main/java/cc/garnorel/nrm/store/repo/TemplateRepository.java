package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.model.Template;
import cc.garnorel.nrm.store.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Settings templates, stored as JSON text keyed by id with the kind beside it. Every method opens
 * its own connection and rethrows any failure as a RuntimeException.
 */
public final class TemplateRepository {

    private static final String KIND_SHOP = "SHOP";

    private final Database db;

    /**
     * Volatile because a reload sets it again while other threads read it. Null until the runtime
     * sets it, and then no id counts as the default.
     */
    private volatile String defaultTemplateId;

    public TemplateRepository(Database db) {
        this.db = db;
    }

    public void setDefaultTemplateId(String id) {
        this.defaultTemplateId = id;
    }

    /**
     * Trims and ignores case, like PricePlanRepository.isDefault, but against the configured
     * default id. Null never counts.
     */
    public boolean isDefault(String id) {
        String def = defaultTemplateId;
        return id != null && def != null && def.trim().equalsIgnoreCase(id.trim());
    }

    /**
     * A SHOP template with the given settings, created now.
     */
    public static Template defaultShopTemplate(String id, int regionPriority, String flagGroupId, String entityProfileId,
                                               boolean hotel, boolean allowOwnerFlagEdits) {
        return new Template(id, KIND_SHOP, regionPriority, flagGroupId, entityProfileId, hotel, allowOwnerFlagEdits, Instant.now());
    }

    /**
     * Synchronized so two threads using this instance cannot both find the id missing and both
     * insert it. An existing template is never overwritten.
     */
    public synchronized void ensureDefaultIfMissing(String id, Template template) {
        if (get(id).isEmpty()) {
            upsert(template);
        }
    }

    /**
     * On conflict kind, json and updated_at change, so the created_at column keeps its first value.
     */
    public void upsert(Template t) {
        String json;
        try {
            json = Json.MAPPER.writeValueAsString(t);
        } catch (Exception e) {
            throw new RuntimeException("Failed serialize template", e);
        }

        long now = Instant.now().getEpochSecond();

        final String sql =
                "INSERT INTO nrm_templates(id, kind, json, created_at, updated_at) VALUES(?,?,?,?,?) " +
                        "ON DUPLICATE KEY UPDATE kind=VALUES(kind), json=VALUES(json), updated_at=VALUES(updated_at)";

        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, t.id());
            ps.setString(2, t.kind());
            ps.setString(3, json);
            ps.setLong(4, t.createdAt() != null ? t.createdAt().getEpochSecond() : now);
            ps.setLong(5, now);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed upsert template", e);
        }
    }

    /**
     * The record comes from the json column alone, so its createdAt is the one in the JSON.
     */
    public Optional<Template> get(String id) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT json FROM nrm_templates WHERE id=?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return Optional.empty();
                return Optional.of(Json.MAPPER.readValue(rs.getString(1), Template.class));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed get template", e);
        }
    }

    /**
     * The default template and null or blank ids are ignored without error.
     */
    public void delete(String id) {
        if (isDefault(id)) return;
        if (id == null || id.isBlank()) return;
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM nrm_templates WHERE id=?")) {
            ps.setString(1, id);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed delete template", e);
        }
    }

    public List<String> listIds() {
        List<String> out = new ArrayList<>();
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT id FROM nrm_templates ORDER BY id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(rs.getString(1));
        } catch (Exception e) {
            throw new RuntimeException("Failed list templates", e);
        }
        return out;
    }
}
