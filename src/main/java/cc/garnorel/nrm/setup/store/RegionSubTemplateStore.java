/*
 * Keeps region sub-templates and region claims together in one YAML file, held in memory as a
 * single configuration that every method reads and edits. The templates section maps each template
 * id to a list of region ids and a creation time; the claims section maps each region id to the
 * template holding it plus optional listing fields. Each mutating method saves the whole file
 * right after its change, and every public method synchronizes on the store so access to the
 * shared configuration doesn't interleave. Changes made to the file outside the store are seen
 * only after reload.
 */
package cc.garnorel.nrm.setup.store;

import cc.garnorel.nrm.model.ListingMode;
import cc.garnorel.nrm.model.RegionClaim;
import cc.garnorel.nrm.model.RegionSelectionTemplate;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Stores "region sub-templates" in plugins/<Plugin>/region-templates.yml.
 *
 * Two concepts live in this single store:
 *
 * - Catalog: id name + list of WG region ids.
 * - Claim ledger: each WG region id either belongs to one catalog
 *   entry or is unclaimed. Claims can carry per-region listing info
 *   (price plan, buy / rent prices, rent period, mode).
 */
public final class RegionSubTemplateStore {

    private final Plugin plugin;
    private final File file;

    /**
     * Replaced wholesale by reload; every read comes from this in-memory copy, not from disk.
     */
    private YamlConfiguration cfg;

    public RegionSubTemplateStore(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "region-templates.yml");
        reload();
    }

    public synchronized void reload() {
        // make sure the data folder exists
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        this.cfg = YamlConfiguration.loadConfiguration(file);
        // ensure the templates section exists
        if (!cfg.isConfigurationSection("templates")) {
            // A missing or empty file loads with no templates section, so the first run writes a
            // file containing just an empty templates section.
            cfg.createSection("templates");
            saveQuiet();
        }
    }

    public synchronized List<String> listIds() {
        ConfigurationSection sec = cfg.getConfigurationSection("templates");
        if (sec == null) return List.of();
        // Case-insensitive order, e.g. keys [b, A, c] come back as [A, b, c]; the returned list is
        // unmodifiable.
        return sec.getKeys(false).stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    public synchronized RegionSelectionTemplate get(String id) {
        ConfigurationSection sec = cfg.getConfigurationSection("templates." + id);
        if (sec == null) return null;

        // Null and blank entries are dropped and the rest trimmed, so a stored " r1 " reads back
        // as "r1"; duplicates stored in the file are kept.
        List<String> regions = sec.getStringList("regions").stream()
                .filter(s -> s != null && !s.isBlank())
                .map(String::trim)
                .collect(Collectors.toList());

        long created = sec.getLong("createdAt", 0L);
        // A missing or non-positive createdAt is reported as the current time, so such a template
        // shows a different time on each read.
        Instant createdAt = created <= 0 ? Instant.now() : Instant.ofEpochMilli(created);

        return new RegionSelectionTemplate(id, regions, createdAt);
    }

    public synchronized void upsert(String id, Collection<String> regionIds) {
        Objects.requireNonNull(id, "id");
        // Nulls and blanks are dropped, names trimmed, exact duplicates removed and the result
        // sorted ignoring case: [" r2", "R1", "r2", ""] is stored as [R1, r2], while "r1" and "R1"
        // would both be kept. A null collection throws.
        List<String> clean = regionIds.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();

        ConfigurationSection sec = cfg.getConfigurationSection("templates." + id);
        if (sec == null) sec = cfg.createSection("templates." + id);

        // createdAt is written only when the entry is first made, so re-saving keeps the original
        // time while the region list is replaced in full. Claims are not touched, so a region
        // dropped from the list stays claimed by this template.
        if (!sec.contains("createdAt")) sec.set("createdAt", System.currentTimeMillis());
        sec.set("regions", clean);

        saveQuiet();
    }

    /**
     * Returns true when an entry was removed. Also releases every claim
     * referencing this catalog id.
     */
    public synchronized boolean delete(String id) {
        // An unknown id returns false without writing the file.
        if (cfg.get("templates." + id) == null) return false;
        cfg.set("templates." + id, null);

        ConfigurationSection claims = cfg.getConfigurationSection("claims");
        if (claims != null) {
            for (String regionId : new ArrayList<>(claims.getKeys(false))) {
                String owner = claims.getString(regionId + ".templateId", "");
                // Claims are matched to the id ignoring case, so deleting "Shop" also frees claims
                // recorded under "shop"; the loop runs over a copy of the keys because claims are
                // removed inside it.
                if (owner != null && owner.equalsIgnoreCase(id)) {
                    claims.set(regionId, null);
                }
            }
        }
        saveQuiet();
        return true;
    }

    public synchronized Map<String, RegionClaim> listClaims() {
        ConfigurationSection sec = cfg.getConfigurationSection("claims");
        if (sec == null) return Map.of();
        Map<String, RegionClaim> out = new LinkedHashMap<>();
        // Each claim is rebuilt through getClaim, in the file's key order; a missing claims
        // section gives an empty immutable map.
        for (String regionId : sec.getKeys(false)) {
            RegionClaim c = getClaim(regionId);
            if (c != null) out.put(regionId, c);
        }
        return out;
    }

    public synchronized RegionClaim getClaim(String regionId) {
        if (regionId == null || regionId.isBlank()) return null;
        ConfigurationSection sec = cfg.getConfigurationSection("claims." + regionId);
        if (sec == null) return null;
        // Both ids come back null when the claim does not store them.
        String templateId = sec.getString("templateId", null);
        String pricePlanId = sec.getString("pricePlanId", null);
        String modeRaw = sec.getString("mode", null);

        ListingMode mode = null;
        if (modeRaw != null && !modeRaw.isBlank()) {
            try {
                // The stored mode is trimmed and upper-cased before lookup, so lower case or stray
                // spaces still match a constant; an unrecognized value yields null instead of an
                // exception.
                mode = ListingMode.valueOf(modeRaw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                mode = null;
            }
        }
        // Prices and the rent period are null when their keys are absent, which keeps a stored 0
        // distinct from a value that was never set.
        Double buyPrice = sec.contains("buyPrice") ? sec.getDouble("buyPrice") : null;
        Double rentPrice = sec.contains("rentPrice") ? sec.getDouble("rentPrice") : null;
        Long rentPeriod = sec.contains("rentPeriodSec") ? sec.getLong("rentPeriodSec") : null;
        long claimedAtMs = sec.getLong("claimedAt", 0L);
        // As with createdAt, a missing or non-positive claimedAt reads as the current time.
        Instant claimedAt = claimedAtMs <= 0 ? Instant.now() : Instant.ofEpochMilli(claimedAtMs);

        return new RegionClaim(regionId, templateId, pricePlanId, mode, buyPrice, rentPrice, rentPeriod, claimedAt);
    }

    /**
     * Claims a WG region for a catalog sub-template. Returns false when
     * the region is already owned by a different template.
     */
    public synchronized boolean claim(RegionClaim claim) {
        Objects.requireNonNull(claim, "claim");
        // The region id is trimmed before lookup and storage, so " r1 " and "r1" address the same
        // claim; a null claim or region id throws.
        String regionId = Objects.requireNonNull(claim.regionId(), "regionId").trim();
        RegionClaim existing = getClaim(regionId);
        // The claim is refused only when both the existing and the new claim name a template and
        // those names differ ignoring case. A null on either side lets the new claim overwrite,
        // and re-claiming for the same template updates its listing fields.
        if (existing != null) {
            if (existing.templateId() != null
                    && claim.templateId() != null
                    && !existing.templateId().equalsIgnoreCase(claim.templateId())) {
                return false;
            }
        }
        ConfigurationSection sec = cfg.getConfigurationSection("claims." + regionId);
        if (sec == null) sec = cfg.createSection("claims." + regionId);
        sec.set("templateId", claim.templateId());
        // A blank plan id is stored as absent, so getClaim later returns null for it.
        if (claim.pricePlanId() != null && !claim.pricePlanId().isBlank()) {
            sec.set("pricePlanId", claim.pricePlanId());
        } else {
            sec.set("pricePlanId", null);
        }
        sec.set("mode", claim.mode() == null ? null : claim.mode().name());
        // Setting null removes a key, so any field that is null in the new claim erases a value
        // left by an earlier claim of the same region.
        sec.set("buyPrice", claim.buyPrice());
        sec.set("rentPrice", claim.rentPrice());
        sec.set("rentPeriodSec", claim.rentPeriodSec());
        // A null claimedAt stamps the current time.
        sec.set("claimedAt", claim.claimedAt() != null ? claim.claimedAt().toEpochMilli() : System.currentTimeMillis());
        saveQuiet();
        return true;
    }

    /** Releases a region. Returns false when it wasn't claimed. */
    public synchronized boolean unclaim(String regionId) {
        if (regionId == null || regionId.isBlank()) return false;
        // The id is used as given, without the trimming claim applies, and an unknown id returns
        // false without saving.
        if (cfg.get("claims." + regionId) == null) return false;
        cfg.set("claims." + regionId, null);
        saveQuiet();
        return true;
    }

    /**
     * Goes through getClaim, so a null or blank id gives false.
     */
    public synchronized boolean isClaimed(String regionId) {
        return getClaim(regionId) != null;
    }

    /**
     * Returns null both for an unclaimed region and for a claim stored without a templateId.
     */
    public synchronized String claimedByTemplate(String regionId) {
        RegionClaim c = getClaim(regionId);
        return c == null ? null : c.templateId();
    }

    /**
     * Writes the whole in-memory configuration; an IOException is only logged, so the in-memory
     * change remains and callers still get their normal return value.
     */
    private void saveQuiet() {
        try {
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save region-templates.yml: " + e.getMessage());
        }
    }
}
