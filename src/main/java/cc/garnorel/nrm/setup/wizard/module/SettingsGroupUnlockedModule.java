/*
 * Shows a 54-slot chest menu that lists and edits the unlocked flag keys of the settings group
 * whose id is stored in session scratch under "editingSettingsGroupId". open reads the keys from
 * the runtime config, sorts them case-insensitively and shows six per page. handleClick acts on
 * the material of the clicked item. Adds and removes rewrite "settingsGroups.<id>.unlocked" in the
 * plugin's file config, save the file and reload the runtime, so the next draw shows the change.
 * Both methods share the page index through the scratch key "settingsGroupUnlockedPage".
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;
import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.setup.gui.SettingsGroupUnlockedHolder;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Settings group unlocked flags picker (54 slots).
 */
public final class SettingsGroupUnlockedModule implements WizardModule {
    public static final String ID = "settings_group_unlocked";
    private static final String KEY_PAGE = "settingsGroupUnlockedPage";
    /**
     * Number of flag books per page; it equals the six content slots listed in open.
     */
    private static final int PAGE_SIZE = 6;

    private final NexusRegionManagerPlugin plugin;
    private final WizardInputService input;
    private final WizardRouter router;
    /**
     * Callback that the nether star footer item uses to return the player to the setup hub.
     */
    private final Consumer<Player> openHub;

    public SettingsGroupUnlockedModule(NexusRegionManagerPlugin plugin, WizardInputService input, WizardRouter router, Consumer<Player> openHub) {
        this.plugin = plugin;
        this.input = input;
        this.router = router;
        this.openHub = openHub;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void open(Player player, WizardSession session) {
        // With no group being edited there is nothing to list, so the player is sent back to the
        // sub-template list instead.
        String groupId = session.scratchGet("editingSettingsGroupId", String.class);
        if (groupId == null || groupId.isBlank()) {
            this.router.goTo(player, "settings_sub_templates");
            return;
        }
        NRMConfig.SettingsGroup g = this.plugin.runtime().config().settingsGroups().get(groupId);
        // A group id that is absent from the loaded settings groups renders as an empty list
        // instead of failing.
        Set<String> unlocked = g != null ? g.unlockedFlags() : Set.of();
        Inventory inv = I18n.createInventory(new SettingsGroupUnlockedHolder(), 54, "Unlocked Flags: " + groupId);
        // The barrier and nether star placed here are the items handleClick matches for back and
        // home; the third footer entry is left null.
        WizardLayout.apply(inv, session, this.router, WizardProgress.Step.FLAGS, new WizardLayout.Footer(WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Back to flags")), WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")), null), null);

        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        inv.setItem(19, black);
        inv.setItem(25, black);
        inv.setItem(28, black);
        inv.setItem(34, black);
        inv.setItem(38, black);
        inv.setItem(39, black);
        inv.setItem(41, black);
        inv.setItem(42, black);

        inv.setItem(20, WizardGui.item(Material.NAME_TAG, "§aAdd Unlocked Flag", List.of("§7Type a flag key", "§7Example: build")));
        inv.setItem(21, WizardGui.item(Material.COMPASS, "§aBrowse Flags", List.of("§7Pick from all WorldGuard flags")));
        inv.setItem(24, WizardGui.item(Material.IRON_NUGGET, "§7Scroll Up", List.of()));
        inv.setItem(33, WizardGui.item(Material.GOLD_NUGGET, "§7Scroll Down", List.of()));

        List<String> keys = new ArrayList<>(unlocked);
        keys.sort(String.CASE_INSENSITIVE_ORDER);
        int total = keys.size();
        // A missing page value counts as 0, and a negative stored value is raised to 0.
        int page = Math.max(0, session.scratchGet("settingsGroupUnlockedPage", Integer.class) == null ? 0 : session.scratchGet("settingsGroupUnlockedPage", Integer.class));
        // This is at least 1, so an empty list still has a valid page 0. For example, 13 keys give
        // ceil(13 / 6) = 3 pages, numbered 0 to 2.
        int totalPages = Math.max(1, (int) Math.ceil((double) total / (double) PAGE_SIZE));
        // Scroll down raises the page with no upper limit, and removals shrink the list. A page
        // past the end is therefore pulled back here and stored, so the next scroll up starts from
        // a real page.
        if (page > totalPages - 1) {
            page = totalPages - 1;
            session.scratchPut("settingsGroupUnlockedPage", page);
        }
        // Example: page 2 of 13 keys gives start 12 and end min(13, 18) = 13, so one book is
        // drawn.
        int start = page * PAGE_SIZE;
        int end = Math.min(total, start + PAGE_SIZE);

        int[] slots = new int[]{22, 23, 29, 30, 31, 32};
        int slotIdx = 0;
        for (int i = start; i < end; i++) {
            String key = keys.get(i);
            // Guards the slot array if PAGE_SIZE is ever larger than the number of content slots.
            if (slotIdx >= slots.length) {
                break;
            }
            // The raw key is passed as the item value; handleClick reads it back with
            // WizardGui.value to know which flag to remove.
            inv.setItem(slots[slotIdx++], WizardGui.valueItem(Material.BOOK, key, "§b" + key, List.of("§7Click to remove")));
        }

        player.openInventory(inv);
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        // Clicks from non-player entities are ignored.
        if (!(e.getWhoClicked() instanceof Player p)) {
            return;
        }
        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) {
            return;
        }

        // The group id is checked again on each click, because the scratch entry may have been
        // cleared since the menu was drawn.
        String groupId = session.scratchGet("editingSettingsGroupId", String.class);
        if (groupId == null || groupId.isBlank()) {
            this.router.goTo(p, "settings_sub_templates");
            return;
        }

        if (it.getType() == Material.BARRIER) {
            this.router.goTo(p, "settings_group_hub");
            return;
        }
        if (it.getType() == Material.NETHER_STAR) {
            this.openHub.accept(p);
            return;
        }
        // Scroll up stops at 0. Scroll down only adds 1, and open clamps the page to the last one
        // that exists.
        if (it.getType() == Material.IRON_NUGGET || it.getType() == Material.GOLD_NUGGET) {
            int page = Math.max(0, session.scratchGet("settingsGroupUnlockedPage", Integer.class) == null ? 0 : session.scratchGet("settingsGroupUnlockedPage", Integer.class));
            if (it.getType() == Material.IRON_NUGGET) {
                session.scratchPut("settingsGroupUnlockedPage", Math.max(0, page - 1));
            } else {
                session.scratchPut("settingsGroupUnlockedPage", page + 1);
            }
            this.router.refresh(p);
            return;
        }

        if (it.getType() == Material.NAME_TAG) {
            // The validator rejects null or blank input. An accepted value is trimmed before it is
            // stored, and cancelling just redraws the menu.
            this.input.promptName(p, "Add Unlocked Flag", "", raw -> raw != null && !raw.trim().isBlank(), raw -> {
                addUnlocked(groupId, raw.trim());
                this.router.refresh(p);
            }, () -> this.router.refresh(p));
            return;
        }
        if (it.getType() == Material.COMPASS) {
            // Before routing to the shared flag category picker, the compass stores which list is
            // being edited under the scratch key "flagSelectMode".
            session.scratchPut("flagSelectMode", "unlocked");
            this.router.goTo(p, "settings_group_flag_select_categories");
            return;
        }
        // Books are the listed keys. Other items, such as the glass panes, fall through with no
        // action.
        if (it.getType() == Material.BOOK) {
            String key = WizardGui.value(it);
            if (key == null || key.isBlank()) {
                return;
            }
            removeUnlocked(groupId, key);
            this.router.refresh(p);
        }
    }

    /**
     * Reads the list from the file config rather than the runtime snapshot. The duplicate check is
     * case-sensitive, so "Build" is still added when "build" is present.
     */
    private void addUnlocked(String groupId, String key) {
        FileConfiguration cfg = this.plugin.getConfig();
        java.util.List<String> list = new java.util.ArrayList<>(cfg.getStringList("settingsGroups." + groupId + ".unlocked"));
        if (!list.contains(key)) {
            list.add(key);
        }
        cfg.set("settingsGroups." + groupId + ".unlocked", list);
        // When the group has no baseline section, the baseline path is set to null, which clears
        // any plain value stored there.
        if (cfg.getConfigurationSection("settingsGroups." + groupId + ".baseline") == null) {
            cfg.set("settingsGroups." + groupId + ".baseline", null);
        }
        // Saves first and then reloads, so the runtime config that open reads sees the new list.
        this.plugin.saveConfig();
        this.plugin.runtime().reload();
    }

    private void removeUnlocked(String groupId, String key) {
        FileConfiguration cfg = this.plugin.getConfig();
        java.util.List<String> list = new java.util.ArrayList<>(cfg.getStringList("settingsGroups." + groupId + ".unlocked"));
        // Removes every entry equal to the key while ignoring case, so all case variants of one
        // flag go together.
        list.removeIf(s -> s.equalsIgnoreCase(key));
        cfg.set("settingsGroups." + groupId + ".unlocked", list);
        this.plugin.saveConfig();
        this.plugin.runtime().reload();
    }
}
