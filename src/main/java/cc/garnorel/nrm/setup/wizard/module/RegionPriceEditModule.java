/*
 * Shows a chest screen for editing one region's price override inside a price plan, and writes
 * changes back through the plan repository. open() and handleClick() both read the plan id and
 * region id from the wizard session's scratch data. They send the player to "price_entries" when
 * either id is missing or the plan no longer exists. Each change builds a new entry from the
 * stored one and passes it through upsert(), which drops values equal to plan defaults. The module
 * then reopens itself so the screen is redrawn from the saved plan; typed values are saved later,
 * in prompt callbacks.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.ListingMode;
import cc.garnorel.nrm.model.PricePlan;
import cc.garnorel.nrm.setup.gui.RegionPriceEditHolder;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;
import cc.garnorel.nrm.store.repo.PricePlanRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Editor für „region_price_edit“. Über Scratch:
 * - editingPricePlanId (String)
 * - editingRegionId (String)
 */
public final class RegionPriceEditModule implements WizardModule {

    /**
     * Module id the router uses to open this screen; handleClick and reopenSelf route back to it
     * after every change.
     */
    public static final String ID = "region_price_edit";
    /**
     * Scratch key holding the region being edited; reopenSelf writes it back before routing here
     * again.
     */
    public static final String KEY_EDITING_REGION_ID = "editingRegionId";

    private final PricePlanRepository pricePlans;
    private final WizardInputService input;
    private final WizardRouter router;
    /**
     * Callback run when the player clicks the Setup Home item; this module only invokes it.
     */
    private final Consumer<Player> openHub;

    public RegionPriceEditModule(PricePlanRepository pricePlans,
                                 WizardInputService input,
                                 WizardRouter router,
                                 Consumer<Player> openHub) {
        this.pricePlans = pricePlans;
        this.input = input;
        this.router = router;
        this.openHub = openHub;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void open(Player p, WizardSession session) {
        // Both ids come from session scratch, so the caller must store them before routing here;
        // blank or missing values fall back to the price entries list.
        String planId = session.scratchGet("editingPricePlanId", String.class);
        String regionId = session.scratchGet(KEY_EDITING_REGION_ID, String.class);
        if (planId == null || planId.isBlank() || regionId == null || regionId.isBlank()) {
            router.goTo(p, "price_entries");
            return;
        }
        PricePlan plan = pricePlans.get(planId).orElse(null);
        if (plan == null) {
            router.goTo(p, "price_entries");
            return;
        }

        // Override for this region, or null when the plan has no entries map or no entry under
        // this exact key.
        PricePlan.PriceEntry ov = plan.entries() == null ? null : plan.entries().get(regionId);
        // Plan defaults get fallbacks for display: RENT mode, price 0, and a period of 30 days,
        // which is 30 × 24 × 3600 = 2,592,000 seconds.
        ListingMode defMode = plan.defaultMode() == null ? ListingMode.RENT : plan.defaultMode();
        double defBuy = plan.defaultBuyPrice() == null ? 0 : plan.defaultBuyPrice();
        double defRent = plan.defaultRentPrice() == null ? 0 : plan.defaultRentPrice();
        long defPeriod = plan.defaultRentPeriodSec() == null ? 30L * 24L * 3600L : plan.defaultRentPeriodSec();

        // Resolve current values: override or default
        ListingMode mode = (ov != null && ov.mode() != null) ? ov.mode() : defMode;
        double buy = (ov != null && ov.buyPrice() != null) ? ov.buyPrice() : defBuy;
        double rent = (ov != null && ov.rentPrice() != null) ? ov.rentPrice() : defRent;
        long period = (ov != null && ov.rentPeriodSec() != null) ? ov.rentPeriodSec() : defPeriod;
        // Shown as "-" when the plan has no sub-template.
        String regionTemplateId = plan.regionTemplateId() == null ? "-" : plan.regionTemplateId();

        // A six-row, 54-slot chest; handleClick checks for the RegionPriceEditHolder to recognise
        // clicks on this screen.
        Inventory inv = I18n.createInventory(new RegionPriceEditHolder(), 54,
                "Edit Region Price");

        // Shared layout for the PRICES step; handleClick matches the footer's BARRIER and
        // NETHER_STAR items by material.
        WizardLayout.apply(inv, session, router, WizardProgress.Step.PRICES, new WizardLayout.Footer(
                WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Back to price entries")),
                WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                null));

        // Slots 19 to 23 show the resolved values; handleClick switches on each item's material,
        // so changing a material here changes which action a click triggers.
        inv.setItem(19, WizardGui.item(Material.NAME_TAG, "§6Region: §f" + regionId,
                List.of("§7Sub-Template: §f" + (regionTemplateId == null ? "-" : regionTemplateId))));
        inv.setItem(20, WizardGui.item(Material.COMPARATOR, "§eMode: §f" + mode,
                List.of("§7Click to cycle", "§8Default: " + defMode)));
        inv.setItem(21, WizardGui.item(Material.EMERALD, "§eBuy Price: §f" + buy,
                List.of("§7Click to set (anvil)", "§8Default: " + WizardGui.trimMoney(defBuy))));
        inv.setItem(22, WizardGui.item(Material.SUNFLOWER, "§eRent Price: §f" + rent,
                List.of("§7Click to set (anvil)", "§8Default: " + WizardGui.trimMoney(defRent))));
        // Period is shown in whole days with a floor of 1: 2,592,000 s shows 30d, and 3,600 s
        // shows 1d because 3600 / 86400 rounds down to 0.
        inv.setItem(23, WizardGui.item(Material.CLOCK, "§eRent Period: §f" + Math.max(1L, period / 86400L) + "d",
                List.of("§7Click to set (anvil days)", "§8Default: " + Math.max(1L, defPeriod / 86400L) + "d")));

        // All four reset items share GRAY_DYE, so handleClick tells them apart by raw slots 29 to
        // 32; moving them requires changing those checks.
        inv.setItem(29, WizardGui.item(Material.GRAY_DYE, "§7Reset Mode to Default", List.of("§7Click to reset")));
        inv.setItem(30, WizardGui.item(Material.GRAY_DYE, "§7Reset Buy to Default", List.of("§7Click to reset")));
        inv.setItem(31, WizardGui.item(Material.GRAY_DYE, "§7Reset Rent to Default", List.of("§7Click to reset")));
        inv.setItem(32, WizardGui.item(Material.GRAY_DYE, "§7Reset Period to Default", List.of("§7Click to reset")));
        // Unlike the gray dyes, this removes the region's entry from the map entirely.
        inv.setItem(33, WizardGui.item(Material.RED_CONCRETE, "§cReset All Overrides", List.of("§7Clears overrides for this region")));

        p.openInventory(inv);
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        // Ignores clicks from non-players and from inventories not built by open(), then cancels
        // the event so items cannot be taken out of the menu.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!(e.getInventory().getHolder() instanceof RegionPriceEditHolder)) return;
        e.setCancelled(true);
        ItemStack it = e.getCurrentItem();
        // Clicks on empty slots do nothing.
        if (it == null || it.getType().isAir()) return;

        String planId = session.scratchGet("editingPricePlanId", String.class);
        String regionId = session.scratchGet(KEY_EDITING_REGION_ID, String.class);
        if (planId == null || regionId == null) {
            router.goTo(p, "price_entries");
            return;
        }
        // The plan is reloaded on every click, so edits build on the stored state rather than on
        // what was displayed.
        PricePlan plan = pricePlans.get(planId).orElse(null);
        if (plan == null) {
            router.goTo(p, "price_entries");
            return;
        }

        switch (it.getType()) {
            case BARRIER -> router.goTo(p, "price_entries");
            case NETHER_STAR -> openHub.accept(p);
            case COMPARATOR -> {
                // The cycle starts from the override mode, else the plan default, else RENT, and
                // goes RENT → BUY → BOTH → RENT; with no override and default BUY, one click
                // stores BOTH.
                ListingMode cur = existing(plan, regionId).mode();
                ListingMode base = cur == null ? (plan.defaultMode() == null ? ListingMode.RENT : plan.defaultMode()) : cur;
                ListingMode next = switch (base) {
                    case RENT -> ListingMode.BUY;
                    case BUY -> ListingMode.BOTH;
                    case BOTH -> ListingMode.RENT;
                };
                // Other override fields are copied unchanged; if the next mode equals the plan
                // default, upsert stores the mode as null.
                upsert(plan, regionId, new PricePlan.PriceEntry(
                        existing(plan, regionId).buyPrice(),
                        existing(plan, regionId).rentPrice(),
                        existing(plan, regionId).rentPeriodSec(),
                        next));
                // Routes straight back to this module to show the new mode; unlike the prompt
                // callbacks, it does not rewrite the scratch ids first.
                router.goTo(p, ID);
            }
            // The prompt yields a whole number that is cast to double for storage; the callback
            // runs after the player answers and builds on the plan loaded at click time.
            case EMERALD -> input.promptInt(p, "Buy Price", "100", v -> {
                PricePlan.PriceEntry current = existing(plan, regionId);
                upsert(plan, regionId, new PricePlan.PriceEntry((double) v,
                        current.rentPrice(), current.rentPeriodSec(), current.mode()));
                reopenSelf(p, planId, regionId);
            });
            case SUNFLOWER -> input.promptInt(p, "Rent Price", "50", v -> {
                PricePlan.PriceEntry current = existing(plan, regionId);
                upsert(plan, regionId, new PricePlan.PriceEntry(
                        current.buyPrice(), (double) v, current.rentPeriodSec(), current.mode()));
                reopenSelf(p, planId, regionId);
            });
            case CLOCK -> input.promptInt(p, "Rent Days", "30", v -> {
                // Days are clamped to at least 1 and converted to seconds: 0 or a negative value
                // becomes 86,400, and 7 becomes 604,800.
                long sec = Math.max(1, v) * 86400L;
                PricePlan.PriceEntry current = existing(plan, regionId);
                upsert(plan, regionId, new PricePlan.PriceEntry(
                        current.buyPrice(), current.rentPrice(), sec, current.mode()));
                reopenSelf(p, planId, regionId);
            });
            // Each reset nulls one field so the display falls back to the plan default; the other
            // fields are kept.
            case GRAY_DYE -> {
                PricePlan.PriceEntry cur = existing(plan, regionId);
                if (e.getRawSlot() == 30) {
                    upsert(plan, regionId, new PricePlan.PriceEntry(null, cur.rentPrice(), cur.rentPeriodSec(), cur.mode()));
                } else if (e.getRawSlot() == 31) {
                    upsert(plan, regionId, new PricePlan.PriceEntry(cur.buyPrice(), null, cur.rentPeriodSec(), cur.mode()));
                } else if (e.getRawSlot() == 32) {
                    upsert(plan, regionId, new PricePlan.PriceEntry(cur.buyPrice(), cur.rentPrice(), null, cur.mode()));
                } else if (e.getRawSlot() == 29) {
                    // Reset mode override => remove mode (null keeps default)
                    upsert(plan, regionId, new PricePlan.PriceEntry(cur.buyPrice(), cur.rentPrice(), cur.rentPeriodSec(), null));
                } else {
                    // A gray dye in any other slot neither saves nor reopens.
                    return;
                }
                reopenSelf(p, planId, regionId);
            }
            case RED_CONCRETE -> {
                // Removes the whole entry rather than storing an all-null one.
                removeOverride(plan, regionId);
                reopenSelf(p, planId, regionId);
            }
            default -> {
            }
        }
    }

    /**
     * Writes both ids into the session the router holds for the player before routing, so open()
     * can find them when called from a prompt callback.
     */
    private void reopenSelf(Player p, String planId, String regionId) {
        // Reopen same module with updated plan
        WizardSession s = router.session(p);
        s.scratchPut("editingPricePlanId", planId);
        s.scratchPut(KEY_EDITING_REGION_ID, regionId);
        router.goTo(p, ID);
    }

    private void upsert(PricePlan plan, String regionId, PricePlan.PriceEntry entry) {
        // Sparse override: store only values that differ from plan defaults.
        // Null => inherit plan default (resolved later in RegionPriceEditModule.open()).
        Double buy = entry.buyPrice();
        Double rent = entry.rentPrice();
        Long period = entry.rentPeriodSec();
        ListingMode mode = entry.mode();

        // A value is dropped only when the plan has a non-null default that matches exactly:
        // default 100 and input 100 stores null, while input 100 with no default stores 100.
        // Double.compare treats 0.0 and -0.0 as different.
        if (buy != null && plan.defaultBuyPrice() != null && Double.compare(buy, plan.defaultBuyPrice()) == 0) {
            buy = null;
        }
        if (rent != null && plan.defaultRentPrice() != null && Double.compare(rent, plan.defaultRentPrice()) == 0) {
            rent = null;
        }
        if (period != null && plan.defaultRentPeriodSec() != null && period.equals(plan.defaultRentPeriodSec())) {
            period = null;
        }
        if (mode != null && plan.defaultMode() != null && mode == plan.defaultMode()) {
            mode = null;
        }

        // An entry whose fields all normalise to null is still stored under the region key, not
        // removed.
        PricePlan.PriceEntry normalized = new PricePlan.PriceEntry(buy, rent, period, mode);

        // Entries are copied into a fresh ordered map, so the loaded plan's map is not touched
        // here; existing key order is kept and the region key is trimmed before insertion.
        Map<String, PricePlan.PriceEntry> newEntries = new LinkedHashMap<>(plan.entries() == null ? Map.of() : plan.entries());
        newEntries.put(regionId.trim(), normalized);
        // Saves a new PricePlan with every other field copied from the loaded plan, so defaults
        // and createdAt are kept.
        pricePlans.upsert(new PricePlan(
                plan.id(),
                plan.regionTemplateId(),
                plan.defaultBuyPrice(),
                plan.defaultRentPrice(),
                plan.defaultRentPeriodSec(),
                plan.defaultMode(),
                newEntries,
                plan.createdAt()));
    }

    /**
     * Lookup uses the trimmed region id; when no entry exists, an all-null entry is returned so
     * callers can read its fields without checking the entry for null.
     */
    private PricePlan.PriceEntry existing(PricePlan plan, String regionId) {
        if (plan.entries() != null) {
            PricePlan.PriceEntry cur = plan.entries().get(regionId.trim());
            if (cur != null) return cur;
        }
        return new PricePlan.PriceEntry(null, null, null, null);
    }

    private void removeOverride(PricePlan plan, String regionId) {
        // Same copy-then-save pattern as upsert, removing the trimmed key instead; removing an
        // absent key still saves the plan unchanged.
        Map<String, PricePlan.PriceEntry> newEntries = new LinkedHashMap<>(plan.entries() == null ? Map.of() : plan.entries());
        newEntries.remove(regionId.trim());
        pricePlans.upsert(new PricePlan(
                plan.id(),
                plan.regionTemplateId(),
                plan.defaultBuyPrice(),
                plan.defaultRentPrice(),
                plan.defaultRentPeriodSec(),
                plan.defaultMode(),
                newEntries,
                plan.createdAt()));
    }
}
