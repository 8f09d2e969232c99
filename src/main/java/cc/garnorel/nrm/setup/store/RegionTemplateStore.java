/*
 * Persists region selection templates and a registry of region claims in region-templates.yml
 * inside the plugin data folder, keeping the whole file as one in-memory YamlConfiguration.
 * Templates sit under "templates.<id>" with a region list and a creation time in epoch
 * milliseconds. Claims sit under "claims.<regionId>" with the template, price plan, listing mode,
 * prices and claim time. Every public method is synchronized on the store and works on the
 * in-memory tree, and each mutation writes the whole file back through saveQuiet. The constructor
 * calls reload, so a new store is ready for use.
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

public final class RegionTemplateStore {

    private final Plugin plugin;
    private final File file;
    /**
     * Replaced wholesale by reload; every read and write uses this tree, and the file changes only
     * when saveQuiet runs.
     */
    private YamlConfiguration cfg;

    public RegionTemplateStore(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "region-templates.yml");
        reload();
    }

    public synchronized void reload() {
        // The data folder is created first so the save below can write the file on a first run.
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        // loadConfiguration gives an empty configuration when the file is missing, so a first run
        // starts with no templates or claims.
        this.cfg = YamlConfiguration.loadConfiguration(file);

        // Ensure base structure exists
        if (!cfg.isConfigurationSection("templates")) {
            cfg.createSection("templates");
            // Saved at once so the file exists with an empty templates section even before any
            // template is added.
            saveQuiet();
        }
    }

    /**
     * Only direct children of templates are listed, sorted ignoring case; an absent section gives
     * an empty immutable list.
     */
    public synchronized List<String> listIds() {
        ConfigurationSection sec = cfg.getConfigurationSection("templates");
        if (sec == null) return List.of();
        return sec.getKeys(false).stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public synchronized RegionSelectionTemplate get(String id) {
        // The id is matched exactly, case included, even though listIds sorts ignoring case.
        ConfigurationSection sec = cfg.getConfigurationSection("templates." + id);
        if (sec == null) return null;

        // Null and blank entries are dropped and the rest trimmed; unlike upsert, duplicates and
        // the file's order are kept.
        List<String> regions = sec.getStringList("regions").stream()
                .filter(s -> s != null && !s.isBlank())
                .map(String::trim)
                .collect(Collectors.toList());

        long created = sec.getLong("createdAt", 0L);
        // A missing or non-positive createdAt reads as the current time on each call; nothing is
        // written back.
        Instant createdAt = created <= 0 ? Instant.now() : Instant.ofEpochMilli(created);

        return new RegionSelectionTemplate(id, regions, createdAt);
    }

    /**
     * regionIds must not be null, since it is streamed directly; the stored list is replaced
     * whole, not merged.
     */
    public synchronized void upsert(String id, Collection<String> regionIds) {
        Objects.requireNonNull(id, "id");

        // Example: [" b", "A", "a", null, ""] becomes ["A", "a", "b"], because distinct is
        // case-sensitive while the stable sort ignores case and keeps "A" before "a".
        List<String> clean = regionIds.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();

        ConfigurationSection sec = cfg.getConfigurationSection("templates." + id);
        if (sec == null) sec = cfg.createSection("templates." + id);

        // createdAt is written only when absent, so later upserts keep the first creation time.
        if (!sec.contains("createdAt")) {
            sec.set("createdAt", System.currentTimeMillis());
        }
        sec.set("regions", clean);

        saveQuiet();
    }

    /**
     * Returns false without saving when nothing is stored at that exact template id.
     */
    public synchronized boolean delete(String id) {
        if (cfg.get("templates." + id) == null) return false;
        cfg.set("templates." + id, null);

        // Also remove claims that point to this template
        ConfigurationSection claims = cfg.getConfigurationSection("claims");
        if (claims != null) {
            // The keys are copied because matching claims are removed from the same section inside
            // the loop.
            for (String regionId : new ArrayList<>(claims.getKeys(false))) {
                String owner = claims.getString(regionId + ".templateId", "");
                // Claims match the template id ignoring case, unless a template still exists under
                // the claim's exact template id.
                if (owner != null && owner.equalsIgnoreCase(id) && cfg.get("templates." + owner) == null) {
                    claims.set(regionId, null);
                }
            }
        }

        saveQuiet();
        return true;
    }

    // -------------------------
    // Claim registry
    // -------------------------

    public synchronized Map<String, RegionClaim> listClaims() {
        // Returns an immutable empty map when there is no claims section; otherwise each entry is
        // parsed by getClaim so its defaults apply, and the LinkedHashMap keeps the section's key
        // order.
        ConfigurationSection sec = cfg.getConfigurationSection("claims");
        if (sec == null) return Map.of();
        Map<String, RegionClaim> out = new LinkedHashMap<>();
        for (String regionId : sec.getKeys(false)) {
            RegionClaim claim = getClaim(regionId);
            if (claim != null) out.put(regionId, claim);
        }
        return out;
    }

    public synchronized RegionClaim getClaim(String regionId) {
        // Null or blank ids never match; other ids are used exactly as given, without trimming.
        if (regionId == null || regionId.isBlank()) return null;
        ConfigurationSection sec = cfg.getConfigurationSection("claims." + regionId);
        if (sec == null) return null;

        String templateId = sec.getString("templateId", null);
        String pricePlanId = sec.getString("pricePlanId", null);

        String modeRaw = sec.getString("mode", null);
        ListingMode mode = null;
        // The mode is trimmed and upper-cased before valueOf, so lower-case spellings parse; an
        // unknown value reads as null instead of failing the whole claim.
        if (modeRaw != null && !modeRaw.isBlank()) {
            try {
                mode = ListingMode.valueOf(modeRaw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                mode = null;
            }
        }

        // contains separates an absent price, reported as null, from a stored 0.0.
        Double buyPrice = sec.contains("buyPrice") ? sec.getDouble("buyPrice") : null;
        Double rentPrice = sec.contains("rentPrice") ? sec.getDouble("rentPrice") : null;
        Long rentPeriod = sec.contains("rentPeriodSec") ? sec.getLong("rentPeriodSec") : null;

        long claimedAtMs = sec.getLong("claimedAt", 0L);
        // As with templates, a missing claimedAt reads as the current time.
        Instant claimedAt = claimedAtMs <= 0 ? Instant.now() : Instant.ofEpochMilli(claimedAtMs);

        return new RegionClaim(regionId, templateId, pricePlanId, mode, buyPrice, rentPrice, rentPeriod, claimedAt);
    }

    /**
     * Claims a region to the provided template id.
     * <p>
     * If the region is already claimed by a different template, this method returns false.
     *
     * @return true if the claim was created/updated, false if blocked by an existing claim.
     */
    public synchronized boolean claim(RegionClaim claim) {
        Objects.requireNonNull(claim, "claim");
        // The trimmed id becomes the storage key, so a claim for " r1 " is stored under "r1".
        String regionId = Objects.requireNonNull(claim.regionId(), "regionId").trim();
        RegionClaim existing = getClaim(regionId);
        // Blocked only when both claims name a template and the names differ ignoring case; a null
        // template on either side lets the new claim overwrite the old one.
        if (existing != null && existing.templateId() != null && claim.templateId() != null && !existing.templateId().equalsIgnoreCase(claim.templateId())) {
            return false;
        }

        ConfigurationSection sec = cfg.getConfigurationSection("claims." + regionId);
        if (sec == null) sec = cfg.createSection("claims." + regionId);

        // Every field is rewritten; setting null on a Bukkit section removes the key, so fields
        // absent from the new claim vanish from the file and read back as null.
        sec.set("templateId", claim.templateId());

        // A blank price plan id is stored as absent rather than as an empty string.
        if (claim.pricePlanId() != null && !claim.pricePlanId().isBlank()) {
            sec.set("pricePlanId", claim.pricePlanId());
        } else {
            sec.set("pricePlanId", null);
        }

        sec.set("mode", claim.mode() == null ? null : claim.mode().name());
        sec.set("buyPrice", claim.buyPrice());
        sec.set("rentPrice", claim.rentPrice());
        sec.set("rentPeriodSec", claim.rentPeriodSec());
        // A claim without a timestamp is stamped with the current time when saved.
        sec.set("claimedAt", claim.claimedAt() != null ? claim.claimedAt().toEpochMilli() : System.currentTimeMillis());

        saveQuiet();
        return true;
    }

    /**
     * Returns false without saving for a null, blank or unknown region id.
     */
    public synchronized boolean unclaim(String regionId) {
        if (regionId == null || regionId.isBlank()) return false;
        if (cfg.get("claims." + regionId) == null) return false;
        cfg.set("claims." + regionId, null);
        saveQuiet();
        return true;
    }

    /**
     * Any stored claim section counts, even one with no template id.
     */
    public synchronized boolean isClaimed(String regionId) {
        return getClaim(regionId) != null;
    }

    public synchronized String claimedByTemplate(String regionId) {
        RegionClaim c = getClaim(regionId);
        return c == null ? null : c.templateId();
    }

    /**
     * Writes the whole in-memory configuration; a failure is only logged, so callers still see
     * success while the file stays unchanged.
     */
    private void saveQuiet() {
        try {
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save region-templates.yml: " + e.getMessage());
        }
    }
}
