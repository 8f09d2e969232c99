/*
 * Builds a 54-slot wizard screen for choosing a flag category while a settings group is being
 * edited, and routes clicks made in it. open reads the group id and flag-select mode from session
 * scratch. It then lays out footer buttons, the two mode toggles, a group summary, scroll buttons
 * and a paged grid of category tiles; each tile counts the facade's flag names that keyword
 * matching puts in that category. handleClick decides what to do from the clicked item's material.
 * Choosing a category writes it to scratch and resets the list page before routing to the flag
 * list screen, which reads those keys.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;
import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.setup.gui.SettingsGroupFlagSelectCategoryHolder;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class SettingsGroupFlagSelectCategoriesModule implements WizardModule {

    public static final String ID = "settings_group_flag_select_categories";

    /**
     * Scratch key for the zero-based page of the category grid; open and handleClick both read it.
     */
    private static final String KEY_PAGE = "settingsGroupFlagCategoryPage";

    /**
     * Declaration order sets the tile order in the grid. The icon doubles as a fallback identity
     * in fromMaterial, so icons must differ from each other and from the control materials
     * handleClick checks first.
     */
    private enum Category {
        BUILD("Build & Blocks", Material.BRICKS),
        CONTAINERS("Containers & Inventory", Material.CHEST),
        INTERACTION("Interaction", Material.LEVER),
        COMBAT("Combat & Damage", Material.IRON_SWORD),
        MOBS("Mobs & Spawning", Material.SPAWNER),
        ENVIRONMENT("Environment", Material.GRASS_BLOCK),
        ACCESS("Access", Material.OAK_DOOR),
        MISC("Misc", Material.PAPER);

        final String title;
        final Material icon;

        Category(String title, Material icon) {
            this.title = title;
            this.icon = icon;
        }

        /**
         * Linear scan for the first category whose icon equals the material; null when none
         * matches, for example for the compass or a filler pane.
         */
        static Category fromMaterial(Material m) {
            for (Category c : values()) {
                if (c.icon == m) {
                    return c;
                }
            }
            return null;
        }
    }

    private final NexusRegionManagerPlugin plugin;
    private final WorldGuardFacade wg;
    private final WizardRouter router;
    private final Consumer<Player> openHub;

    public SettingsGroupFlagSelectCategoriesModule(NexusRegionManagerPlugin plugin, WorldGuardFacade wg, WizardRouter router, Consumer<Player> openHub) {
        this.plugin = plugin;
        this.wg = wg;
        this.router = router;
        this.openHub = openHub;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void open(Player player, WizardSession session) {
        // With no group being edited there is nothing to show, so the player is sent back to the
        // template screen instead.
        String groupId = session.scratchGet("editingSettingsGroupId", String.class);
        if (groupId == null || groupId.isBlank()) {
            router.goTo(player, "settings_sub_templates");
            return;
        }

        Inventory inv = I18n.createInventory(new SettingsGroupFlagSelectCategoryHolder(), 54, "Flags: " + groupId);
        WizardLayout.apply(inv, session, router, WizardProgress.Step.FLAGS,
                new WizardLayout.Footer(
                        WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Return to flag group")),
                        WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                        null
                )
        );

        // black filler panes
        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        // Slot 34 is overwritten further down by the banner.
        inv.setItem(34, black);
        inv.setItem(38, black);
        inv.setItem(39, black);
        inv.setItem(41, black);
        inv.setItem(42, black);
        inv.setItem(43, black);

        // The default is written back so later screens also see "baseline" even if the player
        // never clicks a toggle.
        String mode = session.scratchGet("flagSelectMode", String.class);
        if (mode == null || mode.isBlank()) {
            mode = "baseline";
            session.scratchPut("flagSelectMode", mode);
        }

        // The baseline tile treats any mode other than baseline as UNLOCKED, and the unlocked tile
        // does the reverse, so both tiles always show the same current mode.
        inv.setItem(19, WizardGui.item(Material.NAME_TAG, "§eBaseline Flags",
                List.of("§7Click to view baseline flags", "§7Current: §f" + (mode.equalsIgnoreCase("baseline") ? "BASELINE" : "UNLOCKED"))));
        inv.setItem(28, WizardGui.item(Material.SMITHING_TABLE, "§eUnlocked Flags",
                List.of("§7Click to view unlocked flags", "§7Current: §f" + (mode.equalsIgnoreCase("unlocked") ? "UNLOCKED" : "BASELINE"))));

        // An id missing from config, such as a deleted group, shows zero counts rather than
        // failing.
        NRMConfig.SettingsGroup g = plugin.runtime().config().settingsGroups().get(groupId);
        int baselineCount = g == null ? 0 : g.baselineFlags().size();
        int unlockedCount = g == null ? 0 : g.unlockedFlags().size();
        inv.setItem(25, WizardGui.item(Material.COMPASS, "§bGroup: §f" + groupId,
                List.of("§7Baseline: §f" + baselineCount, "§7Unlocked: §f" + unlockedCount)));

        // scroll controls
        inv.setItem(24, WizardGui.item(Material.IRON_NUGGET, "§7Scroll Up", List.of()));
        inv.setItem(33, WizardGui.item(Material.GOLD_NUGGET, "§7Scroll Down", List.of()));

        // small decorative banner
        inv.setItem(34, skullChargeBanner());

        // category grid (paged)
        Map<Category, List<String>> grouped = groupAllFlags();
        List<Category> cats = new ArrayList<>();
        for (Category c : Category.values()) {
            cats.add(c);
        }

        // A missing value becomes 0 and a negative stored page is raised to 0.
        int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class));
        int pageSize = 8;
        // With 8 categories and pageSize 8, totalPages is ceil(8 / 8.0) = 1. A stored page of 1
        // from Scroll Down is therefore pulled back to 0 and saved.
        int totalPages = Math.max(1, (int) Math.ceil(cats.size() / (double) pageSize));
        if (page > totalPages - 1) {
            page = totalPages - 1;
            session.scratchPut(KEY_PAGE, page);
        }
        int start = page * pageSize;
        int end = Math.min(cats.size(), start + pageSize);

        // The slot array must hold at least pageSize entries, or slotIdx runs past its end.
        int[] slots = new int[]{20, 21, 22, 23, 29, 30, 31, 32}; // avoid scroll/charge
        int slotIdx = 0;
        for (int i = start; i < end; i++) {
            Category c = cats.get(i);
            List<String> flags = grouped.getOrDefault(c, List.of());
            // The enum name is tagged on the item so handleClick can resolve the category with
            // valueOf; the lore count comes from the grouping.
            inv.setItem(slots[slotIdx++], WizardGui.valueItem(c.icon, c.name(), "§b" + c.title,
                    List.of("§7Flags: §f" + flags.size(), "§7Click to open")));
        }

        player.openInventory(inv);
    }

    private ItemStack skullChargeBanner() {
        ItemStack it = WizardGui.item(Material.BLACK_BANNER, "§8Skull Charge", List.of("§7Decorative"));
        ItemMeta meta = it.getItemMeta();
        // The pattern is added only when the item meta is banner meta; otherwise the plain item is
        // returned.
        if (meta instanceof BannerMeta bm) {
            bm.addPattern(new Pattern(DyeColor.BLACK, PatternType.SKULL));
            it.setItemMeta(bm);
        }
        return it;
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        if (!(e.getWhoClicked() instanceof Player p)) {
            return;
        }
        // Clicks in the player's own inventory return before the cancel, so they proceed normally.
        if (e.getClickedInventory() == null || e.getClickedInventory() != e.getView().getTopInventory()) {
            return;
        }
        // Cancelling keeps menu items from being taken out of the inventory.
        e.setCancelled(true);

        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) {
            return;
        }

        // Control materials are checked before the category lookup, so an icon can only pick a
        // category if it is not one of these.
        if (it.getType() == Material.BARRIER) {
            router.goTo(p, "settings_sub_template_edit");
            return;
        }
        if (it.getType() == Material.NETHER_STAR) {
            openHub.accept(p);
            return;
        }

        // The toggles only store the mode and refresh; open reads it again and redraws both tiles.
        if (it.getType() == Material.NAME_TAG) {
            session.scratchPut("flagSelectMode", "baseline");
            router.refresh(p);
            return;
        }
        if (it.getType() == Material.SMITHING_TABLE) {
            session.scratchPut("flagSelectMode", "unlocked");
            router.refresh(p);
            return;
        }

        if (it.getType() == Material.IRON_NUGGET || it.getType() == Material.GOLD_NUGGET) {
            int page = Math.max(0, session.scratchGet(KEY_PAGE, Integer.class) == null ? 0 : session.scratchGet(KEY_PAGE, Integer.class));
            if (it.getType() == Material.IRON_NUGGET) {
                session.scratchPut(KEY_PAGE, Math.max(0, page - 1));
            } else {
                // No upper bound is applied here; open clamps the page to the last page on
                // refresh.
                session.scratchPut(KEY_PAGE, page + 1);
            }
            router.refresh(p);
            return;
        }

        // The item tag is preferred. An unknown tag makes valueOf throw, and then the item's
        // material is tried instead.
        Category cat = null;
        String tagged = WizardGui.value(it);
        if (tagged != null && !tagged.isBlank()) {
            try {
                cat = Category.valueOf(tagged);
            } catch (IllegalArgumentException ignored) {
                cat = null;
            }
        }
        if (cat == null) {
            cat = Category.fromMaterial(it.getType());
        }
        if (cat == null) {
            return;
        }

        session.scratchPut("flagSelectCategory", cat.name());
        // The list page is reset so the newly chosen category opens on its first page.
        session.scratchPut("settingsGroupFlagSelectPage", 0);
        router.goTo(p, "settings_group_flag_select_list");
    }

    /**
     * Every category gets an empty list up front, so the add below never hits a missing key and
     * empty categories still appear with a count of 0. Each list is then sorted without regard to
     * case.
     */
    private Map<Category, List<String>> groupAllFlags() {
        List<String> all = wg.listFlagNames();
        Map<Category, List<String>> grouped = new EnumMap<>(Category.class);
        for (Category c : Category.values()) {
            grouped.put(c, new ArrayList<>());
        }
        for (String flag : all) {
            grouped.get(categorize(flag)).add(flag);
        }
        for (Category c : grouped.keySet()) {
            grouped.get(c).sort(String.CASE_INSENSITIVE_ORDER);
        }
        return grouped;
    }

    /**
     * Rules run in order and the first keyword hit wins. For example, "mob-damage" matches
     * "damage" in the COMBAT rule before the MOBS rule is reached. Matching is on substrings of
     * the lowercased name, so "use" also matches inside longer words. A null name or a name with
     * no hit falls to MISC.
     */
    private Category categorize(String flag) {
        if (flag == null) {
            return Category.MISC;
        }
        String k = flag.toLowerCase(Locale.ROOT);

        if (k.contains("build") || k.contains("block")) {
            return Category.BUILD;
        }
        if (k.contains("chest") || k.contains("container") || k.contains("inventory")) {
            return Category.CONTAINERS;
        }
        if (k.contains("use") || k.contains("interact") || k.contains("button") || k.contains("lever") || k.contains("door")) {
            return Category.INTERACTION;
        }
        if (k.contains("pvp") || k.contains("damage") || k.contains("invincible")) {
            return Category.COMBAT;
        }
        if (k.contains("mob") || k.contains("spawn") || k.contains("animal") || k.contains("monster")) {
            return Category.MOBS;
        }
        if (k.contains("weather") || k.contains("fire") || k.contains("lava") || k.contains("water") || k.contains("ice") || k.contains("snow") || k.contains("lightning")) {
            return Category.ENVIRONMENT;
        }
        if (k.contains("entry") || k.contains("exit") || k.contains("teleport") || k.contains("portal")) {
            return Category.ACCESS;
        }

        return Category.MISC;
    }
}
