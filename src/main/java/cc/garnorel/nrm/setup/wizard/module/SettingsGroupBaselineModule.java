/*
 * Edits the baseline flag map of one settings group through a paged 54-slot inventory. The group
 * id comes from session scratch key "editingSettingsGroupId"; when it is missing, both `open` and
 * `handleClick` redirect to the settings sub-templates screen. `open` sorts the group's baseline
 * entries case-insensitively by key and shows six per page in fixed slots, keeping the page index
 * in scratch. `baselineKeyForSlot` repeats that sort and page math to map a clicked slot back to
 * its key. Every change is written into the plugin config under settingsGroups.<id>.baseline,
 * saved, and followed by a runtime reload, so the refreshed screen reads the new values.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;
import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.setup.gui.SettingsGroupBaselineHolder;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class SettingsGroupBaselineModule implements WizardModule {

    public static final String ID = "settings_group_baseline";
    /**
     * Scratch key for the zero-based page index, shared by `open`, the scroll buttons and
     * `baselineKeyForSlot`.
     */
    private static final String KEY_PAGE = "settingsGroupBaselinePage";
    /**
     * Must equal the length of the slot arrays in `open` and `baselineKeyForSlot`, or the
     * slot-to-key mapping drifts.
     */
    private static final int PAGE_SIZE = 6;

    private final NexusRegionManagerPlugin plugin;
    private final WizardInputService input;
    private final WizardRouter router;
    private final Consumer<Player> openHub;

    public SettingsGroupBaselineModule(NexusRegionManagerPlugin plugin, WizardInputService input, WizardRouter router, Consumer<Player> openHub) {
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
        String groupId = session.scratchGet("editingSettingsGroupId", String.class);
        if (groupId == null || groupId.isBlank()) {
            router.goTo(player, "settings_sub_templates");
            return;
        }

        NRMConfig.SettingsGroup g = plugin.runtime().config().settingsGroups().get(groupId);
        // A group missing from the loaded config renders as an empty list instead of failing.
        Map<String, String> baseline = g != null ? g.baselineFlags() : Map.of();

        Inventory inv = I18n.createInventory(new SettingsGroupBaselineHolder(), 54, "Baseline Flags: " + groupId);
        WizardLayout.apply(inv, session, router, WizardProgress.Step.FLAGS,
                new WizardLayout.Footer(
                        WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Back to flags")),
                        WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                        null
                ),
                null
        );

        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        inv.setItem(19, black);
        inv.setItem(25, black);
        inv.setItem(28, black);
        inv.setItem(34, black);
        inv.setItem(38, black);
        inv.setItem(39, black);
        inv.setItem(41, black);
        inv.setItem(42, black);

        inv.setItem(20, WizardGui.item(Material.NAME_TAG, "§aAdd Baseline Flag", List.of(
                "§7Format: flag=value",
                "§7Example: build=deny"
        )));

        inv.setItem(21, WizardGui.item(Material.COMPASS, "§aBrowse Flags", List.of(
                "§7Pick from all WorldGuard flags"
        )));

        inv.setItem(24, WizardGui.item(Material.IRON_NUGGET, "§7Scroll Up", List.of()));
        inv.setItem(33, WizardGui.item(Material.GOLD_NUGGET, "§7Scroll Down", List.of()));

        List<Map.Entry<String, String>> entries = new ArrayList<>(baseline.entrySet());
        entries.sort(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER));
        int total = entries.size();
        // The stored page is read from scratch; a missing value counts as 0 and a negative one is
        // raised to 0.
        int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class));
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        // Clamps the page and writes it back. With 7 entries, totalPages = ceil(7/6) = 2, so a
        // stored page of 5 becomes 1. This keeps `baselineKeyForSlot`, which reads the stored
        // page, in step with what is shown.
        if (page > totalPages - 1) {
            page = totalPages - 1;
            session.scratchPut(KEY_PAGE, page);
        }

        int start = page * PAGE_SIZE;
        int end = Math.min(total, start + PAGE_SIZE);
        // The order of these slots fixes which sorted entry appears where; `baselineKeyForSlot`
        // relies on the same order.
        int[] slots = new int[]{22, 23, 29, 30, 31, 32};
        int slotIdx = 0;
        for (int i = start; i < end; i++) {
            Map.Entry<String, String> e = entries.get(i);
            String key = e.getKey();
            String val = e.getValue();
            if (slotIdx >= slots.length) break;
            inv.setItem(slots[slotIdx++], WizardGui.item(Material.PAPER, "§b" + key + " §7= §f" + val, List.of(
                    "§7Left-click: edit value",
                    "§7Right-click: remove"
            )));
        }

        player.openInventory(inv);
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        String groupId = session.scratchGet("editingSettingsGroupId", String.class);
        if (groupId == null || groupId.isBlank()) {
            router.goTo(p, "settings_sub_templates");
            return;
        }

        // Buttons are recognised by material only, so the footer, nuggets, name tag, compass and
        // entry papers must keep distinct materials.
        if (it.getType() == Material.BARRIER) {
            router.goTo(p, "settings_group_hub");
            return;
        }
        if (it.getType() == Material.NETHER_STAR) {
            openHub.accept(p);
            return;
        }
        if (it.getType() == Material.IRON_NUGGET || it.getType() == Material.GOLD_NUGGET) {
            int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class));
            if (it.getType() == Material.IRON_NUGGET) {
                session.scratchPut(KEY_PAGE, Math.max(0, page - 1));
            } else {
                // Scroll down stores page + 1 with no upper bound; `open` clamps it on the refresh
                // that follows.
                session.scratchPut(KEY_PAGE, page + 1);
            }
            router.refresh(p);
            return;
        }
        if (it.getType() == Material.NAME_TAG) {
            input.promptText(p, "Add Baseline Flag",
                    "flag=value",
                    raw -> raw != null && raw.contains("=") && raw.indexOf('=') > 0,
                    raw -> {
                        String[] parts = raw.split("=", 2);
                        String key = parts[0].trim();
                        String val = parts[1].trim();
                        if (!key.isBlank() && !val.isBlank()) {
                            setBaselineFlag(groupId, key, val);
                        }
                        router.refresh(p);
                    }
            );
            return;
        }
        if (it.getType() == Material.COMPASS) {
            // Stores flagSelectMode = "baseline" in scratch for the flag selection screens to read
            // before routing there.
            session.scratchPut("flagSelectMode", "baseline");
            router.goTo(p, "settings_group_flag_select_categories");
            return;
        }
        if (it.getType() == Material.PAPER) {
            // The key is found by raw slot, not by the item's name, so it is only correct while
            // the sort and page match what `open` rendered.
            String key = baselineKeyForSlot(groupId, session, e.getRawSlot());
            if (key.isBlank()) return;
            // Right-click removes the flag at once; any other click prompts for a new value.
            if (e.getClick().isRightClick()) {
                removeBaselineFlag(groupId, key);
                router.refresh(p);
                return;
            }
            input.promptText(p, "Set Value for " + key,
                    "allow/deny/...",
                    s -> s != null && !s.trim().isBlank(),
                    v -> {
                        setBaselineFlag(groupId, key, v.trim());
                        router.refresh(p);
                    }
            );
        }
    }

    /**
     * Rebuilds the same sorted list and reads the stored page. For example, on page 1, slot 29 is
     * array index 2, giving entry 1 × 6 + 2 = 8. Slots outside the entry area, or indexes past the
     * end, return "".
     */
    private String baselineKeyForSlot(String groupId, WizardSession session, int rawSlot) {
        int[] slots = new int[]{22, 23, 29, 30, 31, 32};
        int slotIndex = -1;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == rawSlot) { slotIndex = i; break; }
        }
        if (slotIndex < 0) return "";
        NRMConfig.SettingsGroup g = plugin.runtime().config().settingsGroups().get(groupId);
        Map<String, String> baseline = g != null ? g.baselineFlags() : Map.of();
        List<Map.Entry<String, String>> entries = new ArrayList<>(baseline.entrySet());
        entries.sort(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER));
        int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class));
        int index = page * PAGE_SIZE + slotIndex;
        return index >= 0 && index < entries.size() ? entries.get(index).getKey() : "";
    }

    /**
     * The flag key becomes part of a dotted config path, so a key containing '.' would be stored
     * as nested sections. The save and runtime reload make the next render see the change.
     */
    private void setBaselineFlag(String groupId, String key, String value) {
        FileConfiguration cfg = plugin.getConfig();
        cfg.set("settingsGroups." + groupId + ".baseline." + key, value);
        if (cfg.getStringList("settingsGroups." + groupId + ".unlocked") == null) {
            cfg.set("settingsGroups." + groupId + ".unlocked", new ArrayList<String>());
        }
        plugin.saveConfig();
        plugin.runtime().reload();
    }

    private void removeBaselineFlag(String groupId, String key) {
        FileConfiguration cfg = plugin.getConfig();
        // Setting the path to null removes the key from the configuration before saving and
        // reloading.
        cfg.set("settingsGroups." + groupId + ".baseline." + key, null);
        plugin.saveConfig();
        plugin.runtime().reload();
    }

}
