/*
 * Drives the region sub-template step of the setup wizard with two chest screens: a paged list of
 * stored region sub-templates, and a paged toggle editor for one template's regions. The list
 * screen selects a template into the session, sends a right-click to a delete confirmation, or
 * opens the editor on shift-click. Paging and the in-progress edit live in the session's scratch
 * map under the keys below, so every redraw rebuilds the screen from that state. The editor keeps
 * its working set in scratch until Back writes it to the store, while Setup Home drops it.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.PublishTemplate;
import cc.garnorel.nrm.model.RegionSelectionTemplate;
import cc.garnorel.nrm.setup.gui.RegionSubTemplateEditRegionsHolder;
import cc.garnorel.nrm.setup.gui.RegionSubTemplatesHolder;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.state.RegionSubTemplateConfirm;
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

public final class RegionSubTemplatesModule implements WizardModule {

    /**
     * Callback used to return the player to the setup hub; the constructor receives it so this
     * module never opens the hub itself.
     */
    @FunctionalInterface
    public interface RunnableHub {
        void open(Player player);
    }

    public static final String ID = "region_sub_templates";

    /**
     * Scratch keys: list page, the template being edited, the editor page, and the editor's
     * working set of included region ids.
     */
    private static final String KEY_PAGE = "regionSubTemplatesPage";
    private static final String KEY_EDIT_ID = "regionSubTemplateEditId";
    private static final String KEY_EDIT_PAGE = "regionSubTemplateEditPage";
    private static final String KEY_EDIT_SELECTED = "regionSubTemplateEditSelected";

    /**
     * Each page fills the eight content slots listed in open and renderEditMenu, so this must
     * match their length.
     */
    private static final int PAGE_SIZE = 8;

    private final RegionSubTemplateStore regionTemplates;
    private final PublishTemplateStore publishTemplates;
    private final WizardRouter router;
    private final RunnableHub backToHub;

    public RegionSubTemplatesModule(RegionSubTemplateStore regionTemplates, PublishTemplateStore publishTemplates,
            WizardRouter router, RunnableHub backToHub) {
        this.regionTemplates = regionTemplates;
        this.publishTemplates = publishTemplates;
        this.router = router;
        this.backToHub = backToHub;
    }

    @Override public String id() { return ID; }

    /**
     * Redraws the whole list screen from the store and session scratch on every call, so the
     * router can call it again after any change.
     */
    @Override public void open(Player player, WizardSession session) {
        Inventory inv = I18n.createInventory(new RegionSubTemplatesHolder(), WizardLayout.SIZE, "Region Sub-Templates");
        WizardLayout.apply(
                inv,
                session,
                router,
                WizardProgress.Step.REGIONS,
                new WizardLayout.Footer(
                        WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Return to setup hub")),
                        WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                        WizardGui.item(Material.ARROW, "§aNext", List.of("§7Go to Settings Sub-Templates"))),
                null);
        // Filler panes fence off the two four-slot content rows; slot 24 and slot 33 hold the
        // scroll buttons that handleClick reads by material.
        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        inv.setItem(19, black);
        inv.setItem(25, black);
        inv.setItem(28, black);
        inv.setItem(34, black);
        inv.setItem(38, black);
        inv.setItem(39, black);
        inv.setItem(41, black);
        inv.setItem(42, black);
        inv.setItem(24, WizardGui.item(Material.IRON_NUGGET, "§7Scroll Up", List.of()));
        inv.setItem(33, WizardGui.item(Material.GOLD_NUGGET, "§7Scroll Down", List.of()));

        List<String> ids = regionTemplates.listIds();
        int total = ids.size();
        // A missing or negative stored page counts as page 0.
        int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class));
        // With zero templates this still gives one page, so page 0 is valid and the loop below
        // draws nothing. With 20 templates, ceil(20 / 8.0) gives 3 pages.
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        // Scroll Down raises the page with no upper bound, so the page is clamped here and written
        // back. A stored 5 with 3 pages becomes 2, showing ids 16 to 19.
        if (page > totalPages - 1) {
            page = totalPages - 1;
            session.scratchPut(KEY_PAGE, page);
        }

        int start = page * PAGE_SIZE;
        int end = Math.min(total, start + PAGE_SIZE);

        // Content slots in fill order: top row 20 to 23, then bottom row 29 to 32.
        int[] slots = new int[] {20, 21, 22, 23, 29, 30, 31, 32};
        int slotIdx = 0;
        for (int i = start; i < end; i++) {
            String id = ids.get(i);
            RegionSelectionTemplate t = regionTemplates.get(id);
            int count = t == null ? 0 : t.regionIds().size();
            // The session's selected id is matched case-insensitively, so the highlight survives a
            // difference in letter case.
            boolean selected = session.selectedRegionTemplateId() != null
                    && session.selectedRegionTemplateId().equalsIgnoreCase(id);
            Material mat = Material.PAPER;
            String nameColor = selected ? "§a" : "§e";
            ItemStack icon = WizardGui.valueItem(mat, id, nameColor + id,
                    List.of(
                            "§7Sub-Template: §f" + id,
                            "§7Regions: §f" + count,
                            selected ? "§aSelected" : "§7Click to select"));
            // The selected icon gets a hidden enchantment for a glint. Any exception here is
            // swallowed, so the icon is still placed, just without the glow.
            if (selected) {
                try {
                    ItemMeta meta = icon.getItemMeta();
                    if (meta != null) {
                        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                        icon.setItemMeta(meta);
                    }
                } catch (Exception ignored) {}
            }
            // Guards the slot array; start to end spans at most PAGE_SIZE entries.
            if (slotIdx < slots.length) {
                inv.setItem(slots[slotIdx++], icon);
            }
        }

        player.openInventory(inv);
    }

    private void openEditMenu(Player player, WizardSession session, String templateId, int page) {
        Inventory inv = I18n.createInventory(new RegionSubTemplateEditRegionsHolder(), WizardLayout.SIZE, "Edit Regions");
        renderEditMenu(inv, session, templateId, page);
        player.openInventory(inv);
    }

    /**
     * Returns the editor's working set from scratch, or seeds it from the stored template's
     * regions on first use, in stored order. The returned set is the live scratch object, so
     * callers change the edit in place.
     */
    @SuppressWarnings("unchecked")
    private Set<String> editSelected(WizardSession session, String templateId) {
        Object raw = session.scratchGet(KEY_EDIT_SELECTED, Object.class);
        if (raw instanceof Set<?> set) {
            return (Set<String>) set;
        }
        RegionSelectionTemplate t = regionTemplates.get(templateId);
        Set<String> created = new LinkedHashSet<>();
        if (t != null) created.addAll(t.regionIds());
        session.scratchPut(KEY_EDIT_SELECTED, created);
        return created;
    }

    /**
     * Draws the editor into the given inventory and records the template id and clamped page in
     * scratch, so later clicks know what is being edited.
     */
    private void renderEditMenu(Inventory inv, WizardSession session, String templateId, int page) {
        WizardLayout.apply(
                inv,
                session,
                router,
                WizardProgress.Step.REGIONS,
                new WizardLayout.Footer(
                        WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Save and return")),
                        WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                        WizardGui.item(Material.ARROW, "§7", List.of())),
                null);

        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        inv.setItem(38, black);
        inv.setItem(39, black);
        inv.setItem(41, black);
        inv.setItem(42, black);
        inv.setItem(43, black);
        inv.setItem(25, black);
        inv.setItem(28, black);
        inv.setItem(34, black);

        // Rows come from the stored template, not the working set. A region toggled off stays
        // listed as Removed and can be toggled back until the edit is saved.
        RegionSelectionTemplate t = regionTemplates.get(templateId);
        List<String> all = t == null ? List.of() : new ArrayList<>(t.regionIds());
        Set<String> selected = editSelected(session, templateId);

        int total = all.size();
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        // Clamps the requested page into range, so Scroll Down past the end just redraws the last
        // page. For 10 regions, page 4 becomes 1.
        int curPage = Math.max(0, Math.min(page, totalPages - 1));
        session.scratchPut(KEY_EDIT_ID, templateId);
        session.scratchPut(KEY_EDIT_PAGE, curPage);

        // The header shows the included count against the stored total, for example 7/10 after
        // three toggles off.
        inv.setItem(19, WizardGui.item(Material.PAPER,
                "§eSub-Template: §f" + templateId,
                List.of("§7Regions: §f" + selected.size() + "§7/§f" + total,
                        "§7Shift-click from sub-template menu to edit")) );
        inv.setItem(24, WizardGui.item(Material.IRON_NUGGET, "§7Scroll Up", List.of()));
        inv.setItem(33, WizardGui.item(Material.GOLD_NUGGET, "§7Scroll Down", List.of()));

        int[] slots = new int[] {20, 21, 22, 23, 29, 30, 31, 32};
        int start = curPage * PAGE_SIZE;
        for (int i = 0; i < slots.length; i++) {
            int idx = start + i;
            int slot = slots[i];
            // Slots past the last region are filled with panes so stale region icons from a
            // previous page are overwritten.
            if (idx >= all.size()) {
                inv.setItem(slot, WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
                continue;
            }
            String regionId = all.get(idx);
            boolean isSelected = selected.contains(regionId);
            Material mat = isSelected ? Material.LIME_DYE : Material.RED_DYE;
            String state = isSelected ? "§aIncluded" : "§7Removed";
            inv.setItem(slot, WizardGui.valueItem(mat, regionId, "§b" + regionId,
                    List.of("§7Region: §f" + regionId, state, "§7Click to toggle")));
        }
    }

    /**
     * Dispatches by the top inventory's holder: editor clicks go to handleEditClick, and
     * everything else is treated as the list screen and keyed on the clicked item's material.
     */
    @Override public void handleClick(InventoryClickEvent e, WizardSession session) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        if (e.getInventory().getHolder() instanceof RegionSubTemplateEditRegionsHolder) {
            handleEditClick(e, session, p);
            return;
        }

        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        switch (it.getType()) {
            case BARRIER -> backToHub.open(p);
            case NETHER_STAR -> backToHub.open(p);
            case ARROW -> router.goTo(p, "settings_sub_templates");
            case IRON_NUGGET -> {
                // Scroll Up floors at page 0; Scroll Down is bounded later by the clamp in open.
                int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class));
                session.scratchPut(KEY_PAGE, Math.max(0, page - 1));
                router.refresh(p);
            }
            case GOLD_NUGGET -> {
                int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class));
                session.scratchPut(KEY_PAGE, page + 1);
                router.refresh(p);
            }
            case PAPER -> {
                String id = WizardGui.value(it);
                if (id == null || id.isBlank()) return;

                // Shift-click opens the editor fresh. Removing the old working set makes
                // editSelected reseed from the store, so edits abandoned earlier do not carry
                // over.
                if (e.isShiftClick()) {
                    session.scratchPut(KEY_EDIT_ID, id);
                    session.scratchPut(KEY_EDIT_PAGE, 0);
                    session.scratchRemove(KEY_EDIT_SELECTED);
                    openEditMenu(p, session, id, 0);
                    return;
                }

                // Right-click does not delete directly; it stores a DELETE request in scratch for
                // the confirm screen to read.
                if (e.getClick().isRightClick()) {
                    session.scratchPut("regionSubTemplateConfirm",
                            new RegionSubTemplateConfirm(RegionSubTemplateConfirm.Action.DELETE, id));
                    router.goTo(p, "region_sub_template_confirm");
                    return;
                }

                // The id is checked against the store before selecting, since the template may
                // have been removed after the list was drawn.
                RegionSelectionTemplate t = regionTemplates.get(id);
                if (t == null) {
                    p.sendMessage(I18n.t("§cSub-template not found."));
                    router.refresh(p);
                    return;
                }
                session.selectRegionForSetup(id);
                p.sendMessage(I18n.t("§aSelected region sub-template: §f" + id));
                router.refresh(p);
            }
            default -> {}
        }
    }

    /**
     * Editor clicks only count inside the top inventory, and those clicks are cancelled so icons
     * cannot be taken out.
     */
    private void handleEditClick(InventoryClickEvent e, WizardSession session, Player p) {
        if (e.getClickedInventory() == null || e.getClickedInventory() != e.getView().getTopInventory()) return;
        e.setCancelled(true);

        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        // A missing page falls back to 0. The template id may be null if scratch was cleared, and
        // then Back and toggles do nothing.
        String templateId = session.scratchGet(KEY_EDIT_ID, String.class);
        Integer page = session.scratchGet(KEY_EDIT_PAGE, Integer.class);
        int curPage = page == null ? 0 : page;

        switch (it.getType()) {
            // Back saves: the working set becomes the template's region list, then all three edit
            // keys are cleared and the router reopens the list screen.
            case BARRIER -> {
                if (templateId != null) {
                    Set<String> selected = editSelected(session, templateId);
                    // Existence is checked before the upsert, because afterwards the template
                    // always exists and the creation could not be detected.
                    boolean newTemplate = regionTemplates.get(templateId) == null;
                    regionTemplates.upsert(templateId, selected);
                    if (newTemplate) session.trackCreated("region", templateId);
                    p.sendMessage(I18n.t("§aUpdated sub-template: §f" + templateId));
                }
                session.scratchRemove(KEY_EDIT_SELECTED);
                session.scratchRemove(KEY_EDIT_ID);
                session.scratchRemove(KEY_EDIT_PAGE);
                router.goTo(p, ID);
            }
            // Setup Home leaves without saving; clearing the keys throws the working set away.
            case NETHER_STAR -> {
                session.scratchRemove(KEY_EDIT_SELECTED);
                session.scratchRemove(KEY_EDIT_ID);
                session.scratchRemove(KEY_EDIT_PAGE);
                backToHub.open(p);
            }
            // Scroll Up stops at 0; Scroll Down passes any number and renderEditMenu clamps it.
            case IRON_NUGGET -> {
                if (curPage > 0) curPage--;
                openEditMenu(p, session, templateId, curPage);
            }
            case GOLD_NUGGET -> {
                curPage++;
                openEditMenu(p, session, templateId, curPage);
            }
            // Only the dye icons toggle. Other materials, such as filler panes, the header paper
            // and the blank arrow, fall through with no effect.
            default -> {
                if (it.getType() == Material.LIME_DYE || it.getType() == Material.RED_DYE) {
                    String regionId = WizardGui.value(it);
                    if (regionId == null || regionId.isBlank() || templateId == null) return;
                    Set<String> selected = editSelected(session, templateId);
                    // Toggling edits the shared scratch set in place, so the reopened menu and a
                    // later Back both see the change.
                    if (selected.contains(regionId)) selected.remove(regionId);
                    else selected.add(regionId);
                    openEditMenu(p, session, templateId, curPage);
                }
            }
        }
    }

    /**
     * Collects every non-blank region sub-template id referenced by a stored publish template,
     * skipping ids the publish store no longer resolves. Duplicates collapse in the set.
     */
    private java.util.Set<String> usedRegionTemplates() {
        java.util.Set<String> used = new HashSet<>();
        for (String id : publishTemplates.listIds()) {
            PublishTemplate pt = publishTemplates.get(id);
            if (pt == null) continue;
            if (pt.regionTemplateId() != null && !pt.regionTemplateId().isBlank()) {
                used.add(pt.regionTemplateId());
            }
        }
        return used;
    }
}
