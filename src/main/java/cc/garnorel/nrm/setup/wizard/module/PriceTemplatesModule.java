/*
 * Lists the stored price plans eight to a page and handles creating, selecting, editing and
 * deleting them. open pages through pricePlans.listIds() and renders one icon per id. The icon's
 * material shows whether the plan is selected, referenced by a publish template, or neither.
 * handleClick reads the plan id back from the clicked icon's display name. Creating or
 * shift-left-clicking a plan writes PriceTemplateEditModule.KEY_EDITING_PLAN_ID and routes to that
 * editor. The page index is kept in session scratch and corrected on each open.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.ListingMode;
import cc.garnorel.nrm.model.PricePlan;
import cc.garnorel.nrm.model.PublishTemplate;
import cc.garnorel.nrm.setup.gui.PriceTemplatesHolder;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;
import cc.garnorel.nrm.store.repo.PricePlanRepository;

import java.time.Instant;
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

public final class PriceTemplatesModule implements WizardModule {

    public static final String ID = "price_templates";

    /**
     * Scratch key for the zero-based page index, kept across refreshes.
     */
    private static final String KEY_PAGE = "priceTemplatesPage";
    /**
     * Equals the number of entries in the slots array used in open.
     */
    private static final int PAGE_SIZE = 8;

    private final PricePlanRepository pricePlans;
    private final PublishTemplateStore publishTemplates;
    private final WizardInputService input;
    private final WizardRouter router;
    /**
     * Called for both the Back and the Setup Home icons.
     */
    private final Consumer<Player> backToHub;

    public PriceTemplatesModule(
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
        Inventory inv = I18n.createInventory(new PriceTemplatesHolder(), 54, "Price Templates");

        WizardLayout.apply(inv, session, router, WizardProgress.Step.PRICES, new WizardLayout.Footer(
                WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Return to setup hub")),
                WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                WizardGui.item(Material.ARROW, "§aNext", List.of("§7Go to Publish Templates"))
        ), null);

        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        inv.setItem(38, black);
        inv.setItem(39, black);
        inv.setItem(41, black);
        inv.setItem(42, black);
        inv.setItem(25, black);
        inv.setItem(34, black);

        inv.setItem(19, WizardGui.item(Material.WRITABLE_BOOK, "§aCreate Price Template", List.of(
                "§7Right-click to create",
                "§7Left-click to view templates"
        )));

        inv.setItem(24, WizardGui.item(Material.COPPER_NUGGET, "§7Scroll Up", List.of()));
        inv.setItem(33, WizardGui.item(Material.GOLD_NUGGET, "§7Scroll Down", List.of()));

        List<String> ids = pricePlans.listIds();
        Set<String> used = usedPricePlans();
        int total = ids.size();
        // A missing or negative stored page is treated as 0.
        int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class));
        // With 17 ids, ceil(17 / 8) = 3 pages. A stored page of 5 is clamped to 2 and written
        // back, giving start 16 and end 17, so one icon is shown. With no ids there is one empty
        // page.
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        if (page > totalPages - 1) {
            page = totalPages - 1;
            session.scratchPut(KEY_PAGE, page);
        }
        int start = page * PAGE_SIZE;
        int end = Math.min(total, start + PAGE_SIZE);

        // Two rows of four slots, filled in list order.
        int[] slots = {20, 21, 22, 23, 29, 30, 31, 32};
        int slotIdx = 0;
        for (int i = start; i < end; i++) {
            String id = ids.get(i);
            PricePlan plan = pricePlans.get(id).orElse(null);
            // An id whose plan cannot be loaded still gets an icon, using fallback values.
            int entries = plan == null || plan.entries() == null ? 0 : plan.entries().size();
            String rt = plan == null || plan.regionTemplateId() == null ? "-" : plan.regionTemplateId();
            String mode = plan == null || plan.defaultMode() == null ? "RENT" : plan.defaultMode().name();

            boolean selected = session.selectedPricePlanId() != null && session.selectedPricePlanId().equalsIgnoreCase(id);
            boolean inUse = used.contains(id);
            // Selection takes priority over in-use. These three materials are exactly the ones
            // handleClick treats as plan icons.
            Material mat = selected ? Material.LIME_DYE : (inUse ? Material.GOLD_BLOCK : Material.GOLD_INGOT);
            String nameColor = selected ? "§a" : (inUse ? "§b" : "§6");
            if (slotIdx >= slots.length) break;
            ItemStack icon = WizardGui.item(mat, nameColor + id, List.of(
                    "§7Region template: §f" + rt,
                    "§7Defaults: §f" + mode,
                    "§7Overrides: §f" + entries,
                    inUse ? "§aIn use by publish template" : "§7Not used in publish templates",
                    selected ? "§aSelected" : "§7Left-click: select",
                    "§7Shift-left: edit",
                    "§7Right-click: delete"
            ));
            if (selected) {
                // Selected icons get an enchant glow with the enchant line hidden; any failure is
                // ignored and the icon is shown without the glow.
                try {
                    ItemMeta meta = icon.getItemMeta();
                    if (meta != null) {
                        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                        icon.setItemMeta(meta);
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
        if (!(e.getInventory().getHolder() instanceof PriceTemplatesHolder)) return;

        e.setCancelled(true);
        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        if (it.getType() == Material.BARRIER) {
            // Both Back and Setup Home clear the active module before handing the player to the
            // hub.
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
        // Scroll up stops at 0, but scroll down adds 1 with no upper limit, relying on open to
        // clamp and save the page.
        if (it.getType() == Material.COPPER_NUGGET || it.getType() == Material.GOLD_NUGGET) {
            int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class));
            if (it.getType() == Material.COPPER_NUGGET) {
                session.scratchPut(KEY_PAGE, Math.max(0, page - 1));
            } else {
                session.scratchPut(KEY_PAGE, page + 1);
            }
            router.refresh(p);
            return;
        }
        if (it.getType() == Material.WRITABLE_BOOK) {
            // A left-click on the create book only shows a hint; only a right-click starts
            // creation.
            if (!e.getClick().isRightClick()) {
                p.sendMessage(I18n.t("§7Right-click to create a price template."));
                return;
            }
            p.closeInventory();
            // The validator accepts trimmed, non-blank ids of at most 64 characters, and the
            // callback trims the input again to get the name.
            input.promptText(p, "Price Template ID", "",
                    id -> id != null && !id.trim().isBlank() && id.trim().length() <= 64,
                    id -> {
                        String name = id.trim();
                        // An id that already exists is refused and the list reopened, so creating
                        // a plan never passes an existing id to upsert.
                        if (pricePlans.get(name).isPresent()) {
                            p.sendMessage(I18n.t("§cPrice template already exists: §f" + name));
                            router.goTo(p, ID);
                            return;
                        }
                        // A new plan has no region template, zero prices, a 30-day period, RENT
                        // mode, empty overrides, and the current time as its creation time. It
                        // then opens straight in the editor.
                        pricePlans.upsert(new PricePlan(
                                name,
                                null,
                                0.0,
                                0.0,
                                30L * 86400L,
                                ListingMode.RENT,
                                new LinkedHashMap<>(),
                                Instant.now()
                        ));
                        p.sendMessage(I18n.t("§aCreated price template: §f" + name));
                        session.scratchPut(PriceTemplateEditModule.KEY_EDITING_PLAN_ID, name);
                        router.goTo(p, PriceTemplateEditModule.ID);
                    }
            );
            return;
        }
        if (it.getType() == Material.GOLD_INGOT || it.getType() == Material.LIME_DYE || it.getType() == Material.GOLD_BLOCK) {
            // The id is recovered by stripping colour codes from the display name, which open
            // builds as a colour code plus the id.
            String id = WizardGui.stripColor(WizardGui.displayName(it));
            if (id == null || id.isBlank()) return;
            // Right-click is checked first, so any right-click, shifted or not, deletes the plan.
            if (e.getClick().isRightClick()) {
                pricePlans.delete(id);
                // The session's selection is cleared, matching case-insensitively, if it pointed
                // at the deleted plan.
                if (session.selectedPricePlanId() != null && session.selectedPricePlanId().equalsIgnoreCase(id)) {
                    session.setSelectedPricePlanId(null);
                }
                p.sendMessage(I18n.t("§aDeleted price template: §f" + id));
                router.refresh(p);
                return;
            }
            if (e.isShiftClick() && e.getClick().isLeftClick()) {
                session.scratchPut(PriceTemplateEditModule.KEY_EDITING_PLAN_ID, id);
                router.goTo(p, PriceTemplateEditModule.ID);
                return;
            }
            // A plain left-click selects the plan and re-renders the page.
            session.setSelectedPricePlanId(id);
            p.sendMessage(I18n.t("§aSelected price plan: §f" + id));
            router.refresh(p);
        }
    }

    /**
     * Collects the price plan ids referenced by publish templates, skipping templates that fail to
     * load and blank ids; open then tests each listed id for an exact match.
     */
    private Set<String> usedPricePlans() {
        Set<String> used = new HashSet<>();
        for (String id : publishTemplates.listIds()) {
            PublishTemplate pt = publishTemplates.get(id);
            if (pt == null) continue;
            if (pt.pricePlanId() != null && !pt.pricePlanId().isBlank()) {
                used.add(pt.pricePlanId());
            }
        }
        return used;
    }
}
