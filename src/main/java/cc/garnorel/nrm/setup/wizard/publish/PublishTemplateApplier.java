/*
 * Turns a finished publish draft into a stored publish template, then publishes one shop listing
 * for each region in the referenced region template. apply checks the draft fields, then resolves
 * the world, region template, flag template and price plan in that order, and stops with a chat
 * message at the first one missing. Only after all lookups succeed does it upsert the template.
 * Each region takes its prices from its own plan entry or from the plan defaults. Its shop id
 * comes from resolveShopId, which shares a per-call set of reserved ids so regions in one run do
 * not collide.
 */
package cc.garnorel.nrm.setup.wizard.publish;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.ListingMode;
import cc.garnorel.nrm.model.PricePlan;
import cc.garnorel.nrm.model.PublishTemplate;
import cc.garnorel.nrm.model.RegionSelectionTemplate;
import cc.garnorel.nrm.model.Template;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.setup.wizard.draft.PublishDraft;
import cc.garnorel.nrm.store.repo.PricePlanRepository;
import cc.garnorel.nrm.store.repo.TemplateRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class PublishTemplateApplier {
    private final PublishTemplateStore publishTemplates;
    private final ListingService listings;
    private final RegionSubTemplateStore regionTemplates;
    private final TemplateRepository templates;
    private final PricePlanRepository pricePlans;

    public PublishTemplateApplier(PublishTemplateStore publishTemplates, ListingService listings, RegionSubTemplateStore regionTemplates, TemplateRepository templates, PricePlanRepository pricePlans) {
        this.publishTemplates = publishTemplates;
        this.listings = listings;
        this.regionTemplates = regionTemplates;
        this.templates = templates;
        this.pricePlans = pricePlans;
    }

    /**
     * Returns true only when the cleaned region list is non-empty and every region published. A
     * partial run returns false even though the template has already been saved.
     */
    public boolean apply(Player p, PublishDraft d) {
        if (!isPublishReady(d)) {
            p.sendMessage(I18n.t("§cPublish template is incomplete."));
            return false;
        }

        World w = Bukkit.getWorld(d.worldName());
        if (w == null) {
            p.sendMessage(I18n.t("§cWorld not found: §f" + d.worldName()));
            return false;
        }

        RegionSelectionTemplate rt = regionTemplates.get(d.regionTemplateId());
        if (rt == null || rt.regionIds() == null || rt.regionIds().isEmpty()) {
            p.sendMessage(I18n.t("§cRegion template not found/empty: §f" + d.regionTemplateId()));
            return false;
        }

        Template flagTemplate = templates.get(d.flagTemplateId()).orElse(null);
        if (flagTemplate == null) {
            p.sendMessage(I18n.t("§cFlag template not found: §f" + d.flagTemplateId()));
            return false;
        }

        PricePlan plan = pricePlans.get(d.pricePlanId()).orElse(null);
        if (plan == null) {
            p.sendMessage(I18n.t("§cPrice plan not found: §f" + d.pricePlanId()));
            return false;
        }

        PublishTemplate existing = publishTemplates.get(d.id());
        // Reuses the creation time of a template already stored under the same id, so applying the
        // same draft again does not reset it.
        Instant createdAt = existing != null && existing.createdAt() != null
                ? existing.createdAt()
                : Instant.now();
        PublishTemplate t = new PublishTemplate(
                d.id(),
                d.worldName(),
                d.regionTemplateId(),
                d.flagTemplateId(),
                d.pricePlanId(),
                createdAt
        );
        // The upsert runs before any listing is attempted, so the template stays stored even if
        // every region then fails.
        publishTemplates.upsert(t);

        int ok = 0;
        Map<String, PricePlan.PriceEntry> entries = plan.entries();
        List<String> regionIds = safeRegionIds(rt.regionIds());
        // Holds the lower-cased shop ids handed out earlier in this call, so generated ids are
        // compared case-insensitively against ids from the same run.
        Set<String> reservedShopIds = new HashSet<>();
        for (int i = 0; i < regionIds.size(); i++) {
            String regionId = regionIds.get(i);
            try {
                PricePlan.PriceEntry entry = entries != null ? entries.get(regionId) : null;
                // Each value falls back in three tiers: the region's entry, then the plan default,
                // then a fixed value (RENT, 0.0 for prices, 30 days for the period).
                ListingMode mode = entry != null && entry.mode() != null
                        ? entry.mode()
                        : (plan.defaultMode() == null ? ListingMode.RENT : plan.defaultMode());

                Double buy = entry != null && entry.buyPrice() != null
                        ? entry.buyPrice().doubleValue()
                        : (plan.defaultBuyPrice() == null ? 0.0 : plan.defaultBuyPrice().doubleValue());
                Double rent = entry != null && entry.rentPrice() != null
                        ? entry.rentPrice().doubleValue()
                        : (plan.defaultRentPrice() == null ? 0.0 : plan.defaultRentPrice().doubleValue());
                // The fixed period is 30 × 24 × 60 × 60 = 2,592,000 seconds.
                Long period = entry != null && entry.rentPeriodSec() != null
                        ? entry.rentPeriodSec().longValue()
                        : (plan.defaultRentPeriodSec() == null ? 30L * 24 * 60 * 60 : plan.defaultRentPeriodSec().longValue());
                // The ordinal is 1-based and only matters when the region id sanitizes to an empty
                // string.
                String shopId = resolveShopId(w, d.id(), regionId, i + 1, reservedShopIds);

                boolean published = listings.publishShopListing(
                        w, regionId, shopId, d.flagTemplateId(), mode, buy, rent, period, null);
                if (published) ok++;
                else p.sendMessage(I18n.t("§cFailed publish §f" + regionId + "§c: listing service rejected it."));
            } catch (Throwable ex) {
                // Catching Throwable per region keeps one failing region from aborting the rest.
                // The message shows getMessage(), which can be null.
                p.sendMessage(I18n.t("§cFailed publish §f" + regionId + "§c: " + ex.getMessage()));
            }
        }
        p.sendMessage(I18n.t("§aPublished §f" + ok + "§a listings."));
        // Example: 3 regions with 2 published sends "Published 2 listings" and returns false.
        return !regionIds.isEmpty() && ok == regionIds.size();
    }

    /**
     * Reuses the shop id of the listing already on this region when it is non-blank, and reserves
     * it. Otherwise it starts from the generated base and appends -2, -3 and so on until the id is
     * neither reserved nor found in the repository; for example, if "plot-a" is taken, the next
     * tries are "plot-a-2", then "plot-a-3".
     */
    private String resolveShopId(World world, String publishTemplateId, String regionId, int ordinal, Set<String> reservedShopIds) {
        Optional<Listing> existing = listings.repo().getByRegion(world.getName(), regionId);
        if (existing.isPresent()) {
            String shopId = existing.get().shopId();
            if (shopId != null && !shopId.isBlank()) {
                reservedShopIds.add(shopId.toLowerCase(Locale.ROOT));
                return shopId;
            }
        }

        String base = generatedShopId(regionId, ordinal);
        String candidate = base;
        int suffix = 2;
        // The reserved-set check is lower-cased, while the repository lookup uses the candidate
        // exactly as built.
        while (reservedShopIds.contains(candidate.toLowerCase(Locale.ROOT)) || listings.repo().getByShopId(candidate).isPresent()) {
            candidate = withSuffix(base, suffix++);
        }
        reservedShopIds.add(candidate.toLowerCase(Locale.ROOT));
        return candidate;
    }

    /**
     * Falls back to a zero-padded ordinal when sanitizing leaves nothing. Example: region "!!!" at
     * ordinal 3 gives "plot-03", and ordinals below 1 are clamped to 1.
     */
    private static String generatedShopId(String regionId, int ordinal) {
        String id = sanitizeId(regionId);
        return id.isBlank() ? "plot-" + String.format(Locale.ROOT, "%02d", Math.max(1, ordinal)) : id;
    }

    /**
     * Keeps the result within 64 characters by trimming the head. Example: suffix 12 gives the
     * tail "-12", so the head is cut to 61 characters; a null base becomes "shop".
     */
    private static String withSuffix(String base, int suffix) {
        String tail = "-" + suffix;
        String head = base == null ? "shop" : base;
        int maxHead = Math.max(1, 64 - tail.length());
        if (head.length() > maxHead) {
            head = head.substring(0, maxHead);
        }
        return head + tail;
    }

    /**
     * Example: "  My Plot #1 " is trimmed and lower-cased to "my plot #1". Each run of disallowed
     * characters becomes one hyphen, giving "my-plot-1". Hyphen runs are then collapsed, one
     * leading and one trailing hyphen are stripped, and the result is capped at 64 characters.
     */
    private static String sanitizeId(String value) {
        if (value == null) {
            return "";
        }
        String clean = value.trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_-]+", "-");
        clean = clean.replaceAll("-{2,}", "-")
                .replaceAll("^-|-$", "");
        return trimId(clean);
    }

    private static String trimId(String value) {
        if (value == null) {
            return "";
        }
        return value.length() <= 64 ? value : value.substring(0, 64);
    }

    /**
     * Checks only that the four ids are non-blank; whether the world and records they name exist
     * is checked later in apply.
     */
    private boolean isPublishReady(PublishDraft d) {
        return d != null
                && d.worldName() != null && !d.worldName().isBlank()
                && d.regionTemplateId() != null && !d.regionTemplateId().isBlank()
                && d.flagTemplateId() != null && !d.flagTemplateId().isBlank()
                && d.pricePlanId() != null && !d.pricePlanId().isBlank();
    }

    /**
     * Trims entries and drops null or blank ones; duplicates are kept, so a repeated region is
     * published twice.
     */
    private static List<String> safeRegionIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) return List.of();
        List<String> out = new ArrayList<>(ids.size());
        for (String s : ids) {
            if (s == null) continue;
            String t = s.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }
}
