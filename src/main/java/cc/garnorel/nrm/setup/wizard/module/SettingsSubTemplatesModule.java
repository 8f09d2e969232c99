/*
 * Builds and drives a chest-GUI wizard step that lists either settings sub-templates from the
 * template repository or settings groups from the plugin config, eight per page, and reacts to
 * clicks on that list. open reads the session scratch values for mode, page and selected group,
 * clamps the page, and fills two rows of four slots. handleClick dispatches on the clicked item's
 * material, updates the session scratch or selection, edits the repository or the config file, and
 * then has the router refresh or reopen this step. The two methods share state only through
 * WizardSession, so whatever handleClick stores is what the next open renders. New names come from
 * the input service's prompt, and both of its callbacks return to this step.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;
import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.setup.gui.SettingsSubTemplatesHolder;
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
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One instance serves every player; per-player state lives in the WizardSession passed to each
 * call, never in fields, which are all set once in the constructor.
 */
public final class SettingsSubTemplatesModule implements WizardModule {
    /**
     * Route id that the prompt callbacks and the selection paths pass to router.goTo to reopen
     * this step.
     */
    public static final String ID = "settings_sub_templates";

    /**
     * Scratch key for the zero-based page of the templates list; the groups list keeps its page
     * under the next key, so switching mode keeps each list's position.
     */
    private static final String KEY_PAGE = "settingsSubTemplatesPage";
    private static final String KEY_GROUP_PAGE = "settingsSubTemplatesGroupPage";
    /**
     * Holds "TEMPLATES" or "GROUPS"; every reader treats a missing or blank value as TEMPLATES.
     */
    private static final String KEY_MODE = "settingsSubTemplatesMode";
    /**
     * Name of the highlighted group; handleClick also writes the same id under
     * settingsGroupSelection and clears both together.
     */
    private static final String KEY_SELECTED_GROUP = "settingsSubTemplatesSelectedGroup";

    /**
     * Must equal the number of list slots in open, since each page writes one item per slot by
     * index.
     */
    private static final int PAGE_SIZE = 8;

    private final NexusRegionManagerPlugin plugin;
    private final TemplateRepository templates;
    private final PublishTemplateStore publishTemplates;
    private final WizardInputService input;
    private final WizardRouter router;
    /**
     * Called for both Back and Setup Home, which lead to the same place.
     */
    private final RunnableHub backToHub;

    /**
     * Callback that opens the setup hub for a player, supplied by whoever constructs this module.
     */
    @FunctionalInterface
    public interface RunnableHub { void open(Player p); }

    public SettingsSubTemplatesModule(
            NexusRegionManagerPlugin plugin,
            TemplateRepository templates,
            PublishTemplateStore publishTemplates,
            WizardInputService input,
            WizardRouter router,
            RunnableHub backToHub
    ) {
        this.plugin = plugin;
        this.templates = templates;
        this.publishTemplates = publishTemplates;
        this.input = input;
        this.router = router;
        this.backToHub = backToHub;
    }

    @Override public String id() { return ID; }

    @Override
    public void open(Player player, WizardSession session) {
        Inventory inv = I18n.createInventory(new SettingsSubTemplatesHolder(), WizardLayout.SIZE, "Settings Sub-Templates");

        // The footer buttons are later matched only by material: barrier, nether star and arrow.
        WizardLayout.apply(inv, session, router, WizardProgress.Step.FLAGS,
                new WizardLayout.Footer(
                        WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Return to setup hub")),
                        WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                        WizardGui.item(Material.ARROW, "§aNext", List.of("§7Go to Price Sub-Templates"))
                ),
                null
        );

        // One filler pane is placed in several slots; clicks on it match no branch in handleClick
        // and so do nothing.
        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        inv.setItem(38, black);
        inv.setItem(39, black);
        inv.setItem(41, black);
        inv.setItem(42, black);

        // Side icons
        inv.setItem(19, WizardGui.item(Material.WRITABLE_BOOK, "§aCreate Settings Sub-Template", List.of("§7Right-click to create", "§7Left-click to view sub-templates")));
        // handleClick tells this icon apart from the group entries, which are also paper, by its
        // raw slot 28.
        inv.setItem(28, WizardGui.item(Material.PAPER, "§bSettings Group ID", List.of("§7Left-click to view groups", "§7Right-click to create group")));

        // Scrolling symbols
        inv.setItem(24, WizardGui.item(Material.IRON_NUGGET, "§7Scroll Up", List.of()));
        // Both nuggets act on whichever list the current mode shows.
        inv.setItem(33, WizardGui.item(Material.GOLD_NUGGET, "§7Scroll Down", List.of()));
        inv.setItem(25, black);
        inv.setItem(34, black);

        String mode = session.scratchGet(KEY_MODE, String.class);
        if (mode == null || mode.isBlank()) mode = "TEMPLATES";
        // Uses the page key for the current mode; a missing value counts as 0 and a negative one
        // is raised to 0. The upper bound is applied inside each branch, where the item count is
        // known.
        int page = Math.max(0,
                session.scratchGet(mode.equals("GROUPS") ? KEY_GROUP_PAGE : KEY_PAGE, Integer.class) == null
                        ? 0
                        : session.scratchGet(mode.equals("GROUPS") ? KEY_GROUP_PAGE : KEY_PAGE, Integer.class));

        // Two rows of four: slots 20 to 23 and 29 to 32.
        int[] slots = {20, 21, 22, 23, 29, 30, 31, 32};

        if (mode.equals("GROUPS")) {
            // Group ids are the keys of the runtime config's settingsGroups, sorted
            // case-insensitively so the order stays stable from page to page.
            List<String> groups = new ArrayList<>(plugin.runtime().config().settingsGroups().keySet());
            groups.sort(String.CASE_INSENSITIVE_ORDER);

            int total = groups.size();
            // Example: 10 groups give ceil(10 / 8) = 2 pages; an empty list still counts as one
            // page, so the clamp below never yields -1.
            int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
            // Scroll Down increments without a limit, so an oversized page is pulled back to the
            // last one and written back; a stored 5 with 2 pages becomes 1, and the next Scroll Up
            // then lands on page 0.
            if (page > totalPages - 1) {
                page = totalPages - 1;
                session.scratchPut(KEY_GROUP_PAGE, page);
            }

            // With page 1 of 10 groups, start is 8 and end is 10, so slots 20 and 21 get items and
            // the padding loop fills 22 through 32 with panes.
            int start = page * PAGE_SIZE;
            int end = Math.min(total, start + PAGE_SIZE);

            int slotIdx = 0;
            String selectedGroup = session.scratchGet(KEY_SELECTED_GROUP, String.class);

            for (int i = start; i < end; i++) {
                String id = groups.get(i);

                boolean selected = selectedGroup != null && selectedGroup.equalsIgnoreCase(id);
                // The id passed as the value is what WizardGui.value reads back on click, so the
                // colored display name is never parsed.
                ItemStack it = WizardGui.valueItem(
                        Material.PAPER,
                        id,
                        (selected ? "§a" : "§e") + id,
                        List.of(selected ? "§aSelected" : "§7Click to select")
                );

                // A hidden Unbreaking enchantment gives the selected item the enchant glint
                // without an enchant line; any failure just leaves the item without a glint.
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

            // Pads the unused list slots with panes on a short last page.
            for (int i = slotIdx; i < slots.length; i++) inv.setItem(slots[i], black);

        } else {
            // Templates are shown in the repository's own order; no sort is applied here.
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

                // A listed id with no stored template shows its kind as ?.
                var t = templates.get(id).orElse(null);
                String kind = (t == null) ? "?" : t.kind();

                // Template selection is the session's flag template id, not a scratch value, and
                // it is compared ignoring case.
                boolean selected = session.selectedFlagTemplateId() != null && session.selectedFlagTemplateId().equalsIgnoreCase(id);
                // For default templates the last lore line says they cannot be deleted instead of
                // giving the delete hint, matching the guard in handleClick.
                ItemStack it = WizardGui.valueItem(
                        Material.BOOK,
                        id,
                        (selected ? "§a" : "§d") + id,
                        List.of(
                                "§7Kind: §f" + kind,
                                selected ? "§aSelected" : "§7Left-click: select",
                                "§7Shift-left: edit",
                                templates.isDefault(id) ? "§7Default template: cannot be deleted" : "§7Right-click: delete"
                        )
                );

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

        player.openInventory(inv);
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        // Ignores clicks by non-players and on empty slots; everything else is dispatched by
        // material, so the order of the checks below decides which branch an item reaches.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        if (it.getType() == Material.BARRIER) {
            backToHub.open(p);
            return;
        }

        if (it.getType() == Material.NETHER_STAR) {
            backToHub.open(p);
            return;
        }

        if (it.getType() == Material.ARROW) {
            // Next always goes to the price sub-templates step, whatever is selected here.
            router.goTo(p, "price_sub_templates");
            return;
        }

        if (it.getType() == Material.IRON_NUGGET || it.getType() == Material.GOLD_NUGGET) {
            String mode = session.scratchGet(KEY_MODE, String.class);
            if (mode == null || mode.isBlank()) mode = "TEMPLATES";
            String key = mode.equals("GROUPS") ? KEY_GROUP_PAGE : KEY_PAGE;
            // Only the page of the list the current mode shows is changed.
            int page = Math.max(0, session.scratchGet(key, Integer.class) == null ? 0 : session.scratchGet(key, Integer.class));
            // Up stops at 0; Down has no upper bound here and relies on open to clamp it.
            if (it.getType() == Material.IRON_NUGGET) session.scratchPut(key, Math.max(0, page - 1));
            else session.scratchPut(key, page + 1);
            router.refresh(p);
            return;
        }

        if (it.getType() == Material.WRITABLE_BOOK) {
            // Right-click prompts for a new template name; left-click switches the list to
            // templates.
            if (e.getClick().isRightClick()) {
                // The validator rejects bad names before the accept callback runs; cancelling
                // reopens this step.
                input.promptName(
                        p,
                        "Create Settings Sub-Template",
                        "",
                        SettingsSubTemplatesModule::isValidId,
                        raw -> {
                            String newId = raw.trim();

                            // Checked before ensureDefaultIfMissing runs, since afterwards the id
                            // would always exist and nothing would be tracked.
                            boolean newTemplate = templates.get(newId).isEmpty();

                            // Create a new independent settings template
                            var defaults = plugin.runtime().config().defaults();
                            // Values come from the templateDefaults entry for the configured
                            // default template id; without one, priority 50, the default settings
                            // group and entity profile, false and true are used.
                            var def = plugin.runtime().config().templateDefaults()
                                    .getOrDefault(defaults.templateId(),
                                            new NRMConfig.TemplateDefaults(50, defaults.settingsGroupId(), defaults.entityProfileId(), false, true));

                            // Builds a shop template from those values and passes it to
                            // ensureDefaultIfMissing under the new id.
                            templates.ensureDefaultIfMissing(newId, TemplateRepository.defaultShopTemplate(
                                    newId,
                                    def.regionPriority(),
                                    def.flagGroupId(),
                                    def.entityProfileId(),
                                    def.hotel(),
                                    def.allowOwnerFlagEdits()
                            ));

                            // The id becomes the selection whether or not it already existed, so
                            // it shows highlighted when this step reopens.
                            session.setSelectedFlagTemplateId(newId);

                            // Only track as created if it did not exist before.
                            if (newTemplate) {
                                session.trackCreated("settings", newId);
                            }
                            p.sendMessage(I18n.t("§aCreated settings sub-template: §f" + newId));
                            router.goTo(p, SettingsSubTemplatesModule.ID);
                        },
                        () -> router.goTo(p, SettingsSubTemplatesModule.ID)
                );
            } else {
                session.scratchPut(KEY_MODE, "TEMPLATES");
                router.refresh(p);
            }
            return;
        }

        // Must come before the generic paper check, or the group icon would be read as a group
        // entry.
        if (it.getType() == Material.PAPER && e.getRawSlot() == 28) {
            if (e.getClick().isRightClick()) {
                input.promptName(
                        p,
                        "Create Settings Group",
                        "",
                        SettingsSubTemplatesModule::isValidId,
                        raw -> {
                            String newId = raw.trim();
                            // Bukkit configuration paths split on '.', so a dotted id would create
                            // nested sections instead of one group.
                            if (newId.indexOf('.') >= 0) {
                                p.sendMessage(I18n.t("§cSettings group id cannot contain '.'"));
                                router.goTo(p, SettingsSubTemplatesModule.ID);
                                return;
                            }

                            var cfg = plugin.getConfig();
                            var sec = cfg.getConfigurationSection("settingsGroups");
                            // Creates the settingsGroups section if the config has none yet.
                            if (sec == null) sec = cfg.createSection("settingsGroups");

                            // An existing group is left unchanged, but it is still selected and
                            // reported as created below.
                            if (sec.getConfigurationSection(newId) == null) {
                                var created = sec.createSection(newId);
                                var base = created.createSection("baseline");

                                // A new group copies the baseline flags and the unlocked list from
                                // settings_default, or else from shop_default; with neither, its
                                // baseline is empty and unlocked is an empty list.
                                var def = plugin.runtime().config().settingsGroups().get("settings_default");
                                if (def == null) def = plugin.runtime().config().settingsGroups().get("shop_default");
                                if (def != null) {
                                    for (var entry : def.baselineFlags().entrySet()) {
                                        base.set(entry.getKey(), entry.getValue());
                                    }
                                    created.set("unlocked", new ArrayList<>(def.unlockedFlags()));
                                } else {
                                    created.set("unlocked", new ArrayList<>());
                                }

                                // Saves the file, then reloads the runtime, whose settingsGroups
                                // open lists.
                                plugin.saveConfig();
                                plugin.runtime().reload();
                            }

                            session.scratchPut(KEY_SELECTED_GROUP, newId);
                            // Written under both keys; deleting the selected group clears both.
                            session.scratchPut("settingsGroupSelection", newId);
                            p.sendMessage(I18n.t("§aCreated settings group: §f" + newId));
                            router.goTo(p, SettingsSubTemplatesModule.ID);
                        },
                        () -> router.goTo(p, SettingsSubTemplatesModule.ID)
                );
            } else {
                session.scratchPut(KEY_MODE, "GROUPS");
                router.refresh(p);
            }
            return;
        }

        if (it.getType() == Material.PAPER) {
            // Paper entries act as groups only in GROUPS mode; in TEMPLATES mode the click falls
            // through and matches nothing.
            String mode = session.scratchGet(KEY_MODE, String.class);
            if (mode == null || mode.isBlank()) mode = "TEMPLATES";
            if (mode.equals("GROUPS")) {
                String id = WizardGui.value(it);
                // Items without a stored value are ignored.
                if (id == null || id.isBlank()) return;

                // Shift is checked before right-click, so a shift-right-click opens the group
                // editor instead of deleting.
                if (e.isShiftClick()) {
                    session.scratchPut("editingSettingsGroupId", id);
                    router.goTo(p, "settings_group_hub");
                    return;
                }

                if (e.getClick().isRightClick()) {
                    // Delete normal group (but never default)
                    if ("settings_default".equalsIgnoreCase(id)) {
                        p.sendMessage(I18n.t("§cYou cannot delete the default settings group."));
                        return;
                    }
                    // settings_default is protected, compared ignoring case; any other group is
                    // removed by setting its path to null, then saved and reloaded as on creation.
                    var cfg = plugin.getConfig();
                    var sec = cfg.getConfigurationSection("settingsGroups");
                    if (sec != null && sec.getConfigurationSection(id) != null) {
                        sec.set(id, null);
                        plugin.saveConfig();
                        plugin.runtime().reload();
                    }
                    // Clears the selection only when the deleted id matches it, ignoring case.
                    if (id.equalsIgnoreCase(session.scratchGet(KEY_SELECTED_GROUP, String.class))) {
                        session.scratchRemove(KEY_SELECTED_GROUP);
                        session.scratchRemove("settingsGroupSelection");
                    }
                    // The message is sent even when no such section existed.
                    p.sendMessage(I18n.t("§aDeleted settings group: §f" + id));
                    router.refresh(p);
                    return;
                }

                session.scratchPut(KEY_SELECTED_GROUP, id);
                session.scratchPut("settingsGroupSelection", id);
                p.sendMessage(I18n.t("§aSelected settings group: §f" + id));
                router.refresh(p);
                return;
            }
        }

        // Book entries are only drawn in TEMPLATES mode.
        if (it.getType() == Material.BOOK) {
            String id = WizardGui.value(it);
            if (id == null || id.isBlank()) return;

            // Right-click is checked before shift, so a shift-right-click deletes instead of
            // opening the editor.
            if (e.getClick().isRightClick()) {
                // Delete template (but never default)
                if (templates.isDefault(id)) {
                    p.sendMessage(I18n.t("§cYou cannot delete the default settings template."));
                    return;
                }

                // Refuse deletion while a published template still uses it.
                if (router.blockPublishedTemplateDeletion(p, "settings", id)) {
                    return;
                }

                // Reached only when both guards pass: the template is not a default and the router
                // did not block it for a published template.
                templates.delete(id);
                // If it was selected, clear selection
                if (session.selectedFlagTemplateId() != null && session.selectedFlagTemplateId().equalsIgnoreCase(id)) {
                    // Clears the selection so the session no longer points at the deleted id.
                    session.setSelectedFlagTemplateId(null);
                }
                p.sendMessage(I18n.t("§aDeleted settings sub-template: §f" + id));
                router.goTo(p, SettingsSubTemplatesModule.ID);
                return;
            }

            if (e.isShiftClick()) {
                // Hands the id to the edit step through the session scratch.
                session.scratchPut("editingSettingsSubTemplate", id);
                router.goTo(p, "settings_sub_template_edit");
                return;
            }

            // A plain left-click selects, replacing any earlier selection.
            session.setSelectedFlagTemplateId(id);
            p.sendMessage(I18n.t("§aSelected settings sub-template: §f" + id));
            router.goTo(p, SettingsSubTemplatesModule.ID);
        }
    }

    /**
     * Collects the flag template ids referenced by publish templates, skipping entries that return
     * null and blank ids; duplicates collapse in the set, and ids that differ only in case stay
     * separate.
     */
    private Set<String> usedFlagTemplates() {
        Set<String> used = new HashSet<>();
        for (String id : publishTemplates.listIds()) {
            var pt = publishTemplates.get(id);
            if (pt == null) continue;
            if (pt.flagTemplateId() != null && !pt.flagTemplateId().isBlank()) {
                used.add(pt.flagTemplateId());
            }
        }
        return used;
    }

    /**
     * Accepts names whose trimmed length is 2 to 64; the callbacks trim again before using the
     * name.
     */
    private static boolean isValidId(String raw) {
        if (raw == null) return false;
        String s = raw.trim();
        if (s.length() < 2 || s.length() > 64) return false;
        return !s.isBlank();
    }
}
