/*
 * Lists price plans as a paged grid of icons in a 54-slot screen and handles clicks to page,
 * create, select, edit or delete them. open ensures the default plan exists, puts "prices_default"
 * first, and shows up to eight plans per page. Icons are marked when a plan is the session's
 * selection or is referenced by any publish template. handleClick reads the plan id stored in a
 * clicked icon and hands over to PriceSubTemplateEditModule by writing its KEY_EDITING_PLAN_ID
 * scratch entry before routing there. The current page is kept in session scratch under KEY_PAGE,
 * and open clamps it each time.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.ListingMode;
import cc.garnorel.nrm.model.PricePlan;
import cc.garnorel.nrm.model.PublishTemplate;
import cc.garnorel.nrm.setup.gui.PriceSubTemplatesHolder;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.store.repo.PricePlanRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class PriceSubTemplatesModule implements WizardModule {
    public static final String ID = "price_sub_templates";

    /**
     * Page index stored in session scratch so it survives refreshes; scrolling down can push it
     * past the last page until the next open clamps it.
     */
    private static final String KEY_PAGE = "priceSubTemplatesPage";
    /**
     * Matches the eight content slots that open fills.
     */
    private static final int PAGE_SIZE = 8;

    private final PricePlanRepository pricePlans;
    private final PublishTemplateStore publishTemplates;
    private final WizardInputService input;
    private final WizardRouter router;
    private final Consumer<Player> backToHub;

    public PriceSubTemplatesModule(
            PricePlanRepository pricePlans,
            PublishTemplateStore publishTemplates,
            WizardInputService input,
            WizardRouter router,
            Consumer<Player> backToHub
    ) {
        this.pricePlans = pricePlans;
        this.publishTemplates = publishTemplates;
        this.input = input;
        this.router = router;
        this.backToHub = backToHub;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void open(Player p, WizardSession session) {
        // Runs before the list is built so the default entry has a stored plan to read and the
        // session has a selection to highlight.
        pricePlans.ensureDefault();
        session.selectDefaultPricePlanIfMissing();

        Inventory inv = I18n.createInventory(new PriceSubTemplatesHolder(), 54, "Price Sub-Templates");
        // The Back and Setup Home footer buttons both lead to the hub in handleClick, and Next
        // leads to the publish templates module.
        cc.garnorel.nrm.setup.wizard.util.WizardLayout.apply(
                inv,
                session,
                router,
                cc.garnorel.nrm.setup.wizard.util.WizardProgress.Step.PRICES,
                new cc.garnorel.nrm.setup.wizard.util.WizardLayout.Footer(
                        cc.garnorel.nrm.setup.wizard.util.WizardGui.item(
                                Material.BARRIER,
                                "§cBack",
                                List.of("§7Return to setup hub")
                        ),
                        cc.garnorel.nrm.setup.wizard.util.WizardGui.item(
                                Material.NETHER_STAR,
                                "§bSetup Home",
                                List.of("§7Return to setup hub")
                        ),
                        cc.garnorel.nrm.setup.wizard.util.WizardGui.item(
                                Material.ARROW,
                                "§aNext",
                                List.of("§7Go to Publish Listing Templates")
                        )
                ),
                null
        );

        ItemStack black = cc.garnorel.nrm.setup.wizard.util.WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        inv.setItem(38, black);
        inv.setItem(39, black);
        inv.setItem(41, black);
        inv.setItem(42, black);
        inv.setItem(25, black);
        inv.setItem(34, black);

        // handleClick acts on this button only for a right-click; any other click only sends a
        // hint message.
        inv.setItem(19, cc.garnorel.nrm.setup.wizard.util.WizardGui.item(
                Material.WRITABLE_BOOK,
                "§aCreate Price Sub-Template",
                List.of("§7Right-click to create", "§7Left-click to view sub-templates")
        ));

        inv.setItem(24, cc.garnorel.nrm.setup.wizard.util.WizardGui.item(Material.IRON_NUGGET, "§7Scroll Up", List.of()));
        inv.setItem(33, cc.garnorel.nrm.setup.wizard.util.WizardGui.item(Material.GOLD_NUGGET, "§7Scroll Down", List.of()));

        // Copies the ids, removes every id the repository treats as default, then inserts
        // "prices_default" at index 0 so the default appears exactly once and first.
        List<String> ids = new ArrayList<>(pricePlans.listIds());
        ids.removeIf(PricePlanRepository::isDefault);
        ids.add(0, "prices_default");
        Set<String> used = usedPricePlans();

        int total = ids.size();
        // A missing or negative stored page counts as 0. Because the default is always inserted,
        // total is at least 1. For example, 17 ids give ceil(17 / 8) = 3 pages, so a stored page
        // of 5 becomes 2 and is saved, and that page shows only id index 16.
        int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class));
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        if (page > totalPages - 1) {
            page = totalPages - 1;
            session.scratchPut(KEY_PAGE, page);
        }
        int start = page * PAGE_SIZE;
        int end = Math.min(total, start + PAGE_SIZE);

        // Two rows of four content slots, filled in order.
        int[] slots = new int[]{20, 21, 22, 23, 29, 30, 31, 32};
        int slotIdx = 0;

        for (int i = start; i < end; i++) {
            String id = ids.get(i);
            PricePlan plan = pricePlans.get(id).orElse(null);
            // An id that is listed but no longer loads still gets an icon, shown with fallback
            // values.
            int entries = plan == null || plan.entries() == null ? 0 : plan.entries().size();
            String rt = plan == null || plan.regionTemplateId() == null ? "-" : plan.regionTemplateId();
            String mode = plan == null || plan.defaultMode() == null ? "RENT" : plan.defaultMode().name();

            // Selection matches the id in any case, while use by a publish template needs an exact
            // match in the set.
            boolean selected = session.selectedPricePlanId() != null && session.selectedPricePlanId().equalsIgnoreCase(id);
            boolean inUse = used.contains(id);
            // Selected takes priority over in use, which takes priority over plain. handleClick
            // also uses these three materials to recognise plan icons.
            Material mat = selected ? Material.LIME_DYE : (inUse ? Material.GOLD_BLOCK : Material.GOLD_INGOT);
            String nameColor = selected ? "§a" : (inUse ? "§b" : "§6");

            if (slotIdx >= slots.length) break;
            // valueItem stores the plan id in the icon, and handleClick reads it back with
            // WizardGui.value.
            ItemStack icon = cc.garnorel.nrm.setup.wizard.util.WizardGui.valueItem(mat, id, nameColor + id, List.of(
                    "§7Region sub-template: §f" + rt,
                    "§7Defaults: §f" + mode,
                    "§7Overrides: §f" + entries,
                    inUse ? "§aIn use by publish listing template" : "§7Not used in publish listing templates",
                    selected ? "§aSelected" : "§7Left-click: select",
                    "§7Shift-left: edit",
                    PricePlanRepository.isDefault(id) ? "§7Default template: cannot be deleted" : "§7Right-click: delete"
            ));
            if (selected) {
                // Hidden enchantment glint marks the selected plan; best effort.
                try {
                    ItemMeta im = icon.getItemMeta();
                    if (im != null) {
                        im.addEnchant(Enchantment.UNBREAKING, 1, true);
                        im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                        icon.setItemMeta(im);
                    }
                } catch (Exception ignored) {
                }
            }
            inv.setItem(slots[slotIdx++], icon);
        }

        p.openInventory(inv);
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!(e.getInventory().getHolder() instanceof PriceSubTemplatesHolder)) return;
        e.setCancelled(true);

        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        // Back and Setup Home do the same thing: they clear the active module, then hand the
        // player to the hub callback.
        if (it.getType() == Material.BARRIER) {
            session.setActiveModuleId(null);
            backToHub.accept(p);
            return;
        }
        if (it.getType() == Material.NETHER_STAR) {
            session.setActiveModuleId(null);
            backToHub.accept(p);
            return;
        }
        if (it.getType() == Material.ARROW) {
            router.goTo(p, "publish_templates");
            return;
        }
        // Scroll Up lowers the page with a floor of 0, and Scroll Down raises it with no upper
        // bound. On page 2 of 3, Scroll Down stores 3, which open then clamps and saves as 2.
        if (it.getType() == Material.IRON_NUGGET || it.getType() == Material.GOLD_NUGGET) {
            int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class));
            if (it.getType() == Material.IRON_NUGGET) {
                session.scratchPut(KEY_PAGE, Math.max(0, page - 1));
            } else {
                session.scratchPut(KEY_PAGE, page + 1);
            }
            router.refresh(p);
            return;
        }

        if (it.getType() == Material.WRITABLE_BOOK) {
            if (!e.getClick().isRightClick()) {
                p.sendMessage(I18n.t("§7Right-click to create a price sub-template."));
                return;
            }
            // The name must be non-blank after trimming and at most 64 characters; cancelling
            // returns to this list.
            input.promptName(p, "Price Sub-Template ID", "", id -> id != null && !id.trim().isBlank() && id.trim().length() <= 64, id -> {
                String name = id.trim();
                // The default plan's name is refused so the default cannot be replaced through
                // creation.
                if (PricePlanRepository.isDefault(name)) {
                    p.sendMessage(I18n.t("§cThat name is reserved for the default price template."));
                    router.goTo(p, ID);
                    return;
                }
                // An existing name is rejected so its plan is not replaced with fresh defaults, so
                // only names that did not exist before are tracked as created.
                if (pricePlans.get(name).isPresent()) {
                    p.sendMessage(I18n.t("§cA price sub-template with that name already exists."));
                    router.goTo(p, ID);
                    return;
                }
                // A new plan starts with zero prices, a 30-day period, RENT mode and no overrides,
                // bound to the session's selected region template, which may be null.
                pricePlans.upsert(new PricePlan(
                        name,
                        session.selectedRegionTemplateId(),
                        0.0,
                        0.0,
                        30L * 24L * 3600L,
                        ListingMode.RENT,
                        new LinkedHashMap<>(),
                        Instant.now()
                ));
                p.sendMessage(I18n.t("§aCreated price sub-template: §f" + name));
                // The name is recorded as created in the session, and the editor opens directly on
                // the new plan.
                session.trackCreated("price", name);
                session.scratchPut(PriceSubTemplateEditModule.KEY_EDITING_PLAN_ID, name);
                router.goTo(p, PriceSubTemplateEditModule.ID);
            }, () -> router.goTo(p, ID));
            return;
        }

        // These three materials cover plan icons in every state: plain, in use and selected.
        if (it.getType() == Material.GOLD_INGOT || it.getType() == Material.LIME_DYE || it.getType() == Material.GOLD_BLOCK) {
            String id = cc.garnorel.nrm.setup.wizard.util.WizardGui.value(it);
            if (id == null || id.isBlank()) return;

            // Right-click deletes, except for the default plan or when the router reports that
            // deletion is blocked; a deleted plan that was selected is also unselected.
            if (e.getClick().isRightClick()) {
                if (PricePlanRepository.isDefault(id)) {
                    p.sendMessage(I18n.t("§cYou cannot delete the default price template."));
                    return;
                }
                if (router.blockPublishedTemplateDeletion(p, "price", id)) {
                    return;
                }
                pricePlans.delete(id);
                if (session.selectedPricePlanId() != null && session.selectedPricePlanId().equalsIgnoreCase(id)) {
                    session.setSelectedPricePlanId(null);
                }
                p.sendMessage(I18n.t("§aDeleted price sub-template: §f" + id));
                router.refresh(p);
                return;
            }

            // Shift-left-click opens the editor on this plan, and any other left-click falls
            // through to selection.
            if (e.isShiftClick() && e.getClick().isLeftClick()) {
                session.scratchPut(PriceSubTemplateEditModule.KEY_EDITING_PLAN_ID, id);
                router.goTo(p, PriceSubTemplateEditModule.ID);
                return;
            }

            session.setSelectedPricePlanId(id);
            p.sendMessage(cc.garnorel.nrm.i18n.I18n.t("§aSelected price plan: §f" + id));
            router.refresh(p);
        }
    }

    /**
     * Collects the plan ids referenced by publish templates, skipping null templates and null or
     * blank plan ids; ids are kept exactly as stored, so the later contains check is
     * case-sensitive.
     */
    private Set<String> usedPricePlans() {
        Set<String> used = new HashSet<>();
        for (String id : publishTemplates.listIds()) {
            PublishTemplate pt = publishTemplates.get(id);
            if (pt != null && pt.pricePlanId() != null && !pt.pricePlanId().isBlank()) {
                used.add(pt.pricePlanId());
            }
        }
        return used;
    }
}
