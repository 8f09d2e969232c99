/*
 * Shows a 54-slot editor for the price plan whose id the session scratch holds under
 * KEY_EDITING_PLAN_ID, and applies the player's clicks to it. open reads the plan, may link it to
 * the session's selected region template, and renders its defaults with null fields replaced by
 * display fallbacks. handleClick rereads the plan and picks an action by the clicked icon's
 * material. Each edit builds a new PricePlan that copies every field but one, upserts it, and
 * calls reopenSelf, which routes back here. A missing or unknown plan id sends the player to the
 * template list instead.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.ListingMode;
import cc.garnorel.nrm.model.PricePlan;
import cc.garnorel.nrm.setup.gui.PriceTemplateEditHolder;
import cc.garnorel.nrm.setup.store.RegionTemplateStore;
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
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class PriceTemplateEditModule implements WizardModule {

    /**
     * Router id this module is reached by; reopenSelf and PriceTemplatesModule both route to it.
     */
    public static final String ID = "price_edit";

    /**
     * Scratch key holding the id of the plan being edited; the list module writes it before
     * routing here, and reopenSelf writes it again after every save.
     */
    public static final String KEY_EDITING_PLAN_ID = "editingPricePlanId";

    private final PricePlanRepository pricePlans;
    private final RegionTemplateStore regionTemplates;
    private final WizardInputService input;
    private final WizardRouter router;
    /**
     * Receives the player when the Setup Home star is clicked; it is called directly instead of
     * routing.
     */
    private final Consumer<Player> openHub;

    public PriceTemplateEditModule(
            PricePlanRepository pricePlans,
            RegionTemplateStore regionTemplates,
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
        // A missing or blank id means no plan was chosen, so the player is sent back to the
        // template list rather than shown an empty editor.
        String id = session.scratchGet(KEY_EDITING_PLAN_ID, String.class);
        if (id == null || id.isBlank()) {
            router.goTo(p, PriceTemplatesModule.ID);
            return;
        }

        PricePlan plan = pricePlans.get(id).orElse(null);
        if (plan == null) {
            p.sendMessage(I18n.t("§cPrice template not found."));
            router.goTo(p, PriceTemplatesModule.ID);
            return;
        }
        // Opening a plan also makes it the session's selected price plan.
        session.setSelectedPricePlanId(plan.id());

        // If region template not set yet, auto-set it to the selected one (or keep existing).
        String selectedRt = session.selectedRegionTemplateId();
        // The plan is linked only when it has no region template and the session's selection
        // resolves in the store. The linked copy is saved at once, so simply opening the editor
        // can write to the repository.
        if (plan.regionTemplateId() == null && selectedRt != null && regionTemplates.get(selectedRt) != null) {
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
            // The rest of the screen renders from the saved copy, so the new link shows straight
            // away.
            plan = updated;
        }

        final String regionTemplateId = plan.regionTemplateId() == null ? "-" : plan.regionTemplateId();
        // This syncs the session selection from the plan, the opposite direction to the link
        // above.
        if (plan.regionTemplateId() != null) {
            session.setSelectedRegionTemplateId(plan.regionTemplateId());
        }

        // These fallbacks affect only the display and are never saved: RENT, prices of 0, and a
        // period of 30 × 86400 = 2,592,000 seconds.
        ListingMode mode = plan.defaultMode() == null ? ListingMode.RENT : plan.defaultMode();
        double buy = plan.defaultBuyPrice() == null ? 0.0 : plan.defaultBuyPrice();
        double rent = plan.defaultRentPrice() == null ? 0.0 : plan.defaultRentPrice();
        long period = plan.defaultRentPeriodSec() == null ? 30L * 86400L : plan.defaultRentPeriodSec();

        Inventory inv = I18n.createInventory(new PriceTemplateEditHolder(), 54, "Edit Price Template");

        WizardLayout.apply(inv, session, router, WizardProgress.Step.PRICES, new WizardLayout.Footer(
                WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Back to price templates")),
                WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                null
        ));

        // A single pane stack is placed as filler in six slots.
        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        inv.setItem(34, black);
        inv.setItem(38, black);
        inv.setItem(39, black);
        inv.setItem(41, black);
        inv.setItem(42, black);
        inv.setItem(43, black);

        // The override count is the size of the entries map, or 0 when it is null.
        inv.setItem(19, WizardGui.item(Material.NAME_TAG, "§6Template: §f" + plan.id(), List.of(
                "§7Overrides: §f" + (plan.entries() == null ? 0 : plan.entries().size())
        )));
        // handleClick identifies icons only by Material, so each clickable icon needs its own
        // material, and changing one here means changing its case in the switch.
        inv.setItem(28, WizardGui.item(Material.COMPARATOR, "§eDefault Mode: §f" + mode.name(), List.of(
                "§7Click to cycle",
                "§8RENT → BUY → BOTH"
        )));

        inv.setItem(24, WizardGui.item(Material.COPPER_NUGGET, "§7Scroll Up", List.of()));
        inv.setItem(33, WizardGui.item(Material.GOLD_NUGGET, "§7Scroll Down", List.of()));

        inv.setItem(20, WizardGui.item(Material.EMERALD, "§eDefault Buy: §f" + WizardGui.trimMoney(buy), List.of(
                "§7Click to set (anvil)",
                "§8Used when no override"
        )));
        inv.setItem(21, WizardGui.item(Material.SUNFLOWER, "§eDefault Rent: §f" + WizardGui.trimMoney(rent), List.of(
                "§7Click to set (anvil)",
                "§8Used when no override"
        )));
        // The period is shown in whole days, rounded down with a minimum of 1: 2,592,000 s shows
        // 30d, and 3,600 s shows 1d.
        inv.setItem(22, WizardGui.item(Material.CLOCK, "§eDefault Period: §f" + Math.max(1, (period / 86400L)) + "d", List.of(
                "§7Click to set (anvil days)",
                "§8Used when no override"
        )));
        inv.setItem(23, WizardGui.item(Material.BOOK, "§aEdit Per-Region Overrides", List.of(
                "§7Click to view regions",
                "§7and edit overrides per region"
        )));
        inv.setItem(29, WizardGui.item(Material.LIME_CONCRETE, "§aApply Defaults to All", List.of(
                "§7Clears all overrides",
                "§cThis will overwrite overrides"
        )));

        p.openInventory(inv);
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        // Only a player clicking inside an inventory held by PriceTemplateEditHolder is handled;
        // other clicks are left as they are.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!(e.getInventory().getHolder() instanceof PriceTemplateEditHolder)) return;

        // Cancelling keeps the icon from being taken out; clicks on empty slots stop here.
        e.setCancelled(true);
        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        // The plan is reread from the repository on every click, so actions build on the stored
        // values rather than the ones displayed.
        String id = session.scratchGet(KEY_EDITING_PLAN_ID, String.class);
        if (id == null) {
            router.goTo(p, PriceTemplatesModule.ID);
            return;
        }
        PricePlan plan = pricePlans.get(id).orElse(null);
        if (plan == null) {
            router.goTo(p, PriceTemplatesModule.ID);
            return;
        }

        // BARRIER and NETHER_STAR are the footer icons that open passes to WizardLayout.
        switch (it.getType()) {
            case BARRIER -> router.goTo(p, PriceTemplatesModule.ID);
            case NETHER_STAR -> openHub.accept(p);
            case COMPARATOR -> {
                // A null mode counts as RENT, as on the display, so the first click on a plan
                // without a mode stores BUY.
                ListingMode cur = plan.defaultMode() == null ? ListingMode.RENT : plan.defaultMode();
                ListingMode next = switch (cur) {
                    case RENT -> ListingMode.BUY;
                    case BUY -> ListingMode.BOTH;
                    case BOTH -> ListingMode.RENT;
                };
                PricePlan updated = new PricePlan(
                        plan.id(),
                        plan.regionTemplateId(),
                        plan.defaultBuyPrice(),
                        plan.defaultRentPrice(),
                        plan.defaultRentPeriodSec(),
                        next,
                        plan.entries(),
                        plan.createdAt()
                );
                pricePlans.upsert(updated);
                reopenSelf(p, plan.id());
            }
            case EMERALD -> {
                // The callback runs later with the entered integer. It rebuilds from the plan read
                // at click time, replaces one field, and stores the price as the integer widened
                // to double.
                input.promptInt(p, "Buy Price", "100", v -> {
                    PricePlan updated = new PricePlan(
                            plan.id(),
                            plan.regionTemplateId(),
                            (double) v,
                            plan.defaultRentPrice(),
                            plan.defaultRentPeriodSec(),
                            plan.defaultMode(),
                            plan.entries(),
                            plan.createdAt()
                    );
                    pricePlans.upsert(updated);
                    reopenSelf(p, plan.id());
                });
            }
            case SUNFLOWER -> {
                input.promptInt(p, "Rent Price", "50", v -> {
                    PricePlan updated = new PricePlan(
                            plan.id(),
                            plan.regionTemplateId(),
                            plan.defaultBuyPrice(),
                            (double) v,
                            plan.defaultRentPeriodSec(),
                            plan.defaultMode(),
                            plan.entries(),
                            plan.createdAt()
                    );
                    pricePlans.upsert(updated);
                    reopenSelf(p, plan.id());
                });
            }
            case CLOCK -> {
                // Entered days are raised to at least 1 and cast to long before the multiplication
                // by 86400. For example, 30000 days gives 2,592,000,000 seconds without int
                // overflow, and 0 or a negative value gives 86400.
                input.promptInt(p, "Rent Days", "30", v -> {
                    PricePlan updated = new PricePlan(
                            plan.id(),
                            plan.regionTemplateId(),
                            plan.defaultBuyPrice(),
                            plan.defaultRentPrice(),
                            (long) Math.max(1, v) * 86400L,
                            plan.defaultMode(),
                            plan.entries(),
                            plan.createdAt()
                    );
                    pricePlans.upsert(updated);
                    reopenSelf(p, plan.id());
                });
            }
            case BOOK -> {
                router.goTo(p, "price_entries");
            }
            case LIME_CONCRETE -> {
                // The callback runs only if the trimmed input equals APPLY, ignoring case. It
                // saves the plan with an empty entries map and leaves every default field
                // unchanged.
                input.promptText(p, "Type APPLY to confirm", "APPLY",
                        s -> s != null && s.trim().equalsIgnoreCase("APPLY"),
                        v -> {
                            PricePlan updated = new PricePlan(
                                    plan.id(),
                                    plan.regionTemplateId(),
                                    plan.defaultBuyPrice(),
                                    plan.defaultRentPrice(),
                                    plan.defaultRentPeriodSec(),
                                    plan.defaultMode(),
                                    new LinkedHashMap<>(),
                                    plan.createdAt()
                            );
                            pricePlans.upsert(updated);
                            p.sendMessage(I18n.t("§aCleared all overrides."));
                            reopenSelf(p, plan.id());
                        }
                );
            }
            case COPPER_NUGGET, GOLD_NUGGET -> {
                // scrolling not used in this page
            }
            default -> {
                // ignore
            }
        }
    }

    /**
     * Writes the plan id under KEY_EDITING_PLAN_ID into the session the router holds for the
     * player, then routes to this module, so open finds the id on its first read.
     */
    private void reopenSelf(Player p, String planId) {
        WizardSession s = router.session(p);
        s.scratchPut(KEY_EDITING_PLAN_ID, planId);
        router.goTo(p, ID);
    }
}
