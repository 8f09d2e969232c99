/*
 * Lets the player pick one of the configured settings groups from a paged grid of books. Group ids
 * are read from the loaded runtime config and sorted case-insensitively, and eight are shown per
 * page in two rows of four. The current page lives in session scratch under KEY_PAGE; the arrow
 * buttons change it and refresh, and open clamps it to the last page. Clicking a book stores its
 * id in scratch as the selection and returns to the template edit screen, which is expected to
 * read it from there.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.setup.gui.SettingsGroupSelectHolder;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Select an existing flag group. Clicking selects and returns to edit.
 */
public final class SettingsGroupSelectModule implements WizardModule {

    public static final String ID = "settings_group_select";
    /**
     * This scratch key holds the zero-based page between calls to open and handleClick.
     */
    private static final String KEY_PAGE = "settingsGroupSelectPage";
    private static final int RESERVED_SLOTS = 2;

    private final NexusRegionManagerPlugin plugin;
    private final WizardRouter router;
    private final Consumer<Player> openHub;

    public SettingsGroupSelectModule(NexusRegionManagerPlugin plugin, WizardRouter router, Consumer<Player> openHub) {
        this.plugin = plugin; this.router = router; this.openHub = openHub;
    }

    @Override public String id() { return ID; }

    @Override public void open(Player player, WizardSession session) {
        Inventory inv = I18n.createInventory(new SettingsGroupSelectHolder(), 54, "Select Flag Group");
        // The page defaults to 0 when absent and is floored at 0. The next-page button can push it
        // past the end, and the clamp below corrects that.
        int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class));
        int pageSize = 8; // two rows of 4
        Set<String> ids = plugin.runtime().config().settingsGroups().keySet();
        List<String> sorted = new ArrayList<>(ids); sorted.sort(String.CASE_INSENSITIVE_ORDER);
        int total = sorted.size();
        // An empty group set still gives one page, so the indicator reads "Page 1/1" with a total
        // of 0. For example, 9 groups give 2 pages, and page 1 holds only the ninth id.
        int totalPages = Math.max(1, (int) Math.ceil((double) total / (double) pageSize));
        if (page > totalPages - 1) { page = totalPages - 1; session.scratchPut(KEY_PAGE, page); }
        int start = page * pageSize; int end = Math.min(total, start + pageSize);

        // The indicator is passed to WizardLayout rather than placed directly, so its slot is
        // decided by the shared layout.
        ItemStack pageIndicator = WizardGui.item(Material.MAP, "§ePage " + (page + 1) + "/" + totalPages, List.of("§7Total: " + total));
        WizardLayout.apply(inv, session, router, WizardProgress.Step.FLAGS, new WizardLayout.Footer(
                WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Return to settings sub-templates")),
                WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                null
        ), pageIndicator);

        // border panes around the group area
        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        inv.setItem(19, black); inv.setItem(25, black); inv.setItem(28, black); inv.setItem(34, black);
        inv.setItem(39, black);
        // pagination buttons
        inv.setItem(38, WizardGui.item(Material.ARROW, "§7Prev Page", List.of()));
        inv.setItem(41, WizardGui.item(Material.SPECTRAL_ARROW, "§7Next Page", List.of()));

        // group items go into slots 20-23 and 29-32
        int[] slots = new int[]{20,21,22,23,29,30,31,32};
        int slotIdx = 0;
        for (int i = start; i < end; i++) {
            String id = sorted.get(i);
            // Since end - start never exceeds pageSize, this guard only keeps slotIdx within the
            // eight slots.
            if (slotIdx >= slots.length) break;
            inv.setItem(slots[slotIdx++], WizardGui.valueItem(Material.BOOK, id, "§b" + id, List.of("§7Click to select")));
        }
        player.openInventory(inv);
    }

    @Override public void handleClick(InventoryClickEvent e, WizardSession session) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        ItemStack it = e.getCurrentItem(); if (it == null || it.getType().isAir()) return;
        if (it.getType() == Material.BARRIER) { router.goTo(p, "settings_sub_template_edit"); return; }
        if (it.getType() == Material.NETHER_STAR) { openHub.accept(p); return; }
        // Pagination
        if (it.getType() == Material.ARROW || it.getType() == Material.SPECTRAL_ARROW) {
            // The two arrows are told apart by raw slot, not by material. An arrow in any other
            // slot falls through, fails the BOOK check and is ignored.
            if (e.getRawSlot() == 38) { int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class)); session.scratchPut(KEY_PAGE, Math.max(0, page - 1)); router.refresh(p); return; }
            if (e.getRawSlot() == 41) { int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class)); session.scratchPut(KEY_PAGE, page + 1); router.refresh(p); return; }
        }
        if (it.getType() != Material.BOOK) return;
        String id = WizardGui.value(it); if (id == null || id.isBlank()) return;
        // Only the id is saved; nothing is written to the config here. The edit screen picks up
        // the choice from scratch.
        session.scratchPut("settingsGroupSelection", id);
        router.goTo(p, "settings_sub_template_edit");
    }
}
