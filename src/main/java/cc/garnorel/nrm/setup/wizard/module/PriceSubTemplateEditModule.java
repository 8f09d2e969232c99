/*
 * Builds and handles a 54-slot inventory screen for editing one price plan, whose id is read from
 * the wizard session's scratch entry under KEY_EDITING_PLAN_ID. open loads the plan, may bind it
 * to the session's selected region template, and renders its defaults as clickable items.
 * handleClick reloads the plan under the same key, writes a rebuilt PricePlan through the
 * repository for each change, and then calls reopenSelf, which routes back to this module so the
 * screen redraws from stored data. Callers must put the plan id in scratch before routing here,
 * because a missing id or plan sends the player back to the list module.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.ListingMode;
import cc.garnorel.nrm.model.PricePlan;
import cc.garnorel.nrm.model.RegionSelectionTemplate;
import cc.garnorel.nrm.setup.gui.PriceSubTemplateEditHolder;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.store.repo.PricePlanRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class PriceSubTemplateEditModule implements WizardModule {
    public static final String ID = "price_edit";

    /**
     * Scratch key shared with PriceSubTemplatesModule, which writes the plan id here before
     * routing to this module; both open and handleClick read it.
     */
    public static final String KEY_EDITING_PLAN_ID = "editingPricePlanId";

    private final PricePlanRepository pricePlans;
    private final RegionSubTemplateStore regionTemplates;
    private final WizardInputService input;
    private final WizardRouter router;
    /**
     * Invoked by the Setup Home (nether star) button to leave the wizard for the hub.
     */
    private final Consumer<Player> openHub;

    public PriceSubTemplateEditModule(
            PricePlanRepository pricePlans,
            RegionSubTemplateStore regionTemplates,
            WizardInputService input,
            WizardRouter router,
            Consumer<Player> openHub
    ) {
        this.pricePlans = pricePlans;
        this.regionTemplates = regionTemplates;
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
        String id = session.scratchGet(KEY_EDITING_PLAN_ID, String.class);
        // A missing or blank id returns the player to the list rather than drawing an editor with
        // no plan.
        if (id == null || id.isBlank()) {
            router.goTo(p, PriceSubTemplatesModule.ID);
            return;
        }

        PricePlan plan = pricePlans.get(id).orElse(null);
        if (plan == null) {
            p.sendMessage(I18n.t("§cPrice sub-template not found."));
            router.goTo(p, PriceSubTemplatesModule.ID);
            return;
        }
        // Opening a plan's editor also makes it the session's selected price plan.
        session.setSelectedPricePlanId(plan.id());
        String selectedRt = session.selectedRegionTemplateId();
        // Rebinds a non-default plan whose region template is unset or no longer stored to the
        // session's selected template, but only if that template still exists; the default plan is
        // never rebound. For example, plan "vip" pointing at a removed "old" while the session
        // selects an existing "spawn" is saved with "spawn".
        if (!PricePlanRepository.isDefault(plan.id())
                && (plan.regionTemplateId() == null || regionTemplates.get(plan.regionTemplateId()) == null)
                && selectedRt != null
                && regionTemplates.get(selectedRt) != null) {
            PricePlan updated = new PricePlan(
                    plan.id(),
                    selectedRt,
                    plan.defaultBuyPrice(),
                    plan.defaultRentPrice(),
                    plan.defaultRentPeriodSec(),
                    plan.defaultMode(),
                    plan.entries(),
                    plan.createdAt()
            );
            pricePlans.upsert(updated);
            // The local variable is switched to the saved copy so the rest of the screen shows the
            // new binding.
            plan = updated;
        }
        String regionTemplateId = plan.regionTemplateId() == null ? "-" : plan.regionTemplateId();
        // For non-default plans with a template, the plan's template overrides the session's
        // region selection, keeping the two in step.
        if (!PricePlanRepository.isDefault(plan.id()) && plan.regionTemplateId() != null) {
            session.setSelectedRegionTemplateId(plan.regionTemplateId());
        }
        // Null defaults are displayed as RENT, 0, 0 and 30 days (2,592,000 seconds); these
        // fallbacks are only shown and never written back.
        String mode = (plan.defaultMode() == null ? ListingMode.RENT : plan.defaultMode()).name();
        double buy = plan.defaultBuyPrice() == null ? 0 : plan.defaultBuyPrice();
        double rent = plan.defaultRentPrice() == null ? 0 : plan.defaultRentPrice();
        long period = plan.defaultRentPeriodSec() == null ? 30L * 24L * 3600L : plan.defaultRentPeriodSec();
        // The holder type is what handleClick checks to ignore clicks in other inventories.
        Inventory inv = I18n.createInventory(new PriceSubTemplateEditHolder(), 54, "Edit Price Sub-Template");
        cc.garnorel.nrm.setup.wizard.util.WizardLayout.apply(
                inv,
                session,
                router,
                cc.garnorel.nrm.setup.wizard.util.WizardProgress.Step.PRICES,
                new cc.garnorel.nrm.setup.wizard.util.WizardLayout.Footer(
                        cc.garnorel.nrm.setup.wizard.util.WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Back to price sub-templates")),
                        cc.garnorel.nrm.setup.wizard.util.WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                        null
                )
        );

        ItemStack black = cc.garnorel.nrm.setup.wizard.util.WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        inv.setItem(34, black);
        inv.setItem(38, black);
        inv.setItem(39, black);
        inv.setItem(41, black);
        inv.setItem(42, black);
        inv.setItem(43, black);

        // Slot 19 reports how many per-region overrides the plan has; a null entries map counts as
        // 0.
        inv.setItem(19, cc.garnorel.nrm.setup.wizard.util.WizardGui.item(
                Material.NAME_TAG,
                "§6Sub-Template: §f" + plan.id(),
                List.of("§7Overrides: §f" + (plan.entries() == null ? 0 : plan.entries().size()))
        ));

        // The lookup yields null when the plan has no template id or the id is no longer stored,
        // and the item then shows 0 regions.
        RegionSelectionTemplate source = plan.regionTemplateId() == null ? null : regionTemplates.get(plan.regionTemplateId());
        inv.setItem(25, cc.garnorel.nrm.setup.wizard.util.WizardGui.item(
                Material.PAPER,
                "§eRegion Source: §f" + regionTemplateId,
                List.of("§7Regions: §f" + (source == null ? 0 : source.regionIds().size()), "§7Click to cycle saved region sub-templates")
        ));

        inv.setItem(28, cc.garnorel.nrm.setup.wizard.util.WizardGui.item(
                Material.COMPARATOR,
                "§eDefault Mode: §f" + mode,
                List.of("§7Click to cycle", "§8RENT → BUY → BOTH")
        ));

        // The scroll nuggets have an empty branch in handleClick, so clicking them does nothing on
        // this screen.
        inv.setItem(24, cc.garnorel.nrm.setup.wizard.util.WizardGui.item(Material.IRON_NUGGET, "§7Scroll Up", List.of()));
        inv.setItem(33, cc.garnorel.nrm.setup.wizard.util.WizardGui.item(Material.GOLD_NUGGET, "§7Scroll Down", List.of()));

        inv.setItem(20, cc.garnorel.nrm.setup.wizard.util.WizardGui.item(
                Material.EMERALD,
                "§eDefault Buy: §f" + cc.garnorel.nrm.setup.wizard.util.WizardGui.trimMoney(buy),
                List.of("§7Click to set (anvil)", "§8Used when no override")
        ));

        inv.setItem(21, cc.garnorel.nrm.setup.wizard.util.WizardGui.item(
                Material.SUNFLOWER,
                "§eDefault Rent: §f" + cc.garnorel.nrm.setup.wizard.util.WizardGui.trimMoney(rent),
                List.of("§7Click to set (anvil)", "§8Used when no override")
        ));

        // The period is shown in whole days, rounded down, with at least 1: 129,600 seconds (1.5
        // days) shows "1d", and any value under one day also shows "1d".
        inv.setItem(22, cc.garnorel.nrm.setup.wizard.util.WizardGui.item(
                Material.CLOCK,
                "§eDefault Period: §f" + Math.max(1, period / 86400L) + "d",
                List.of("§7Click to set (anvil days)", "§8Used when no override")
        ));

        inv.setItem(23, cc.garnorel.nrm.setup.wizard.util.WizardGui.item(
                Material.BOOK,
                "§aEdit Per-Region Overrides",
                List.of("§7Click to view regions", "§7and edit overrides per region")
        ));

        inv.setItem(29, cc.garnorel.nrm.setup.wizard.util.WizardGui.item(
                Material.LIME_CONCRETE,
                "§aApply Defaults to All",
                List.of("§7Clears all overrides", "§cThis will overwrite overrides")
        ));

        p.openInventory(inv);
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        // Only clicks by a player inside this screen's holder are handled, and cancelling the
        // event keeps the buttons from being taken out.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!(e.getInventory().getHolder() instanceof PriceSubTemplateEditHolder)) return;
        e.setCancelled(true);

        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        // The plan is reloaded from the repository on every click, so each edit builds on the
        // stored values rather than on what was rendered.
        String id = session.scratchGet(KEY_EDITING_PLAN_ID, String.class);
        if (id == null) {
            router.goTo(p, PriceSubTemplatesModule.ID);
            return;
        }

        PricePlan plan = pricePlans.get(id).orElse(null);
        if (plan == null) {
            router.goTo(p, PriceSubTemplatesModule.ID);
            return;
        }

        // Buttons are told apart only by material, so each button on this screen must use a
        // distinct material.
        switch (it.getType()) {
            case PAPER -> {
                var sources = regionTemplates.listIds();
                if (sources.isEmpty()) {
                    p.sendMessage(I18n.t("§cSave a Region Sub-Template in Step 1 first."));
                    return;
                }
                // Cycles to the next stored region template id. indexOf gives -1 when the current
                // id is null or not listed, so the cycle starts at index 0. With ids [a, b, c]:
                // from b the next is c, and from c it is (2 + 1) % 3 = 0, which is a.
                String next = sources.get((sources.indexOf(plan.regionTemplateId()) + 1) % sources.size());
                pricePlans.upsert(new PricePlan(
                        plan.id(),
                        next,
                        plan.defaultBuyPrice(),
                        plan.defaultRentPrice(),
                        plan.defaultRentPeriodSec(),
                        plan.defaultMode(),
                        plan.entries(),
                        plan.createdAt()
                ));
                // The session's region selection follows the newly chosen source.
                session.setSelectedRegionTemplateId(next);
                reopenSelf(p, plan.id());
            }
            case COMPARATOR -> {
                // An unset mode is treated as RENT, matching the display, so the first click on an
                // unset plan stores BUY.
                ListingMode cur = plan.defaultMode() == null ? ListingMode.RENT : plan.defaultMode();
                ListingMode next = switch (cur) {
                    case RENT -> ListingMode.BUY;
                    case BUY -> ListingMode.BOTH;
                    case BOTH -> ListingMode.RENT;
                };
                pricePlans.upsert(new PricePlan(
                        plan.id(),
                        plan.regionTemplateId(),
                        plan.defaultBuyPrice(),
                        plan.defaultRentPrice(),
                        plan.defaultRentPeriodSec(),
                        next,
                        plan.entries(),
                        plan.createdAt()
                ));
                reopenSelf(p, plan.id());
            }
            // The prompt yields an int that is widened to double, so defaults set here are whole
            // amounts. The callback rebuilds from the plan captured at click time, so it writes
            // back that snapshot's other fields.
            case EMERALD -> input.promptInt(p, "Buy Price", "100", v -> {
                pricePlans.upsert(new PricePlan(
                        plan.id(),
                        plan.regionTemplateId(),
                        (double) v,
                        plan.defaultRentPrice(),
                        plan.defaultRentPeriodSec(),
                        plan.defaultMode(),
                        plan.entries(),
                        plan.createdAt()
                ));
                reopenSelf(p, plan.id());
            });
            case SUNFLOWER -> input.promptInt(p, "Rent Price", "50", v -> {
                pricePlans.upsert(new PricePlan(
                        plan.id(),
                        plan.regionTemplateId(),
                        plan.defaultBuyPrice(),
                        (double) v,
                        plan.defaultRentPeriodSec(),
                        plan.defaultMode(),
                        plan.entries(),
                        plan.createdAt()
                ));
                reopenSelf(p, plan.id());
            });
            // Days are converted to seconds with a floor of one day: entering 0 or a negative
            // number stores 86,400, and entering 30 stores 2,592,000.
            case CLOCK -> input.promptInt(p, "Rent Days", "30", v -> {
                pricePlans.upsert(new PricePlan(
                        plan.id(),
                        plan.regionTemplateId(),
                        plan.defaultBuyPrice(),
                        plan.defaultRentPrice(),
                        Math.max(1, v) * 86400L,
                        plan.defaultMode(),
                        plan.entries(),
                        plan.createdAt()
                ));
                reopenSelf(p, plan.id());
            });
            // Routes to the per-region overrides module by its literal id, and the plan id stays
            // in scratch under KEY_EDITING_PLAN_ID.
            case BOOK -> router.goTo(p, "price_entries");
            // Clearing overrides needs the text APPLY, trimmed and in any case. Only the entries
            // are replaced with an empty map, and every default is kept.
            case LIME_CONCRETE -> input.promptText(
                    p,
                    "Type APPLY to confirm",
                    "APPLY",
                    s -> s != null && s.trim().equalsIgnoreCase("APPLY"),
                    v -> {
                        pricePlans.upsert(new PricePlan(
                                plan.id(),
                                plan.regionTemplateId(),
                                plan.defaultBuyPrice(),
                                plan.defaultRentPrice(),
                                plan.defaultRentPeriodSec(),
                                plan.defaultMode(),
                                new LinkedHashMap<>(),
                                plan.createdAt()
                        ));
                        p.sendMessage(I18n.t("§aCleared all overrides."));
                        reopenSelf(p, plan.id());
                    }
            );
            case BARRIER -> router.goTo(p, PriceSubTemplatesModule.ID);
            case NETHER_STAR -> openHub.accept(p);
            case IRON_NUGGET, GOLD_NUGGET -> {
            }
            default -> {
            }
        }
    }

    /**
     * Writes the plan id again into the router's session for the player before routing to this
     * module, so open finds this plan and re-reads it from the repository.
     */
    private void reopenSelf(Player p, String planId) {
        WizardSession s = router.session(p);
        s.scratchPut(KEY_EDITING_PLAN_ID, planId);
        router.goTo(p, ID);
    }
}
