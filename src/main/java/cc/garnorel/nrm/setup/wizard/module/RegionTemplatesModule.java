/*
 * Runs the region-templates step of the setup wizard: a paged list of stored region templates,
 * plus a second screen for editing the regions of one template. In the list, a plain click selects
 * a template and right-click stages a delete, routing to RegionTemplateConfirmModule. Shift-click
 * opens the edit screen, which keeps its template id, page and working set of included regions in
 * session scratch. That working set is written back to the store only when Back is clicked, and
 * all three keys are removed on Back or Home. Both screens share handleClick, which tells them
 * apart by the inventory holder.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.PublishTemplate;
import cc.garnorel.nrm.model.RegionSelectionTemplate;
import cc.garnorel.nrm.setup.gui.RegionTemplateEditRegionsHolder;
import cc.garnorel.nrm.setup.gui.RegionTemplatesHolder;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.setup.store.RegionTemplateStore;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.state.RegionTemplateConfirm;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class RegionTemplatesModule implements WizardModule {
    public static final String ID = "region_templates";

    /**
     * The list page is kept under KEY_PAGE. The three edit keys describe the open edit screen and
     * are removed when it is left through Back or Home.
     */
    private static final String KEY_PAGE = "regionTemplatesPage";
    private static final String KEY_EDIT_ID = "regionTemplateEditId";
    private static final String KEY_EDIT_PAGE = "regionTemplateEditPage";
    private static final String KEY_EDIT_SELECTED = "regionTemplateEditSelected";

    /**
     * This must stay equal to the length of the eight-slot arrays in open and renderEditMenu. With
     * a larger value, open drops icons and the edit screen skips regions; with a smaller one, the
     * edit screen shows regions from the next page.
     */
    private static final int PAGE_SIZE = 8;

    private final RegionTemplateStore regionTemplates;
    private final PublishTemplateStore publishTemplates;
    private final WizardRouter router;

    /**
     * A one-method callback so this module can send a player to the hub without building it.
     */
    @FunctionalInterface
    public interface RunnableHub {
        void open(Player player);
    }

    private final RunnableHub backToHub;

    public RegionTemplatesModule(
            RegionTemplateStore regionTemplates,
            PublishTemplateStore publishTemplates,
            WizardRouter router,
            RunnableHub backToHub
    ) {
        this.regionTemplates = regionTemplates;
        this.publishTemplates = publishTemplates;
        this.router = router;
        this.backToHub = backToHub;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void open(Player player, WizardSession session) {
        Inventory inv = I18n.createInventory(new RegionTemplatesHolder(), WizardLayout.SIZE, "Region Templates");

        // handleClick tells the footer items apart by material: BARRIER and NETHER_STAR both open
        // the hub, and ARROW goes to the next step.
        WizardLayout.apply(
                inv,
                session,
                router,
                WizardProgress.Step.REGIONS,
                new WizardLayout.Footer(
                        WizardGui.item(Material.BARRIER, "§cBack", java.util.List.of("§7Return to setup hub")),
                        WizardGui.item(Material.NETHER_STAR, "§bSetup Home", java.util.List.of("§7Return to setup hub")),
                        WizardGui.item(Material.ARROW, "§aNext", java.util.List.of("§7Go to Template Settings"))
                ),
                null
        );

        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", java.util.List.of());
        inv.setItem(19, black);
        inv.setItem(25, black);
        inv.setItem(28, black);
        inv.setItem(34, black);
        inv.setItem(38, black);
        inv.setItem(39, black);

        inv.setItem(41, black);
        inv.setItem(42, black);
        // The scroll buttons are recognised by their nugget material, not by their slot.
        inv.setItem(24, WizardGui.item(Material.COPPER_NUGGET, "§7Scroll Up", java.util.List.of()));
        inv.setItem(33, WizardGui.item(Material.GOLD_NUGGET, "§7Scroll Down", java.util.List.of()));

        List<String> ids = regionTemplates.listIds();
        int total = ids.size();
        // A missing page counts as 0 and a negative one is raised to 0. totalPages is at least 1,
        // so an empty store still has page 0. For example, 17 ids make ceil(17/8) = 3 pages, and a
        // stored page 5 becomes 2. The clamped value is written back, which is what bounds the
        // unchecked increment on Scroll Down.
        Integer pageRaw = session.scratchGet(KEY_PAGE, Integer.class);
        int page = Math.max(0, pageRaw == null ? 0 : pageRaw);
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        if (page > totalPages - 1) {
            page = totalPages - 1;
            session.scratchPut(KEY_PAGE, page);
        }

        // On page 2 of 17 ids, start is 16 and end is 17, so only slot 20 gets an icon.
        int start = page * PAGE_SIZE;
        int end = Math.min(total, start + PAGE_SIZE);

        int[] slots = {20, 21, 22, 23, 29, 30, 31, 32};
        int slotIdx = 0;
        for (int i = start; i < end; i++) {
            String id = ids.get(i);
            RegionSelectionTemplate t = regionTemplates.get(id);
            int count = t == null ? 0 : t.regionIds().size();

            // The case-insensitive match is the same one the confirm module uses when it clears a
            // deleted selection.
            boolean selected = session.selectedRegionTemplateId() != null
                    && session.selectedRegionTemplateId().equalsIgnoreCase(id);

            Material mat = Material.PAPER;
            String nameColor = selected ? "§a" : "§e";
            // handleClick gets the template id back by stripping colour from this display name, so
            // the name must stay a colour code followed by the id alone.
            ItemStack icon = WizardGui.item(
                    mat,
                    nameColor + id,
                    java.util.List.of(
                            "§7Template: §f" + id,
                            "§7Regions: §f" + count,
                            selected ? "§aSelected" : "§7Click to select"
                    )
            );

            // A hidden enchantment adds a glint to the selected entry. Any exception while editing
            // the meta is swallowed, and the icon is then shown without the glint.
            if (selected) {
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

            // This guard keeps the loop from running past the eight slots.
            if (slotIdx < slots.length) {
                inv.setItem(slots[slotIdx++], icon);
            }
        }

        player.openInventory(inv);
    }

    /**
     * A new inventory is built on every scroll and toggle, so each change reopens the screen.
     */
    private void openEditMenu(Player player, WizardSession session, String templateId, int page) {
        Inventory inv = I18n.createInventory(new RegionTemplateEditRegionsHolder(), WizardLayout.SIZE, "Edit Regions");
        renderEditMenu(inv, session, templateId, page);
        player.openInventory(inv);
    }

    /**
     * Returns the set already stored under KEY_EDIT_SELECTED when one exists. Otherwise it seeds a
     * LinkedHashSet with the template's current regions and stores that. A shift-click in the list
     * removes the key first, so each edit session starts from the stored template. The cast
     * assumes the stored set holds strings.
     */
    @SuppressWarnings("unchecked")
    private Set<String> editSelected(WizardSession session, String templateId) {
        Object raw = session.scratchGet(KEY_EDIT_SELECTED, Object.class);
        if (raw instanceof Set<?> set) {
            return (Set<String>) set;
        }
        RegionSelectionTemplate t = regionTemplates.get(templateId);
        Set<String> created = new LinkedHashSet<>();
        if (t != null) {
            created.addAll(t.regionIds());
        }
        session.scratchPut(KEY_EDIT_SELECTED, created);
        return created;
    }

    /**
     * The rows come from the stored template, not from the working set. A removed region therefore
     * stays visible in red and can be toggled back, but a region outside the template cannot be
     * added here.
     */
    private void renderEditMenu(Inventory inv, WizardSession session, String templateId, int page) {
        // The footer's ARROW has a blank name, and handleEditClick has no ARROW case, so clicking
        // it does nothing.
        WizardLayout.apply(
                inv,
                session,
                router,
                WizardProgress.Step.REGIONS,
                new WizardLayout.Footer(
                        WizardGui.item(Material.BARRIER, "§cBack", java.util.List.of("§7Save and return")),
                        WizardGui.item(Material.NETHER_STAR, "§bSetup Home", java.util.List.of("§7Return to setup hub")),
                        WizardGui.item(Material.ARROW, "§7", java.util.List.of())
                ),
                null
        );

        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", java.util.List.of());
        inv.setItem(38, black);
        inv.setItem(39, black);

        inv.setItem(41, black);
        inv.setItem(42, black);
        inv.setItem(43, black);
        inv.setItem(25, black);
        inv.setItem(28, black);
        inv.setItem(34, black);

        RegionSelectionTemplate t = regionTemplates.get(templateId);
        List<String> all = t == null ? List.of() : new ArrayList<>(t.regionIds());
        Set<String> selected = editSelected(session, templateId);

        int total = all.size();
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        // The page is clamped at both ends: with 10 regions there are 2 pages, so a requested page
        // 4 becomes 1. Storing curPage lets later scrolls start from the clamped value.
        int curPage = Math.max(0, Math.min(page, totalPages - 1));

        session.scratchPut(KEY_EDIT_ID, templateId);
        session.scratchPut(KEY_EDIT_PAGE, curPage);

        // The count compares the working set with the template's size, for example 3/5 after two
        // regions are removed.
        inv.setItem(19, WizardGui.item(
                Material.PAPER,
                "§eTemplate: §f" + templateId,
                java.util.List.of(
                        "§7Regions: §f" + selected.size() + "§7/§f" + total,
                        "§7Shift-click from template menu to edit"
                )
        ));

        inv.setItem(24, WizardGui.item(Material.COPPER_NUGGET, "§7Scroll Up", java.util.List.of()));
        inv.setItem(33, WizardGui.item(Material.GOLD_NUGGET, "§7Scroll Down", java.util.List.of()));

        int[] slots = {20, 21, 22, 23, 29, 30, 31, 32};
        int start = curPage * PAGE_SIZE;
        for (int i = 0; i < slots.length; i++) {
            int idx = start + i;
            int slot = slots[i];
            // Positions past the last region on the final page get panes.
            if (idx >= all.size()) {
                inv.setItem(slot, WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", java.util.List.of()));
                continue;
            }

            String regionId = all.get(idx);
            boolean isSelected = selected.contains(regionId);

            // Lime or red dye marks a region's state. handleEditClick toggles only these two
            // materials and reads the region id from the colour-stripped display name.
            Material mat = isSelected ? Material.LIME_DYE : Material.RED_DYE;
            String state = isSelected ? "§aIncluded" : "§7Removed";
            inv.setItem(slot, WizardGui.item(
                    mat,
                    "§b" + regionId,
                    java.util.List.of(
                            "§7Region: §f" + regionId,
                            state,
                            "§7Click to toggle"
                    )
            ));
        }

    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        // Clicks on the edit screen are routed by its holder type before any item is read.
        if (e.getInventory().getHolder() instanceof RegionTemplateEditRegionsHolder) {
            handleEditClick(e, session, p);
            return;
        }

        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        switch (it.getType()) {
            case BARRIER -> backToHub.open(p);
            case NETHER_STAR -> backToHub.open(p);
            // The next step is reached by its literal id, "flag_templates".
            case ARROW -> router.goTo(p, "flag_templates");
            case COPPER_NUGGET -> {
                Integer pageRaw = session.scratchGet(KEY_PAGE, Integer.class);
                int page = Math.max(0, pageRaw == null ? 0 : pageRaw);
                // Scroll Up stops at 0. Scroll Down increments without limit and relies on open to
                // clamp the page.
                session.scratchPut(KEY_PAGE, Math.max(0, page - 1));
                router.refresh(p);
            }
            case GOLD_NUGGET -> {
                Integer pageRaw = session.scratchGet(KEY_PAGE, Integer.class);
                int page = Math.max(0, pageRaw == null ? 0 : pageRaw);
                session.scratchPut(KEY_PAGE, page + 1);
                router.refresh(p);
            }
            case PAPER -> {
                String id = WizardGui.stripColor(WizardGui.displayName(it));
                if (id == null || id.isBlank()) return;

                // Shift is checked before right-click, so a shift-right-click opens the editor
                // rather than staging a delete. Removing the working set makes the editor seed it
                // again from the store.
                if (e.isShiftClick()) {
                    session.scratchPut(KEY_EDIT_ID, id);
                    session.scratchPut(KEY_EDIT_PAGE, 0);
                    session.scratchRemove(KEY_EDIT_SELECTED);
                    openEditMenu(p, session, id, 0);
                    return;
                }

                if (e.getClick().isRightClick()) {
                    // The record is stored under the key that RegionTemplateConfirmModule reads
                    // and consumes.
                    session.scratchPut("regionTemplateConfirm", new RegionTemplateConfirm(RegionTemplateConfirm.Action.DELETE, id));
                    router.goTo(p, RegionTemplateConfirmModule.ID);
                    return;
                }

                // A plain click selects the template, but only after confirming it still exists in
                // the store.
                RegionSelectionTemplate t = regionTemplates.get(id);
                if (t == null) {
                    p.sendMessage(I18n.t("§cTemplate not found."));
                    router.refresh(p);
                    return;
                }
                session.setSelectedRegionTemplateId(id);
                p.sendMessage(I18n.t("§aSelected region template: §f" + id));
                router.refresh(p);
            }
            default -> {
            }
        }
    }

    private void handleEditClick(InventoryClickEvent e, WizardSession session, Player p) {
        // Only clicks in the top inventory are handled and cancelled; clicks in the player's own
        // inventory return before setCancelled.
        if (e.getClickedInventory() == null || e.getClickedInventory() != e.getView().getTopInventory()) return;
        e.setCancelled(true);

        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        // templateId is null if the edit keys were removed. Back then saves nothing, and region
        // toggles are ignored.
        String templateId = session.scratchGet(KEY_EDIT_ID, String.class);
        Integer pageRaw = session.scratchGet(KEY_EDIT_PAGE, Integer.class);
        int page = pageRaw == null ? 0 : pageRaw;

        switch (it.getType()) {
            case BARRIER -> {
                if (templateId != null) {
                    Set<String> selected = editSelected(session, templateId);
                    // Back is the only place the working set reaches the store; Home discards the
                    // edits.
                    regionTemplates.upsert(templateId, selected);
                    p.sendMessage(I18n.t("§aUpdated template: §f" + templateId));
                }
                session.scratchRemove(KEY_EDIT_SELECTED);
                session.scratchRemove(KEY_EDIT_ID);
                session.scratchRemove(KEY_EDIT_PAGE);
                router.goTo(p, ID);
            }
            case NETHER_STAR -> {
                session.scratchRemove(KEY_EDIT_SELECTED);
                session.scratchRemove(KEY_EDIT_ID);
                session.scratchRemove(KEY_EDIT_PAGE);
                backToHub.open(p);
            }
            case COPPER_NUGGET -> {
                // Scroll Up stops at page 0. Scroll Down is unchecked here and is clamped by
                // renderEditMenu.
                if (page > 0) page -= 1;
                openEditMenu(p, session, templateId, page);
            }
            case GOLD_NUGGET -> {
                page += 1;
                openEditMenu(p, session, templateId, page);
            }
            default -> {
                // Region icons: lime = included, red = removed
                if (it.getType() == Material.LIME_DYE || it.getType() == Material.RED_DYE) {
                    String regionId = WizardGui.stripColor(WizardGui.displayName(it));
                    if (regionId == null || regionId.isBlank() || templateId == null) return;
                    Set<String> selected = editSelected(session, templateId);
                    // Each click flips the region's membership in the working set, and the screen
                    // is then reopened on the same page to show the new colour.
                    if (selected.contains(regionId)) {
                        selected.remove(regionId);
                    } else {
                        selected.add(regionId);
                    }
                    openEditMenu(p, session, templateId, page);
                }
            }
        }
    }

    /**
     * Collects the distinct, non-blank region template ids that publish templates refer to,
     * skipping ids whose publish template is missing. The set is case-sensitive.
     */
    private Set<String> usedRegionTemplates() {
        Set<String> used = new HashSet<>();
        for (String id : publishTemplates.listIds()) {
            PublishTemplate pt = publishTemplates.get(id);
            if (pt == null) continue;
            if (pt.regionTemplateId() == null || pt.regionTemplateId().isBlank()) continue;
            used.add(pt.regionTemplateId());
        }
        return used;
    }
}
