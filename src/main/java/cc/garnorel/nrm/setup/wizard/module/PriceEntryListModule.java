/*
 * Lists each region of the price plan being edited as a paged card showing the price values that
 * apply to it. The plan id comes from the session scratch key editingPricePlanId, and if it is
 * missing or the plan is gone, both open and handleClick send the player to price_sub_templates.
 * Regions come from the plan's region selection template, and each card merges plan defaults with
 * any per-region override. The current page lives in session scratch, and clicking a card stores
 * editingRegionId and routes to region_price_edit.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.ListingMode;
import cc.garnorel.nrm.model.PricePlan;
import cc.garnorel.nrm.model.RegionSelectionTemplate;
import cc.garnorel.nrm.setup.gui.PriceEntryListHolder;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;
import cc.garnorel.nrm.store.repo.PricePlanRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class PriceEntryListModule implements WizardModule {
    public static final String ID = "price_entries";

    /**
     * Scratch key for the page index, which is kept across refreshes so the arrows and reopening
     * keep the player's place.
     */
    private static final String KEY_PAGE = "priceEntriesPage";
    /**
     * These two content slots hold the pager arrows and are left out of entrySlots, so no region
     * card overwrites them.
     */
    private static final int PREV_PAGE_SLOT = 38;
    private static final int NEXT_PAGE_SLOT = 41;

    private final PricePlanRepository pricePlans;
    private final RegionSubTemplateStore regionTemplates;
    private final WizardRouter router;
    private final Consumer<Player> openHub;

    public PriceEntryListModule(
            PricePlanRepository pricePlans,
            RegionSubTemplateStore regionTemplates,
            WizardRouter router,
            Consumer<Player> openHub
    ) {
        this.pricePlans = pricePlans;
        this.regionTemplates = regionTemplates;
        this.router = router;
        this.openHub = openHub;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void open(Player p, WizardSession session) {
        String id = session.scratchGet("editingPricePlanId", String.class);
        if (id == null) {
            router.goTo(p, "price_sub_templates");
            return;
        }
        var planOpt = pricePlans.get(id);
        if (planOpt.isEmpty()) {
            router.goTo(p, "price_sub_templates");
            return;
        }

        PricePlan plan = planOpt.get();

        // A plan with no region template, or a template that is missing or has no region list,
        // leaves this empty, which gives the No regions found card and a single page.
        List<String> regions = new ArrayList<>();
        if (plan.regionTemplateId() != null) {
            RegionSelectionTemplate rt = regionTemplates.get(plan.regionTemplateId());
            if (rt != null && rt.regionIds() != null) {
                regions.addAll(rt.regionIds());
            }
        }
        // Paging slices this list by index, so a fixed case-insensitive order keeps each region on
        // the same page between refreshes.
        regions.sort(String.CASE_INSENSITIVE_ORDER);

        Integer pageRaw = session.scratchGet(KEY_PAGE, Integer.class);
        int page = Math.max(0, pageRaw == null ? 0 : pageRaw);
        int[] entrySlots = entrySlots();
        int pageSize = entrySlots.length;
        int total = regions.size();
        // Example: with a page size of 26 and 30 regions, ceil(30 / 26.0) = 2 pages. With 0
        // regions the max keeps it at 1, so page 0 stays valid.
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) pageSize));
        // Next Page stores page + 1 with no upper bound, so this clamp, written back to the
        // session, pulls an overshoot back to the last page.
        if (page > totalPages - 1) {
            page = totalPages - 1;
            session.scratchPut(KEY_PAGE, page);
        }

        // The holder records the page actually drawn, and handleClick steps the arrows from it.
        Inventory inv = I18n.createInventory(new PriceEntryListHolder(page), 9 * 6, "Price Entries: " + id);
        ItemStack pageIndicator = WizardGui.item(Material.MAP, "§ePage " + (page + 1) + "/" + totalPages, List.of("§7Total: " + total));
        WizardLayout.apply(
                inv,
                session,
                router,
                WizardProgress.Step.PRICES,
                new WizardLayout.Footer(
                        WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Back to price sub-template editor")),
                        WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                        null
                ),
                pageIndicator
        );

        inv.setItem(PREV_PAGE_SLOT, WizardGui.item(Material.ARROW, "§7Prev Page", List.of()));
        inv.setItem(NEXT_PAGE_SLOT, WizardGui.item(Material.SPECTRAL_ARROW, "§7Next Page", List.of()));

        if (regions.isEmpty()) {
            inv.setItem(22, WizardGui.item(Material.BARRIER, "§cNo regions found", List.of("§7Set a Region Sub-Template Source", "§7in the Price Plan Edit screen")));
        }

        // For page 1 in the 30-region example, start is 26 and end is min(30, 52) = 30, so four
        // cards fill the first four entry slots.
        int start = page * pageSize;
        int end = Math.min(regions.size(), start + pageSize);
        int slot = 0;
        for (int i = start; i < end; i++) {
            String regionId = regions.get(i);
            PricePlan.PriceEntry ov = plan.entries() == null ? null : plan.entries().get(regionId);

            // Plan defaults fill any unset value, using RENT mode and prices of 0 when the plan
            // leaves them null.
            ListingMode defMode = plan.defaultMode() == null ? ListingMode.RENT : plan.defaultMode();
            double defBuy = plan.defaultBuyPrice() == null ? 0D : plan.defaultBuyPrice();
            double defRent = plan.defaultRentPrice() == null ? 0D : plan.defaultRentPrice();
            // Default rent period: 30 days in seconds
            long defPeriod = plan.defaultRentPeriodSec() == null ? 2592000L : plan.defaultRentPeriodSec();

            // Each field comes from the override only when that override field is non-null, so an
            // override can replace one value and inherit the rest.
            ListingMode mode = ov != null && ov.mode() != null ? ov.mode() : defMode;
            double buy = ov != null && ov.buyPrice() != null ? ov.buyPrice() : defBuy;
            double rent = ov != null && ov.rentPrice() != null ? ov.rentPrice() : defRent;
            // Days are shown as whole days with a floor of 1: 2592000 s gives 30, while 3600 s
            // gives 0 and is shown as 1.
            long period = ov != null && ov.rentPeriodSec() != null ? ov.rentPeriodSec() : defPeriod;

            String overrideInfo = overridesSummary(ov);
            // The region id is stored as the item's value so that handleClick can read it back
            // with WizardGui.value instead of parsing the display name.
            inv.setItem(entrySlots[slot++], WizardGui.valueItem(Material.PAPER, regionId, "§f" + regionId,
                    List.of(
                            "§7Mode: §f" + mode,
                            "§7Buy: §f" + WizardGui.trimMoney(buy),
                            "§7Rent: §f" + WizardGui.trimMoney(rent),
                            "§7Days: §f" + Math.max(1L, period / 86400L),
                            "§7Overrides: §f" + overrideInfo,
                            "",
                            "§aClick: edit this region"
                    ))
            );
        }

        p.openInventory(inv);
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!(e.getInventory().getHolder() instanceof PriceEntryListHolder h)) return;
        e.setCancelled(true);

        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        // The plan is looked up again on every click, so a plan deleted while the screen was open
        // sends even Back or arrow clicks to price_sub_templates.
        String id = session.scratchGet("editingPricePlanId", String.class);
        if (id == null) {
            router.goTo(p, "price_sub_templates");
            return;
        }
        var planOpt = pricePlans.get(id);
        if (planOpt.isEmpty()) {
            router.goTo(p, "price_sub_templates");
            return;
        }

        if (it.getType() == Material.BARRIER) {
            router.goTo(p, "price_edit");
            return;
        }
        if (it.getType() == Material.NETHER_STAR) {
            openHub.accept(p);
            return;
        }

        // Previous stops at page 0. Both arrows only update the stored page and refresh, leaving
        // open to redraw and clamp.
        if (it.getType() == Material.ARROW) {
            session.scratchPut(KEY_PAGE, Math.max(0, h.page - 1));
            router.refresh(p);
            return;
        }
        if (it.getType() == Material.SPECTRAL_ARROW) {
            session.scratchPut(KEY_PAGE, h.page + 1);
            router.refresh(p);
            return;
        }

        if (it.getType() != Material.PAPER) return;
        String regionId = WizardGui.value(it);
        if (regionId == null || regionId.isBlank()) return;

        session.scratchPut("editingRegionId", regionId);
        router.goTo(p, "region_price_edit");
    }

    private static int[] entrySlots() {
        // The array is sized two short of CONTENT_SLOTS, matching the two pager slots the loop
        // skips.
        int[] out = new int[WizardLayout.CONTENT_SLOTS.length - 2];
        int idx = 0;
        for (int slot : WizardLayout.CONTENT_SLOTS) {
            if (slot == PREV_PAGE_SLOT || slot == NEXT_PAGE_SLOT) continue;
            out[idx++] = slot;
        }
        return out;
    }

    /**
     * Names which override fields are set. For example, an entry with only buyPrice and
     * rentPeriodSec gives "buy, days", while no entry, or one with every field null, gives None.
     */
    private static String overridesSummary(PricePlan.PriceEntry ov) {
        if (ov == null) return "None";
        List<String> parts = new ArrayList<>();
        if (ov.mode() != null) parts.add("mode");
        if (ov.buyPrice() != null) parts.add("buy");
        if (ov.rentPrice() != null) parts.add("rent");
        if (ov.rentPeriodSec() != null) parts.add("days");
        if (parts.isEmpty()) return "None";
        return String.join(", ", parts);
    }
}
