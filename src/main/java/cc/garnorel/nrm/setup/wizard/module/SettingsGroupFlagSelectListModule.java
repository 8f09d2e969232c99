/*
 * Shows the flags of one settings group, filtered to one category, and lets the player edit them
 * in place. It reads its inputs from the wizard session scratch: the group id, the category, the
 * mode and the current page. The open method builds a 54-slot page of up to eight flag items, and
 * handleClick turns a click into a config write. Every write saves the plugin config and reloads
 * the runtime, and then refreshes the router, so that open redraws from the reloaded settings
 * group. In baseline mode, state flags cycle through values and other flags prompt for typed text;
 * in unlocked mode, a click toggles the flag's membership in the unlocked list.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;
import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.setup.gui.SettingsGroupFlagSelectListHolder;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Lists flags filtered by the selected category. Click item to edit (baseline/unlocked).
 * For non-state baseline flags, prompt for a value.
 */
public final class SettingsGroupFlagSelectListModule implements WizardModule {
    public static final String ID = "settings_group_flag_select_list";
    private static final String KEY_PAGE = "settingsGroupFlagSelectPage";
    /**
     * Eight flags fill the two four-slot rows set out in the slots array in open, so PAGE_SIZE and
     * that array must change together.
     */
    private static final int PAGE_SIZE = 8; // limits per page to two rows
    private final NexusRegionManagerPlugin plugin;
    private final WorldGuardFacade wg;
    private final WizardInputService input;
    private final WizardRouter router;
    /**
     * Called to leave the wizard step for the setup hub when the NETHER_STAR footer item is
     * clicked.
     */
    private final Consumer<Player> openHub;
    public SettingsGroupFlagSelectListModule(NexusRegionManagerPlugin plugin, WorldGuardFacade wg, WizardInputService input, WizardRouter router, Consumer<Player> openHub) {
        this.plugin = plugin; this.wg = wg; this.input = input; this.router = router; this.openHub = openHub;
    }
    @Override public String id() { return ID; }
    @Override public void open(Player player, WizardSession session) {
        String groupId = session.scratchGet("editingSettingsGroupId", String.class);
        String catId = session.scratchGet("flagSelectCategory", String.class);
        // Both the group and the category must already be in scratch, or the player is sent back
        // to the category screen instead of seeing an empty list.
        if (groupId == null || groupId.isBlank() || catId == null || catId.isBlank()) { router.goTo(player, "settings_group_flag_select_categories"); return; }
        Inventory inv = I18n.createInventory(new SettingsGroupFlagSelectListHolder(), 54, "Select Flag");
        // back handled via footer BARRIER; nav uses nuggets
        WizardLayout.apply(inv, session, router, WizardProgress.Step.FLAGS, new WizardLayout.Footer(
                WizardGui.item(Material.BARRIER, "§cBack", java.util.List.of("§7Return to categories")),
                WizardGui.item(Material.NETHER_STAR, "§bSetup Home", java.util.List.of("§7Return to setup hub")),
                null
        ), null);

        // border panes around the flags area
        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", java.util.List.of());
        inv.setItem(19, black); inv.setItem(25, black); inv.setItem(28, black); inv.setItem(34, black);
        inv.setItem(38, black); inv.setItem(39, black); inv.setItem(41, black); inv.setItem(42, black);

        // pagination nav: iron nugget scrolls up (slot 24), gold nugget scrolls down (slot 33)
        inv.setItem(24, WizardGui.item(Material.IRON_NUGGET, "§7Scroll Up", java.util.List.of()));
        inv.setItem(33, WizardGui.item(Material.GOLD_NUGGET, "§7Scroll Down", java.util.List.of()));

        // The listed names come from WorldGuard and are then narrowed to the chosen category. An
        // unknown category gives an empty list, and the page then shows no flag items.
        List<String> flags = filterByCategory(catId, wg.listFlagNames());
        NRMConfig.SettingsGroup g = plugin.runtime().config().settingsGroups().get(groupId);
        // A group missing from the loaded config is treated as having no baseline values and no
        // unlocked flags, so every item shows INHERIT or NO.
        Map<String,String> baseline = g != null ? g.baselineFlags() : java.util.Map.of();
        Set<String> unlocked = g != null ? g.unlockedFlags() : java.util.Set.of();
        // Any mode other than "baseline", including none at all, renders the unlocked toggles.
        String mode = session.scratchGet("flagSelectMode", String.class);

        // pagination across flags, 8 per page, rendered in the same two rows
        int total = flags.size();
        // The stored page defaults to 0 when absent and is floored at 0. It has no upper bound
        // until the clamp below.
        int page = Math.max(0, session.scratchGet("settingsGroupFlagSelectPage", Integer.class) == null ? 0 : session.scratchGet("settingsGroupFlagSelectPage", Integer.class));
        int totalPages = Math.max(1, (int)Math.ceil(total / (double)PAGE_SIZE));
        // Scroll Down adds one without limit, so the page is clamped here and written back. For
        // example, with 17 flags there are ceil(17/8) = 3 pages, and a stored page of 5 becomes 2,
        // which shows only index 16.
        if (page > totalPages - 1) { page = totalPages - 1; session.scratchPut("settingsGroupFlagSelectPage", page); }
        int start = page * PAGE_SIZE;
        int end = Math.min(total, start + PAGE_SIZE);
        // compact rows: 8 items, 20-23 (top), 29-32 (bottom)
        int[] slots = new int[]{20,21,22,23,29,30,31,32};
        int slotIdx = 0;
        for (int i = start; i < end; i++) {
            String f = flags.get(i);
            if ("baseline".equalsIgnoreCase(mode)) {
                String cur = baseline.get(f);
                String status = cur == null ? "INHERIT" : cur.toUpperCase(Locale.ROOT);
                // The dye colour follows the stored text: allow gives lime and deny gives red. No
                // value, or any other value such as one typed for a non-state flag, gives gray.
                Material mat = "allow".equalsIgnoreCase(cur) ? Material.LIME_DYE : ("deny".equalsIgnoreCase(cur) ? Material.RED_DYE : Material.GRAY_DYE);
                // This guard keeps slotIdx inside the eight display slots, even though end - start
                // is already at most PAGE_SIZE.
                if (slotIdx >= slots.length) break;
                // The flag name is attached as the item's value, and handleClick reads it back to
                // learn which flag was clicked.
                inv.setItem(slots[slotIdx++], WizardGui.valueItem(mat, f, "§b" + f, java.util.List.of("§7Current: §f" + status, "§7Click: cycle allow/deny/clear", "§7Non-state flags will prompt")));
            } else {
                boolean isOn = unlocked.contains(f);
                Material mat = isOn ? Material.LIME_DYE : Material.GRAY_DYE;
                if (slotIdx >= slots.length) break;
                inv.setItem(slots[slotIdx++], WizardGui.valueItem(mat, f, "§b" + f, java.util.List.of("§7Unlocked: " + (isOn ? "§aYES" : "§cNO"), "§7Click to toggle")));
            }
        }
        player.openInventory(inv);
    }

    @Override public void handleClick(InventoryClickEvent e, WizardSession session) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Only clicks in the wizard inventory itself are handled and cancelled. Clicks in the
        // player's own inventory return before setCancelled and are left untouched.
        if (e.getClickedInventory() == null || e.getClickedInventory() != e.getView().getTopInventory()) return;
        e.setCancelled(true);
        ItemStack it = e.getCurrentItem(); if (it == null || it.getType().isAir()) return;
        if (it.getType() == Material.BARRIER) { router.goTo(p, "settings_group_flag_select_categories"); return; }
        if (it.getType() == Material.NETHER_STAR) { openHub.accept(p); return; }
        // pagination controls
        if (it.getType() == Material.IRON_NUGGET || it.getType() == Material.GOLD_NUGGET) {
            // The page is read the same way as in open. Scroll Up stops at 0, while Scroll Down
            // may pass the last page, which the next open clamps back.
            int page = Math.max(0, session.scratchGet("settingsGroupFlagSelectPage", Integer.class) == null ? 0 : session.scratchGet("settingsGroupFlagSelectPage", Integer.class));
            if (it.getType() == Material.IRON_NUGGET) session.scratchPut("settingsGroupFlagSelectPage", Math.max(0, page - 1));
            else session.scratchPut("settingsGroupFlagSelectPage", page + 1);
            router.refresh(p); return;
        }
        // Items without an attached value are ignored, so only the flag items go past this point.
        String key = WizardGui.value(it); if (key == null || key.isBlank()) return;
        String groupId = session.scratchGet("editingSettingsGroupId", String.class);
        String mode = session.scratchGet("flagSelectMode", String.class);
        // A missing mode here stops the click, even though open drew the unlocked view for it.
        if (groupId == null || groupId.isBlank() || mode == null || mode.isBlank()) return;
        if (mode.equalsIgnoreCase("baseline")) {
            Flag<?> flag = wg.resolveFlag(key);
            if (flag instanceof StateFlag) {
                String cur = currentBaseline(groupId, key);
                // A state flag cycles through three steps: no value becomes allow, allow becomes
                // deny, and deny or any other stored text clears the entry. For example, three
                // clicks go from INHERIT to ALLOW, then DENY, then back to INHERIT.
                String next = (cur == null) ? "allow" : (cur.equalsIgnoreCase("allow") ? "deny" : null);
                if (next == null) removeBaselineFlag(groupId, key); else setBaselineFlag(groupId, key, next);
                router.refresh(p);
            } else {
                // Blank input fails validation. Accepted text is trimmed and stored as-is as the
                // baseline value, and the screen is refreshed only once the answer arrives.
                input.promptText(p, "Baseline Value for " + key, "allow/deny/...", s -> s != null && !s.trim().isBlank(), v -> { setBaselineFlag(groupId, key, v.trim()); router.refresh(p); });
            }
        } else if (mode.equalsIgnoreCase("unlocked")) {
            if (isUnlocked(groupId, key)) removeUnlocked(groupId, key); else addUnlocked(groupId, key);
            router.refresh(p);
        }
    }
    private List<String> filterByCategory(String catId, List<String> all) {
        List<String> out = new ArrayList<>();
        // Category names match the enum constants case-sensitively, so a lowercase category id
        // finds nothing and gives an empty list.
        Category cat = Category.safeValue(catId); if (cat == null) return out;
        for (String f : all) { if (categorize(f) == cat) out.add(f); }
        out.sort(String.CASE_INSENSITIVE_ORDER); return out;
    }
    /**
     * The checks run in a fixed order and the first substring match wins. For example,
     * "damage-animals" contains "damage" and falls under COMBAT before the MOBS test is reached,
     * and "chest-access" falls under CONTAINERS.
     */
    private Category categorize(String flag) {
        if (flag == null) return Category.MISC; String k = flag.toLowerCase(Locale.ROOT);
        if (k.contains("build") || k.contains("block")) return Category.BUILD;
        if (k.contains("chest") || k.contains("container") || k.contains("inventory")) return Category.CONTAINERS;
        if (k.contains("use") || k.contains("interact") || k.contains("button") || k.contains("lever") || k.contains("door")) return Category.INTERACTION;
        if (k.contains("pvp") || k.contains("damage") || k.contains("invincible")) return Category.COMBAT;
        if (k.contains("mob") || k.contains("spawn") || k.contains("animal") || k.contains("monster")) return Category.MOBS;
        if (k.contains("weather") || k.contains("fire") || k.contains("lava") || k.contains("water") || k.contains("ice") || k.contains("snow") || k.contains("lightning")) return Category.ENVIRONMENT;
        if (k.contains("entry") || k.contains("exit") || k.contains("teleport") || k.contains("portal")) return Category.ACCESS;
        return Category.MISC;
    }

    /**
     * safeValue returns null rather than throwing for a null or unknown id, and filterByCategory
     * treats that null as "no flags".
     */
    private enum Category { BUILD, CONTAINERS, INTERACTION, COMBAT, MOBS, ENVIRONMENT, ACCESS, MISC; static Category safeValue(String id) { if (id == null) return null; try { return Category.valueOf(id); } catch (Exception ignored) { return null; } } }

    private void setBaselineFlag(String groupId, String key, String value) {
        // The flag name is used as typed in the config path. Saving and then reloading the runtime
        // is what makes currentBaseline and the next open see the new value.
        FileConfiguration cfg = plugin.getConfig(); cfg.set("settingsGroups." + groupId + ".baseline." + key, value); plugin.saveConfig(); plugin.runtime().reload(); }
    private void addUnlocked(String groupId, String key) {
        // This copies the stored list, appends the key only if the same exact string is absent,
        // and writes the list back.
        FileConfiguration cfg = plugin.getConfig(); List<String> list = new ArrayList<>(cfg.getStringList("settingsGroups." + groupId + ".unlocked")); if (!list.contains(key)) list.add(key); cfg.set("settingsGroups." + groupId + ".unlocked", list); plugin.saveConfig(); plugin.runtime().reload(); }
    /**
     * This matches case-insensitively against the loaded runtime config, not against the raw file.
     */
    private boolean isUnlocked(String groupId, String key) { NRMConfig.SettingsGroup g = plugin.runtime().config().settingsGroups().get(groupId); if (g == null) return false; for (String s : g.unlockedFlags()) if (s.equalsIgnoreCase(key)) return true; return false; }
    private String currentBaseline(String groupId, String key) { NRMConfig.SettingsGroup g = plugin.runtime().config().settingsGroups().get(groupId); if (g == null) return null; for (Map.Entry<String,String> e : g.baselineFlags().entrySet()) if (e.getKey().equalsIgnoreCase(key)) return e.getValue(); return null; }
    private void removeBaselineFlag(String groupId, String key) {
        // Setting the path to null removes the key from the group's baseline section.
        FileConfiguration cfg = plugin.getConfig(); cfg.set("settingsGroups." + groupId + ".baseline." + key, null); plugin.saveConfig(); plugin.runtime().reload(); }
    private void removeUnlocked(String groupId, String key) {
        // Every entry equal to the key, ignoring case, is removed, so case variants added earlier
        // are cleared too.
        FileConfiguration cfg = plugin.getConfig(); List<String> list = new ArrayList<>(cfg.getStringList("settingsGroups." + groupId + ".unlocked")); list.removeIf(s -> s.equalsIgnoreCase(key)); cfg.set("settingsGroups." + groupId + ".unlocked", list); plugin.saveConfig(); plugin.runtime().reload(); }
}
