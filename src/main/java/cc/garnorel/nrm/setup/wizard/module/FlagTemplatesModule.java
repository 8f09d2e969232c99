/*
 * Runs the settings-template step of the setup wizard as a 54-slot screen with two modes: a paged
 * list of flag templates from the template repository, and a paged list of settings groups from
 * the runtime config. open() rebuilds the whole screen from session scratch values: the mode, a
 * separate page number for each mode, and the selected group. handleClick works out what was
 * clicked from the item's material, and for paper also its stripped display name. It then changes
 * scratch values, the repository or the plugin's config.yml, and either refreshes the screen or
 * routes elsewhere. Settings groups are created and deleted by editing the "settingsGroups" config
 * section, then saving and reloading the runtime so open() sees the change.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;
import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.PublishTemplate;
import cc.garnorel.nrm.model.Template;
import cc.garnorel.nrm.setup.gui.FlagTemplatesHolder;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;
import cc.garnorel.nrm.store.repo.TemplateRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Wizard module that holds no per-player state of its own; everything that must survive a redraw
 * lives in the WizardSession.
 */
public final class FlagTemplatesModule implements WizardModule {

    public static final String ID = "flag_templates";

    private static final String KEY_PAGE = "flagTemplatesPage";
    /**
     * Kept apart from KEY_PAGE so each mode remembers its own page when the player switches
     * between them.
     */
    private static final String KEY_GROUP_PAGE = "flagTemplatesGroupPage";
    /**
     * A missing or blank value is read as TEMPLATES by both open() and handleClick.
     */
    private static final String KEY_MODE = "flagTemplatesMode"; // TEMPLATES or GROUPS
    private static final String KEY_SELECTED_GROUP = "flagTemplatesSelectedGroup";

    /**
     * Must equal the length of the slots array in open(), which holds eight entry cells.
     */
    private static final int PAGE_SIZE = 8;

    private final NexusRegionManagerPlugin plugin;
    private final TemplateRepository templates;
    private final PublishTemplateStore publishTemplates;
    private final WizardInputService input;
    private final WizardRouter router;
    /**
     * Used for both the Back and the Setup Home buttons.
     */
    private final RegionTemplatesModule.RunnableHub backToHub;

    public FlagTemplatesModule(
            NexusRegionManagerPlugin plugin,
            TemplateRepository templates,
            PublishTemplateStore publishTemplates,
            WizardInputService input,
            WizardRouter router,
            RegionTemplatesModule.RunnableHub backToHub
    ) {
        this.plugin = plugin;
        this.templates = templates;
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
    public void open(Player player, WizardSession session) {
        // Six rows of nine slots; each call builds a fresh inventory, so nothing carries over from
        // an earlier render.
        Inventory inv = I18n.createInventory(new FlagTemplatesHolder(), 54, "Template Settings");
        WizardLayout.Footer footer = new WizardLayout.Footer(
                WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Return to setup hub")),
                WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                WizardGui.item(Material.ARROW, "§aNext", List.of("§7Go to Price Templates"))
        );
        // The shared layout is drawn first, and the module-specific items below overwrite the
        // slots they need.
        WizardLayout.apply(inv, session, router, WizardProgress.Step.FLAGS, footer, null);

        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        // Spacer panes; handleClick ignores them because it only acts on the materials it checks
        // for.
        inv.setItem(38, black); inv.setItem(39, black); inv.setItem(41, black); inv.setItem(42, black);

        // Right panel
        inv.setItem(19, WizardGui.item(Material.WRITABLE_BOOK, "§aCreate Settings Template", List.of(
                "§7Right-click to create",
                "§7Left-click to view templates"
        )));
        // Same material as the group entries, so handleClick tells this header apart by its
        // stripped display name "Settings Group ID".
        inv.setItem(28, WizardGui.item(Material.PAPER, "§bSettings Group ID", List.of(
                "§7Left-click to view groups",
                "§7Right-click to create group"
        )));

        // scroll controls
        inv.setItem(24, WizardGui.item(Material.COPPER_NUGGET, "§7Scroll Up", List.of()));
        inv.setItem(33, WizardGui.item(Material.GOLD_NUGGET, "§7Scroll Down", List.of()));
        inv.setItem(25, black);
        inv.setItem(34, black);

        String mode = session.scratchGet(KEY_MODE, String.class);
        if (mode == null || mode.isBlank()) mode = "TEMPLATES";
        // Reads the page for the active mode; null becomes 0, and Math.max clamps a negative value
        // to 0.
        int page = Math.max(0, session.scratchGet(mode.equals("GROUPS") ? KEY_GROUP_PAGE : KEY_PAGE, Integer.class) == null
                ? 0
                : session.scratchGet(mode.equals("GROUPS") ? KEY_GROUP_PAGE : KEY_PAGE, Integer.class));

        // Two rows of four cells, 20-23 and 29-32, filled in list order.
        int[] slots = new int[]{ 20, 21, 22, 23, 29, 30, 31, 32 };

        if (mode.equals("GROUPS")) {
            List<String> groups = new ArrayList<>(plugin.runtime().config().settingsGroups().keySet());
            // Config keys are sorted case-insensitively so the paging order stays stable between
            // renders.
            groups.sort(String.CASE_INSENSITIVE_ORDER);

            int total = groups.size();
            // Always at least one page; for example, 17 groups give ceil(17/8.0) = 3 pages, and 0
            // groups give 1.
            int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
            // Scroll Down raises the page with no upper bound, so an overshoot is clamped here and
            // written back, so the next scroll starts from a real page.
            if (page > totalPages - 1) {
                page = totalPages - 1;
                session.scratchPut(KEY_GROUP_PAGE, page);
            }
            // On page 2 of 17 groups: start = 16 and end = min(17, 24) = 17, so only one entry is
            // drawn.
            int start = page * PAGE_SIZE;
            int end = Math.min(total, start + PAGE_SIZE);

            int slotIdx = 0;
            String selectedGroup = session.scratchGet(KEY_SELECTED_GROUP, String.class);
            for (int i = start; i < end; i++) {
                String id = groups.get(i);
                // Selection is compared case-insensitively, matching how the name is compared
                // later on deletion.
                boolean selected = selectedGroup != null && selectedGroup.equalsIgnoreCase(id);
                ItemStack it = WizardGui.item(Material.PAPER, (selected ? "§a" : "§e") + id, List.of(
                        selected ? "§aSelected" : "§7Click to select"
                ));
                if (selected) {
                    // A hidden enchantment gives the selected entry a glint; if the meta change
                    // throws, the entry is still shown, just without the highlight.
                    try {
                        ItemMeta meta = it.getItemMeta();
                        if (meta != null) {
                            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                            it.setItemMeta(meta);
                        }
                    } catch (Exception ignored) {}
                }
                inv.setItem(slots[slotIdx++], it);
            }
            // Unused cells get a pane so the grid always shows eight cells.
            for (int i = slotIdx; i < slots.length; i++) inv.setItem(slots[i], black);

        } else {
            // Template ids are shown in the order the repository returns them; unlike groups, they
            // are not sorted here.
            List<String> ids = templates.listIds();

            int total = ids.size();
            int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
            if (page > totalPages - 1) {
                page = totalPages - 1;
                session.scratchPut(KEY_PAGE, page);
            }
            int start = page * PAGE_SIZE;
            int end = Math.min(total, start + PAGE_SIZE);

            int slotIdx = 0;
            for (int i = start; i < end; i++) {
                String id = ids.get(i);
                Template t = templates.get(id).orElse(null);
                // A listed id whose template cannot be loaded is still shown, with kind "?".
                String kind = t == null ? "?" : t.kind();

                // The selected template comes from a dedicated session field, not from scratch.
                boolean selected = session.selectedFlagTemplateId() != null && session.selectedFlagTemplateId().equalsIgnoreCase(id);
                ItemStack it = WizardGui.item(Material.BOOK, (selected ? "§a" : "§d") + id, List.of(
                        "§7Kind: §f" + kind,
                        selected ? "§aSelected" : "§7Left-click: select",
                        "§7Shift-left: edit",
                        "§7Right-click: delete"
                ));
                if (selected) {
                    try {
                        ItemMeta meta = it.getItemMeta();
                        if (meta != null) {
                            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                            it.setItemMeta(meta);
                        }
                    } catch (Exception ignored) {}
                }
                inv.setItem(slots[slotIdx++], it);
            }
            for (int i = slotIdx; i < slots.length; i++) inv.setItem(slots[i], black);
        }

        // Opening the new inventory replaces whatever screen the player had open.
        player.openInventory(inv);
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        // Clicks from anything other than a player are ignored.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        // Footer routing depends on material alone, so any item of these three materials acts as a
        // footer button.
        if (it.getType() == Material.BARRIER) { backToHub.open(p); return; }
        if (it.getType() == Material.NETHER_STAR) { backToHub.open(p); return; }
        if (it.getType() == Material.ARROW) { router.goTo(p, "price_templates"); return; }

        // Copper scrolls up and stops at page 0; gold adds one. For example, with 3 pages, a gold
        // click on page 2 stores 3, and open() clamps that back to 2.
        if (it.getType() == Material.COPPER_NUGGET || it.getType() == Material.GOLD_NUGGET) {
            String mode = session.scratchGet(KEY_MODE, String.class);
            if (mode == null || mode.isBlank()) mode = "TEMPLATES";
            String key = mode.equals("GROUPS") ? KEY_GROUP_PAGE : KEY_PAGE;
            int page = Math.max(0, session.scratchGet(key, Integer.class) == null ? 0 : session.scratchGet(key, Integer.class));
            if (it.getType() == Material.COPPER_NUGGET) page = Math.max(0, page - 1);
            else page = page + 1;
            session.scratchPut(key, page);
            router.refresh(p);
            return;
        }

        if (it.getType() == Material.WRITABLE_BOOK) {
            if (e.getClick().isRightClick()) {
                // The text prompt only calls the callback for input that passes isValidId.
                input.promptText(p, "Create Template Settings", "", FlagTemplatesModule::isValidId, raw -> {
                    String id = raw.trim();
                    // Defaults
                    NRMConfig.Defaults defaults = plugin.runtime().config().defaults();
                    // Looks up the defaults for the configured default template id; if none are
                    // set, it builds a fallback with priority 50 and the configured settings group
                    // and entity profile.
                    NRMConfig.TemplateDefaults def = plugin.runtime().config().templateDefaults()
                            .getOrDefault(defaults.templateId(), new NRMConfig.TemplateDefaults(50, defaults.settingsGroupId(), defaults.entityProfileId(), false, true));
                    // The new id is passed to the repository together with a shop template built
                    // from those defaults.
                    templates.ensureDefaultIfMissing(id, TemplateRepository.defaultShopTemplate(id, def.regionPriority(), def.flagGroupId(), def.entityProfileId(), def.hotel(), def.allowOwnerFlagEdits()));
                    // The new template becomes the selection before the screen is reopened, so it
                    // shows highlighted.
                    session.setSelectedFlagTemplateId(id);
                    p.sendMessage(I18n.t("§aCreated template settings: §f" + id));
                    router.goTo(p, ID);
                });
            } else {
                // A left click on the header only switches mode; the page stored for that mode is
                // kept.
                session.scratchPut(KEY_MODE, "TEMPLATES");
                router.refresh(p);
            }
            return;
        }

        // The header check must come before the general paper branch, or header clicks would be
        // read as group entries.
        if (it.getType() == Material.PAPER && "Settings Group ID".equalsIgnoreCase(WizardGui.stripColor(WizardGui.displayName(it)))) {
            if (e.getClick().isRightClick()) {
                input.promptText(p, "Create Settings Group", "", FlagTemplatesModule::isValidId, raw -> {
                    String id = raw.trim();
                    // Bukkit configuration uses '.' as its path separator, so an id with a dot
                    // would create nested sections instead of one group.
                    if (id.indexOf('.') >= 0) {
                        p.sendMessage(I18n.t("§cSettings group id cannot contain '.'"));
                        router.goTo(p, ID);
                        return;
                    }
                    // Create it with a baseline section in config.yml.
                    FileConfiguration cfg = plugin.getConfig();
                    ConfigurationSection sec = cfg.getConfigurationSection("settingsGroups");
                    if (sec == null) sec = cfg.createSection("settingsGroups");
                    // An existing group is left untouched, but it is still selected below and the
                    // "created" message is still sent.
                    if (sec.getConfigurationSection(id) == null) {
                        ConfigurationSection created = sec.createSection(id);
                        ConfigurationSection base = created.createSection("baseline");
                        // Fall back to 'shop_default' when 'settings_default' is missing.
                        NRMConfig.SettingsGroup def = plugin.runtime().config().settingsGroups().get("settings_default");
                        if (def == null) def = plugin.runtime().config().settingsGroups().get("shop_default");
                        if (def != null) {
                            // Copy baseline
                            for (Map.Entry<String, String> em : def.baselineFlags().entrySet()) {
                                base.set(em.getKey(), em.getValue());
                            }
                            created.set("unlocked", new ArrayList<>(def.unlockedFlags()));
                        } else {
                            created.set("unlocked", new ArrayList<>());
                        }
                        // Saving before reloading matters: the reload rebuilds settingsGroups(),
                        // which open() lists, so the new group only appears after both steps.
                        plugin.saveConfig();
                        plugin.runtime().reload();
                    }
                    session.scratchPut(KEY_SELECTED_GROUP, id);
                    // Both selection keys are written together; deletion clears both together.
                    session.scratchPut("settingsGroupSelection", id);
                    p.sendMessage(I18n.t("§aCreated settings group: §f" + id));
                    router.goTo(p, ID);
                });
            } else {
                session.scratchPut(KEY_MODE, "GROUPS");
                router.refresh(p);
            }
            return;
        }

        // group entry click
        if (it.getType() == Material.PAPER) {
            // Paper reaching this point is a group entry only in GROUPS mode; in TEMPLATES mode it
            // falls through to the BOOK check and is ignored.
            String mode = session.scratchGet(KEY_MODE, String.class);
            if (mode == null || mode.isBlank()) mode = "TEMPLATES";
            if (mode.equals("GROUPS")) {
                String id = WizardGui.stripColor(WizardGui.displayName(it));
                if (id == null || id.isBlank()) return;

                // Shift is checked before the right-click test, so a shift-right click opens the
                // editor instead of deleting.
                if (e.isShiftClick()) {
                    session.scratchPut("editingSettingsGroupId", id);
                    router.goTo(p, "settings_group_hub");
                    return;
                }

                if (e.getClick().isRightClick()) {
                    // Delete group (do not allow deleting the default)
                    if ("settings_default".equalsIgnoreCase(id)) {
                        p.sendMessage(I18n.t("§cYou cannot delete the default settings group."));
                        return;
                    }
                    FileConfiguration cfg = plugin.getConfig();
                    ConfigurationSection sec = cfg.getConfigurationSection("settingsGroups");
                    // The section is removed and the runtime reloaded only if it exists; the
                    // "deleted" message and the refresh happen either way.
                    if (sec != null && sec.getConfigurationSection(id) != null) {
                        sec.set(id, null);
                        plugin.saveConfig();
                        plugin.runtime().reload();
                    }
                    if (id.equalsIgnoreCase(session.scratchGet(KEY_SELECTED_GROUP, String.class))) {
                        session.scratchRemove(KEY_SELECTED_GROUP);
                        session.scratchRemove("settingsGroupSelection");
                    }
                    p.sendMessage(I18n.t("§aDeleted settings group: §f" + id));
                    router.refresh(p);
                    return;
                }

                // Same key as KEY_SELECTED_GROUP, written as a literal.
                session.scratchPut("flagTemplatesSelectedGroup", id);
                session.scratchPut("settingsGroupSelection", id);
                p.sendMessage(I18n.t("§aSelected settings group: §f" + id));
                router.refresh(p);
                return;
            }
        }

        // Anything other than a template book has no action.
        if (it.getType() != Material.BOOK) return;

        // Stripping colour removes the §a or §d prefix that open() added, leaving the plain
        // template id.
        String id = WizardGui.stripColor(WizardGui.displayName(it));
        if (id == null || id.isBlank()) return;

        if (e.getClick().isRightClick()) {
            // Deletion is refused while any publish template refers to this id, compared
            // case-insensitively.
            if (usedFlagTemplates().stream().anyMatch(id::equalsIgnoreCase)) {
                p.sendMessage(I18n.t("§cThis template settings entry is used by a publish template: §f" + id));
                return;
            }
            templates.delete(id);
            // Clears the selection if it pointed at the deleted id, so the screen never highlights
            // a template that no longer exists.
            if (session.selectedFlagTemplateId() != null && session.selectedFlagTemplateId().equalsIgnoreCase(id)) {
                session.setSelectedFlagTemplateId(null);
            }
            p.sendMessage(I18n.t("§aDeleted template settings: §f" + id));
            router.goTo(p, ID);
            return;
        }
        if (e.isShiftClick()) {
            // The id is handed over in scratch for the flag_template_edit module.
            session.scratchPut("editingFlagTemplate", id);
            router.goTo(p, "flag_template_edit");
        } else {
            session.setSelectedFlagTemplateId(id);
            p.sendMessage(I18n.t("§aSelected template settings: §f" + id));
            router.goTo(p, ID);
        }
    }

    /**
     * Collects the flag template ids that publish templates refer to, skipping missing entries and
     * null or blank ids; ids are stored as written, and the caller compares them
     * case-insensitively.
     */
    private Set<String> usedFlagTemplates() {
        Set<String> used = new HashSet<>();
        for (String pid : publishTemplates.listIds()) {
            PublishTemplate pt = publishTemplates.get(pid);
            if (pt == null) continue;
            if (pt.flagTemplateId() != null && !pt.flagTemplateId().isBlank()) used.add(pt.flagTemplateId());
        }
        return used;
    }

    /**
     * Trimmed input must be 2 to 64 characters long; for example, "  a " trims to "a" and is
     * rejected, while "a b" passes because inner spaces are allowed.
     */
    private static boolean isValidId(String raw) {
        if (raw == null) return false;
        String s = raw.trim();
        if (s.length() < 2 || s.length() > 64) return false;
        return !s.isBlank();
    }
}
