/*
 * Builds and handles a paged 54-slot screen of publish templates, where clicks select, edit,
 * delete, publish or unpublish one. Each call to open first turns listings that no template's
 * regions reach into new publish templates, each with its own one-region region template and price
 * plan, and only then reads the template ids. A template's listing state comes from looking up
 * each region of its region selection in the listing repository, and open, the left-click toggle
 * and stateColor all rely on the same state prefixes. The page number lives in session scratch,
 * where open clamps it and handleClick changes it before router.refresh redraws. Deleting and
 * unpublishing are refused while any region has an owned active listing or an active auction with
 * a positive bid.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.model.Auction;
import cc.garnorel.nrm.model.AuctionState;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.ListingMode;
import cc.garnorel.nrm.model.ListingState;
import cc.garnorel.nrm.model.PricePlan;
import cc.garnorel.nrm.model.PublishTemplate;
import cc.garnorel.nrm.model.RegionSelectionTemplate;
import cc.garnorel.nrm.setup.gui.PublishTemplatesHolder;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.draft.PublishDraft;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.setup.wizard.publish.PublishTemplateApplier;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;
import cc.garnorel.nrm.store.repo.AuctionRepository;
import cc.garnorel.nrm.store.repo.PricePlanRepository;
import cc.garnorel.nrm.store.repo.TemplateRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Publish Templates management screen.
 * - Left click: publish OR unpublish (based on current status).
 * - Shift-left / middle click: edit.
 * - Right click: delete.
 */
public final class PublishTemplatesModule implements WizardModule {

    /**
     * Also passed to router.goTo so that the delete prompt and the publish action return to this
     * screen.
     */
    public static final String ID = "publish_templates";
    /**
     * Session scratch key holding the zero-based page index that open and handleClick share.
     */
    private static final String KEY_PAGE = "publishTemplatesPage";

    private static final int RESERVED_SLOTS = 2;
    private final Plugin plugin;
    private final PublishTemplateStore publishTemplates;
    private final ListingService listings;
    private final RegionSubTemplateStore regionTemplates;
    private final PricePlanRepository pricePlans;

    /**
     * Built in the constructor from the same stores, and the TemplateRepository argument is only
     * handed to it; it does the publishing for inactive templates.
     */
    private final PublishTemplateApplier applier;

    private final WizardRouter router;
    /**
     * Used by both the Back and Setup Home buttons, after the active module id is cleared.
     */
    private final Consumer<Player> openHub;
    /**
     * Checked for null in inUseRegions; when it is null, only listing contracts can mark a region
     * as in use.
     */
    private final AuctionRepository auctions;

    private final WizardInputService input;

    public PublishTemplatesModule(Plugin plugin,
                                 PublishTemplateStore publishTemplates,
                                 ListingService listings,
                                 RegionSubTemplateStore regionTemplates,
                                 TemplateRepository templates,
                                 PricePlanRepository pricePlans,
                                 AuctionRepository auctions,
                                 WizardInputService input,
                                 WizardRouter router,
                                 Consumer<Player> openHub) {
        this.plugin = plugin;
        this.publishTemplates = publishTemplates;
        this.listings = listings;
        this.regionTemplates = regionTemplates;
        this.pricePlans = pricePlans;
        this.applier = new PublishTemplateApplier(publishTemplates, listings, regionTemplates, templates, pricePlans);
        this.router = router;
        this.openHub = openHub;
        this.auctions = auctions;
        this.input = input;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void open(Player player, WizardSession session) {
        // Runs before the ids are read so that templates created from stray listings already
        // appear on this render.
        importDirectListingsIntoPublishTemplates();

        Inventory inv = I18n.createInventory(new PublishTemplatesHolder(), 54, "Publish Listing Templates");

        List<String> ids = publishTemplates.listIds();
        // A missing scratch value reads as page 0, and a negative one is raised to 0.
        int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class));
        int pageSize = 8;
        int total = ids.size();
        // At least one page, so an empty list still shows Page 1/1; 17 templates give ceil(17 /
        // 8.0) = 3 pages.
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) pageSize));
        // The next-page click raises the page with no upper bound, so it is pulled back here and
        // saved; page 5 with 10 templates (2 pages) becomes page 1.
        if (page > totalPages - 1) {
            page = totalPages - 1;
            session.scratchPut(KEY_PAGE, page);
        }

        ItemStack pageIndicator = WizardGui.item(
                Material.MAP,
                "§ePage " + (page + 1) + "/" + totalPages,
                List.of("§7Total: " + total)
        );

        WizardLayout.apply(
                inv,
                session,
                router,
                WizardProgress.Step.PUBLISH,
                new WizardLayout.Footer(
                        WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Return to setup hub")),
                        WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                        WizardGui.item(Material.ARROW, "§aNext", List.of("§7Go to Review & Generate"))
                ),
                pageIndicator
        );

        // These panes fill the content-area slots that the eight entry slots and the two page
        // arrows leave open.
        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        // Border cleanup in content area
        inv.setItem(19, black);
        inv.setItem(25, black);
        inv.setItem(28, black);
        inv.setItem(34, black);
        inv.setItem(39, black);
        // The page arrows share the ARROW type with the footer Next, so handleClick tells them
        // apart by raw slots 38 and 41.
        inv.setItem(38, WizardGui.item(Material.ARROW, "§7Prev Page", List.of()));
        inv.setItem(41, WizardGui.item(Material.SPECTRAL_ARROW, "§7Next Page", List.of()));

        // Content slots inside the border.
        int start = page * pageSize;
        int end = Math.min(total, start + pageSize);
        // Two rows of four slots, which is why pageSize is 8; changing either means changing both.
        int[] slots = {20, 21, 22, 23, 29, 30, 31, 32};
        int slotIdx = 0;

        for (int i = start; i < end; i++) {
            String id = ids.get(i);
            PublishTemplate pt = publishTemplates.get(id);
            // Selection matches case-insensitively, so a stored id in different case still shows
            // as selected.
            boolean selected = session.selectedPublishTemplateId() != null && session.selectedPublishTemplateId().equalsIgnoreCase(id);

            // READY only checks that the three sub-template ids are filled in; whether the region
            // template exists is judged separately by computeListingState.
            String status = (pt != null && notBlank(pt.regionTemplateId()) && notBlank(pt.flagTemplateId()) && notBlank(pt.pricePlanId()))
                    ? "§aREADY"
                    : "§eNeeds setup";

            String listState = computeListingState(pt);
            boolean published = isFullyPublished(pt);
            String nameColor = stateColor(listState, selected);

            int regionCount = countRegions(pt);
            if (slotIdx >= slots.length) break;
            // The id given as the item value is what handleClick reads back through
            // WizardGui.value to know which template was clicked.
            inv.setItem(slots[slotIdx++], WizardGui.valueItem(
                    selected ? Material.LIME_DYE : Material.ANVIL,
                    id,
                    nameColor + id,
                    List.of(
                            "§7Template Name: §f" + id,
                            "§7Template ID: §f" + id,
                            "§7World: §f" + (pt == null ? "-" : nullSafe(pt.worldName())),
                            "§7Region sub-template: §f" + (pt == null ? "-" : nullSafe(pt.regionTemplateId())),
                            "§7Regions: §f" + regionCount,
                            "§7Settings sub-template: §f" + (pt == null ? "-" : nullSafe(pt.flagTemplateId())),
                            "§7Price plan: §f" + (pt == null ? "-" : nullSafe(pt.pricePlanId())),
                            "§7Published: " + (published ? "§aYes" : "§cNo"),
                            "§7Status: " + status,
                            "§7Listings: " + listState,
                            selected ? "§aSelected" : "§7Left-click: select",
                            "§7Shift-left: edit",
                            "§7Right-click: delete",
                            "§8Middle-click: apply"
                    )
            ));
        }

        player.openInventory(inv);
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        // Only clicks by players in this screen's holder are handled, and every such click is
        // cancelled so no item can be taken out.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!(e.getInventory().getHolder() instanceof PublishTemplatesHolder)) return;
        e.setCancelled(true);

        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        // Back and Setup Home do the same thing: leave this module and open the hub.
        if (it.getType() == Material.BARRIER) {
            session.setActiveModuleId(null);
            openHub.accept(p);
            return;
        }
        if (it.getType() == Material.NETHER_STAR) {
            session.setActiveModuleId(null);
            openHub.accept(p);
            return;
        }
        // Raw slots 38 and 41 are the page arrows; an arrow in any other slot is the footer Next.
        if (it.getType() == Material.ARROW || it.getType() == Material.SPECTRAL_ARROW) {
            if (e.getRawSlot() == 38) {
                int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class));
                session.scratchPut(KEY_PAGE, Math.max(0, page - 1));
                router.refresh(p);
                return;
            }
            if (e.getRawSlot() == 41) {
                int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class));
                // Not capped here; open lowers the page to the last one on the refresh that
                // follows.
                session.scratchPut(KEY_PAGE, page + 1);
                router.refresh(p);
                return;
            }
            // footer Next
            router.goTo(p, "review_finish");
            return;
        }

        // Items that carry no value, such as border panes and the page indicator, stop here.
        String id = WizardGui.value(it);
        if (id == null || id.isBlank()) return;

        // Shift-left => edit.
        if (e.getClick().isShiftClick() && e.getClick().isLeftClick()) {
            session.setSelectedPublishTemplateId(id);
            session.scratchPut("editingPublishTemplate", id);
            // Unlike the middle-click path, this still builds a draft when the template no longer
            // exists, then copies the stored sub-template ids into the selection only if it does.
            createDraftFromExisting(session, id);
            PublishTemplate pt = publishTemplates.get(id);
            if (pt != null) {
                session.setSelectedRegionTemplateId(pt.regionTemplateId());
                session.setSelectedFlagTemplateId(pt.flagTemplateId());
                session.setSelectedPricePlanId(pt.pricePlanId());
            }
            router.goTo(p, "publish_template_edit");
            return;
        }

        // Right-click => delete (requires typing DELETE)
        if (e.getClick().isRightClick()) {
            // The check runs again inside deletePublishTemplateIfUnused, because the template's
            // state can change while the player is typing.
            if (router.blockPublishedTemplateDeletion(p, "publish", id)) return;
            p.sendMessage(I18n.t("§eType DELETE to confirm deleting publish template: §f" + id));
            input.promptName(
                    p,
                    "Type DELETE to confirm",
                    "",
                    typed -> typed != null && typed.trim().equals("DELETE"),
                    typed -> {
                        // Only after a successful delete are the selection and the draft cleared,
                        // and only when they refer to this id; success or not, the screen reopens.
                        if (deletePublishTemplateIfUnused(p, id)) {
                            if (id.equalsIgnoreCase(session.selectedPublishTemplateId())) {
                                session.setSelectedPublishTemplateId(null);
                            }
                            if (session.publishDraft() != null && id.equalsIgnoreCase(session.publishDraft().id())) {
                                session.setPublishDraft(null);
                            }
                            p.sendMessage(I18n.t("§aDeleted publish listing template: §f" + id));
                        }
                        router.goTo(p, ID);
                    },
                    () -> router.goTo(p, ID)
            );
            return;
        }

        // Middle-click => load the template into a draft and open the edit screen.
        if (e.getClick() == ClickType.MIDDLE) {
            // Unlike shift-left, a missing template here stops with a message instead of opening
            // the editor with a fresh draft.
            PublishTemplate pt = publishTemplates.get(id);
            if (pt == null) {
                p.sendMessage(I18n.t("§cPublish template not found: §f" + id));
                router.refresh(p);
                return;
            }
            session.setSelectedPublishTemplateId(id);
            session.scratchPut("editingPublishTemplate", id);
            session.setPublishDraft(new PublishDraft(pt.id(), pt.worldName(), pt.regionTemplateId(), pt.flagTemplateId(), pt.pricePlanId()));
            session.setSelectedRegionTemplateId(pt.regionTemplateId());
            session.setSelectedFlagTemplateId(pt.flagTemplateId());
            session.setSelectedPricePlanId(pt.pricePlanId());

            // Apply/publish happens from the edit screen.
            router.goTo(p, "publish_template_edit");
            return;
        }

        // Left-click => select, then publish if inactive or unpublish if partial/active.
        if (e.getClick().isLeftClick()) {
            // The selection is set before the lookup, so even a missing template stays selected on
            // the refreshed screen.
            session.setSelectedPublishTemplateId(id);
            PublishTemplate pt = publishTemplates.get(id);
            if (pt == null) {
                p.sendMessage(I18n.t("§cPublish template not found: §f" + id));
                router.refresh(p);
                return;
            }
            session.setSelectedRegionTemplateId(pt.regionTemplateId());
            session.setSelectedFlagTemplateId(pt.flagTemplateId());
            session.setSelectedPricePlanId(pt.pricePlanId());

            // The outcome depends on the state prefix: Unfinished and Broken stop, Inactive
            // publishes, and anything else unpublishes; Missing cannot occur because pt is
            // non-null here.
            String state = computeListingState(pt);

            // Unfinished or broken templates should be fixed in edit.
            if (state.startsWith("§eUnfinished") || state.startsWith("§cBroken")) {
                p.sendMessage(I18n.t("§cPublish template incomplete or broken."));
                router.refresh(p);
                return;
            }

            // If inactive (no listings yet), publish/apply directly.
            if (state.startsWith("§eInactive")) {
                PublishDraft d = new PublishDraft(pt.id(), pt.worldName(), pt.regionTemplateId(), pt.flagTemplateId(), pt.pricePlanId());
                // The session is cleared only after a successful apply, and the screen reopens
                // either way.
                if (applier.apply(p, d)) {
                    session.clear();
                }
                router.goTo(p, ID);
                return;
            }

            // Otherwise it's partial/active -> toggle off (unpublish).
            if (unpublishListings(p, pt)) {
                p.sendMessage(I18n.t("§aUnpublished listings for: §f" + id));
                router.refresh(p);
            }
            return;
        }
    }

    @Override
    public void handleClose(InventoryCloseEvent e, WizardSession session) {
        // no-op
    }

    /**
     * A stored template is always copied into a fresh draft; otherwise an existing draft with the
     * same id is kept, and only a missing or different draft is replaced by one built from the
     * default world and the current selections.
     */
    private void createDraftFromExisting(WizardSession session, String id) {
        PublishTemplate existing = publishTemplates.get(id);
        if (existing != null) {
            session.setPublishDraft(new PublishDraft(existing.id(), existing.worldName(), existing.regionTemplateId(), existing.flagTemplateId(), existing.pricePlanId()));
            return;
        }
        PublishDraft d = session.publishDraft();
        if (d == null || !d.id().equalsIgnoreCase(id)) {
            session.setPublishDraft(new PublishDraft(id, defaultWorldName(), session.selectedRegionTemplateId(), session.selectedFlagTemplateId(), session.selectedPricePlanId()));
        }
    }

    /**
     * Called from the DELETE prompt, so the published-template check runs again because the state
     * may have changed while the player typed; a template that is already gone counts as deleted,
     * and any exception is logged, reported and returns false.
     */
    private boolean deletePublishTemplateIfUnused(Player p, String publishTemplateId) {
        try {
            PublishTemplate pt = publishTemplates.get(publishTemplateId);
            if (pt == null) return true;
            if (router.blockPublishedTemplateDeletion(p, "publish", publishTemplateId)) return false;

            List<String> inUse = inUseRegions(pt);
            if (!inUse.isEmpty()) {
                p.sendMessage(I18n.t("§cCannot delete publish listing template. In use: §f" + String.join(", ", inUse)));
                return false;
            }

            publishTemplates.delete(publishTemplateId);
            return true;
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed delete publish listing template '" + publishTemplateId + "': " + ex.getMessage());
            p.sendMessage(I18n.t("§cDelete failed for publish listing template: §f" + publishTemplateId));
            return false;
        }
    }

    /**
     * Falls back to the name world when no world can be found.
     */
    private String defaultWorldName() {
        World w = defaultWorld();
        return w == null ? "world" : w.getName();
    }

    /**
     * Uses the first world Bukkit reports, and any error while reading the world list yields null.
     */
    private World defaultWorld() {
        try {
            return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    private static String nullSafe(String s) {
        return s == null ? "-" : s;
    }

    /**
     * Matches on the exact prefixes that computeListingState returns, so the two must change
     * together; a selected entry is always green whatever its state.
     */
    private String stateColor(String listState, boolean selected) {
        if (selected) return "§a";
        if (listState == null) return "§7";
        if (listState.startsWith("§aActive")) return "§a";
        if (listState.startsWith("§6Partial")) return "§6";
        if (listState.startsWith("§eInactive")) return "§e";
        if (listState.startsWith("§eUnfinished")) return "§7";
        if (listState.startsWith("§cBroken")) return "§c";
        if (listState.startsWith("§cMissing")) return "§c";
        return "§7";
    }

    /**
     * Counts regions of the template that have a listing in the template's world. Blank region ids
     * are skipped but still count toward the total, so a template with three ids, one of them
     * blank, and two listed regions shows Partial (2/3) and can never reach Active.
     */
    private String computeListingState(PublishTemplate pt) {
        if (pt == null) return "§cMissing";
        if (!notBlank(pt.regionTemplateId()) || !notBlank(pt.flagTemplateId()) || !notBlank(pt.pricePlanId())) return "§eUnfinished";
        RegionSelectionTemplate rt = regionTemplates.get(pt.regionTemplateId());
        if (rt == null || rt.regionIds() == null || rt.regionIds().isEmpty()) return "§cBroken";
        int total = rt.regionIds().size();
        int present = 0;
        for (String regionId : rt.regionIds()) {
            if (regionId == null || regionId.isBlank()) continue;
            if (listings.repo().getByRegion(pt.worldName(), regionId).isPresent()) present++;
        }
        if (present == 0) return "§eInactive (0/" + total + ")";
        if (present == total) return "§aActive (" + present + "/" + total + ")";
        return "§6Partial (" + present + "/" + total + ")";
    }

    /**
     * Counts the raw region ids, blank ones included, and returns 0 when the region template or
     * its list is missing.
     */
    private int countRegions(PublishTemplate pt) {
        if (pt == null || !notBlank(pt.regionTemplateId())) return 0;
        RegionSelectionTemplate rt = regionTemplates.get(pt.regionTemplateId());
        return rt == null || rt.regionIds() == null ? 0 : rt.regionIds().size();
    }

    /**
     * Unlike computeListingState, blank region ids do not count against the result, so a template
     * whose only unlisted id is blank shows Published Yes while its listing state reads Partial.
     */
    private boolean isFullyPublished(PublishTemplate pt) {
        if (pt == null || !notBlank(pt.regionTemplateId())) return false;
        RegionSelectionTemplate rt = regionTemplates.get(pt.regionTemplateId());
        if (rt == null || rt.regionIds() == null || rt.regionIds().isEmpty()) return false;
        for (String regionId : rt.regionIds()) {
            if (regionId == null || regionId.isBlank()) continue;
            if (listings.repo().getByRegion(pt.worldName(), regionId).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the shop ids already reached through every publish template, then creates a
     * template for each other listing; the return value is the number created.
     */
    private int importDirectListingsIntoPublishTemplates() {
        Set<String> templateShopIds = new HashSet<>();
        for (String id : publishTemplates.listIds()) {
            collectPublishTemplateShopIds(publishTemplates.get(id), templateShopIds);
        }

        int imported = 0;
        for (Listing listing : listDirectListings(templateShopIds)) {
            if (syncDirectListingToPublishTemplate(listing)) imported++;
        }
        return imported;
    }

    /**
     * Shop ids are lowercased so that the lookup in listDirectListings ignores case.
     */
    private void collectPublishTemplateShopIds(PublishTemplate pt, Set<String> out) {
        if (pt == null || !notBlank(pt.regionTemplateId())) return;
        RegionSelectionTemplate rt = regionTemplates.get(pt.regionTemplateId());
        if (rt == null || rt.regionIds() == null) return;
        for (String regionId : rt.regionIds()) {
            if (regionId == null || regionId.isBlank()) continue;
            listings.repo().getByRegion(pt.worldName(), regionId)
                    .map(Listing::shopId)
                    .filter(id -> id != null && !id.isBlank())
                    .map(id -> id.toLowerCase(Locale.ROOT))
                    .ifPresent(out::add);
        }
    }

    /**
     * Goes through every listing state, skips listings without a shop id or with one already
     * covered by a template, and keeps only the first listing per lowercased shop id. The result
     * is sorted by shop id without regard to case, which fixes the order in which shop ids that
     * collapse to the same publish id are imported.
     */
    private List<Listing> listDirectListings(Set<String> templateShopIds) {
        List<Listing> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ListingState state : ListingState.values()) {
            for (Listing listing : listings.repo().listByState(state)) {
                if (listing.shopId() == null || listing.shopId().isBlank()) continue;
                String key = listing.shopId().toLowerCase(Locale.ROOT);
                if (templateShopIds.contains(key)) continue;
                if (seen.add(key)) out.add(listing);
            }
        }
        out.sort(Comparator.comparing(Listing::shopId, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    private boolean syncDirectListingToPublishTemplate(Listing listing) {
        // A listing needs a shop id, a region id and a template id to become a publish template.
        if (listing == null || listing.shopId() == null || listing.shopId().isBlank()
                || listing.regionId() == null || listing.regionId().isBlank()
                || listing.templateId() == null || listing.templateId().isBlank()) {
            return false;
        }

        String publishId = setupIdForShop(listing.shopId());
        // A publish id that is already taken is never overwritten, so when two shops map to the
        // same id only the first in sorted order is imported.
        if (publishId.isBlank() || publishTemplates.get(publishId) != null) return false;

        // From shop id My Shop! the publish id is my-shop, so the children become my-shop_regions
        // and my-shop_prices.
        String regionTemplateId = childId(publishId, "_regions");
        String pricePlanId = childId(publishId, "_prices");
        // A listing without a creation time is stamped with the current time.
        Instant createdAt = listing.createdAt() == null ? Instant.now() : listing.createdAt();

        // The new region template holds just this listing's region.
        regionTemplates.upsert(regionTemplateId, List.of(listing.regionId()));

        // The per-region entry keeps the listing's raw values, which may be null, while the
        // plan-level values below replace nulls with 0.0 prices, a rent period of 30 days
        // (2,592,000 seconds) and RENT mode.
        Map<String, PricePlan.PriceEntry> entries = new LinkedHashMap<>();
        entries.put(listing.regionId(), new PricePlan.PriceEntry(
                listing.buyPrice(),
                listing.rentPrice(),
                listing.rentPeriodSec(),
                listing.mode()
        ));
        pricePlans.upsert(new PricePlan(
                pricePlanId,
                regionTemplateId,
                listing.buyPrice() == null ? 0.0D : listing.buyPrice(),
                listing.rentPrice() == null ? 0.0D : listing.rentPrice(),
                listing.rentPeriodSec() == null ? 30L * 24L * 60L * 60L : listing.rentPeriodSec(),
                listing.mode() == null ? ListingMode.RENT : listing.mode(),
                entries,
                createdAt
        ));

        // Written last, so that the region template and price plan it names already exist.
        publishTemplates.upsert(new PublishTemplate(
                publishId,
                listing.world(),
                regionTemplateId,
                listing.templateId(),
                pricePlanId,
                createdAt
        ));
        return true;
    }

    /**
     * Lowercases the trimmed shop id, turns each run of other characters into one hyphen, drops a
     * leading or trailing hyphen and caps the result at 64 characters; a null shop id gives an
     * empty id, which the caller rejects.
     */
    private static String setupIdForShop(String shopId) {
        if (shopId == null) return "";
        String clean = shopId.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "-");
        clean = clean.replaceAll("-{2,}", "-").replaceAll("^-|-$", "");
        return trimId(clean);
    }

    /**
     * Keeps the child id within 64 characters by shortening the base; a 60-character base with
     * _regions (8 characters) is cut to 56 characters plus the suffix, and a blank base gives an
     * empty id.
     */
    private static String childId(String base, String suffix) {
        if (base == null || base.isBlank()) return "";
        if (base.length() + suffix.length() <= 64) return base + suffix;
        return base.substring(0, Math.max(1, 64 - suffix.length())) + suffix;
    }

    /**
     * Cuts values longer than 64 characters down to their first 64.
     */
    private static String trimId(String value) {
        if (value == null) return "";
        return value.length() <= 64 ? value : value.substring(0, 64);
    }

    /**
     * Refuses with a message when any region is in use; otherwise it unpublishes and revokes each
     * region's listing by shop id. It returns true even when no region had a listing, and returns
     * false without a message when the region template cannot be found.
     */
    private boolean unpublishListings(Player p, PublishTemplate pt) {
        if (pt == null || !notBlank(pt.regionTemplateId())) return false;
        RegionSelectionTemplate rt = regionTemplates.get(pt.regionTemplateId());
        if (rt == null || rt.regionIds() == null) return false;

        List<String> inUse = inUseRegions(pt);
        if (!inUse.isEmpty()) {
            p.sendMessage(I18n.t("§cCannot unpublish. In use: §f" + String.join(", ", inUse)));
            return false;
        }

        for (String regionId : rt.regionIds()) {
            if (regionId == null || regionId.isBlank()) continue;
            Listing listing = listings.repo().getByRegion(pt.worldName(), regionId).orElse(null);
            if (listing != null) {
                listings.unpublishListingAndRevoke(listing.shopId());
            }
        }
        return true;
    }

    /**
     * A region counts as in use when its listing is active and has an owner, or when the auction
     * for its shop is active with a highest bidder and a bid above zero. Blank region ids are
     * skipped, and a missing region template gives an empty list.
     */
    private List<String> inUseRegions(PublishTemplate pt) {
        if (pt == null || !notBlank(pt.regionTemplateId())) return List.of();
        RegionSelectionTemplate rt = regionTemplates.get(pt.regionTemplateId());
        if (rt == null || rt.regionIds() == null) return List.of();

        List<String> inUse = new ArrayList<>();
        for (String regionId : rt.regionIds()) {
            if (regionId == null || regionId.isBlank()) continue;
            Listing l = listings.repo().getByRegion(pt.worldName(), regionId).orElse(null);
            boolean activeContract = l != null && l.isActive() && l.owner() != null;
            boolean activeBid = false;
            if (auctions != null && l != null) {
                Auction a = auctions.getAuction(l.shopId()).orElse(null);
                activeBid = a != null && a.state() == AuctionState.ACTIVE
                        && a.highestBidder() != null
                        && a.highestBid() != null
                        && a.highestBid() > 0.0d;
            }
            if (activeContract || activeBid) {
                inUse.add(regionId);
            }
        }
        return inUse;
    }
}
