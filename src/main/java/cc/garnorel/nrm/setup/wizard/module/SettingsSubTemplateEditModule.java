/*
 * Shows a 54-slot editor for a single template, whose id is held in session scratch under
 * "editingSettingsSubTemplate". It lets the player change the template's settings group, region
 * priority, entity profile and hotel flag. Every edit builds a new Template that copies all other
 * fields, upserts it through TemplateRepository and refreshes the menu. open first applies any
 * pending group pick found under the scratch key "settingsGroupSelection". When the id or the
 * template is missing, the player is sent back to the sub-template list.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.Template;
import cc.garnorel.nrm.setup.gui.SettingsSubTemplateEditHolder;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;
import cc.garnorel.nrm.store.repo.TemplateRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Settings sub-template editor (54 slots).
 */
public final class SettingsSubTemplateEditModule implements WizardModule {
    public static final String ID = "settings_sub_template_edit";

    private final NexusRegionManagerPlugin plugin;
    private final TemplateRepository templates;
    private final WizardInputService input;
    private final WizardRouter router;
    private final Consumer<Player> openHub;

    public SettingsSubTemplateEditModule(NexusRegionManagerPlugin plugin, TemplateRepository templates, WizardInputService input, WizardRouter router, Consumer<Player> openHub) {
        this.plugin = plugin;
        this.templates = templates;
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
        // Without an id there is no template to edit, so the player returns to the list.
        String id = session.scratchGet("editingSettingsSubTemplate", String.class);
        if (id == null || id.isBlank()) {
            this.router.goTo(player, "settings_sub_templates");
            return;
        }

        Template t = this.templates.get(id).orElse(null);
        if (t == null) {
            player.sendMessage(I18n.t("§cSettings sub-template not found."));
            this.router.goTo(player, "settings_sub_templates");
            return;
        }

        // A pending group pick is written to the template once. The scratch entry is then set to
        // null, so later refreshes do not apply it again.
        String picked = session.scratchGet("settingsGroupSelection", String.class);
        if (picked != null && !picked.isBlank()) {
            // Template arguments run in this order: id, kind, priority, flag group, entity
            // profile, hotel, owner flag edits, created time. Only the flag group position changes
            // here.
            Template updated = new Template(t.id(), t.kind(), t.regionPriority(), picked, t.entityProfileId(), t.hotel(), t.allowOwnerFlagEdits(), t.createdAt());
            this.templates.upsert(updated);
            session.scratchPut("settingsGroupSelection", null);
            t = updated;
        }

        Inventory inv = I18n.createInventory(new SettingsSubTemplateEditHolder(), 54, "Settings Sub-Template Editor");
        // The fill runs first, so the items set afterwards replace whatever it put in those slots.
        WizardGui.fill(inv);
        WizardLayout.apply(inv, session, this.router, WizardProgress.Step.FLAGS, new WizardLayout.Footer(WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Back to settings sub-templates")), WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")), null));

        String groupId = t.flagGroupId();
        // A null or blank group is shown as "settings_default", the same fallback the cycle button
        // uses.
        if (groupId == null || groupId.isBlank()) {
            groupId = "settings_default";
        }

        inv.setItem(19, WizardGui.item(Material.WHITE_BANNER, "§eSettings Group: §f" + groupId, List.of("§7Associated group ID", "§7Default: §fsettings_default", "§7Click to cycle")));
        inv.setItem(21, WizardGui.item(Material.REPEATER, "§ePriority: §f" + t.regionPriority(), List.of("§7Click to set")));
        inv.setItem(22, WizardGui.item(Material.AXOLOTL_SPAWN_EGG, "§eEntities: §f" + WizardGui.nullSafe(t.entityProfileId()), List.of("§7Click to set")));
        inv.setItem(23, WizardGui.item(Material.CHERRY_DOOR, "§eHotel: " + (t.hotel() ? "§aON" : "§cOFF"), List.of("§7Click to toggle")));
        inv.setItem(24, WizardGui.item(Material.IRON_NUGGET, "§7Scroll Up", List.of()));
        inv.setItem(33, WizardGui.item(Material.GOLD_NUGGET, "§7Scroll Down", List.of()));

        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        inv.setItem(25, black);
        inv.setItem(28, black);
        inv.setItem(34, black);
        inv.setItem(38, black);
        inv.setItem(39, black);
        inv.setItem(41, black);
        inv.setItem(42, black);
        inv.setItem(43, black);

        player.openInventory(inv);
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        if (!(e.getWhoClicked() instanceof Player p)) {
            return;
        }
        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) {
            return;
        }
        // Back and home are handled before the template is loaded, so they work even when the id
        // or template is gone.
        if (it.getType() == Material.BARRIER) {
            this.router.goTo(p, "settings_sub_templates");
            return;
        }
        if (it.getType() == Material.NETHER_STAR) {
            this.openHub.accept(p);
            return;
        }

        String id = session.scratchGet("editingSettingsSubTemplate", String.class);
        if (id == null) {
            this.router.goTo(p, "settings_sub_templates");
            return;
        }
        // The template is loaded again on every click. The prompt callbacks below copy the other
        // fields from this copy of t as it was at click time.
        Template t = this.templates.get(id).orElse(null);
        if (t == null) {
            p.sendMessage(I18n.t("§cSettings sub-template not found."));
            this.router.goTo(p, "settings_sub_templates");
            return;
        }

        switch (it.getType()) {
            // Prompts for an integer with "0" as the default and stores it as the region priority;
            // no cancel callback is passed.
            case REPEATER -> this.input.promptInt(p, "Set Priority", "0", v -> {
                Template updated = new Template(t.id(), t.kind(), v, t.flagGroupId(), t.entityProfileId(), t.hotel(), t.allowOwnerFlagEdits(), t.createdAt());
                this.templates.upsert(updated);
                this.router.refresh(p);
            });
            // Cycles through the group ids sorted case-insensitively, using only
            // "settings_default" when none are configured.
            case WHITE_BANNER -> {
                List<String> groups = new ArrayList<>(this.plugin.runtime().config().settingsGroups().keySet());
                groups.sort(String.CASE_INSENSITIVE_ORDER);
                if (groups.isEmpty()) {
                    groups.add("settings_default");
                }
                String cur = t.flagGroupId();
                if (cur == null || cur.isBlank()) {
                    cur = "settings_default";
                }
                // A current id that is not in the list gives -1, which wraps to index 0. Example:
                // groups [a, b, c] and current c give (2 + 1) % 3 = 0, so a comes next.
                int idx = groups.indexOf(cur);
                String next = groups.get((idx + 1) % groups.size());
                Template updated = new Template(t.id(), t.kind(), t.regionPriority(), next, t.entityProfileId(), t.hotel(), t.allowOwnerFlagEdits(), t.createdAt());
                this.templates.upsert(updated);
                this.router.refresh(p);
            }
            // Blank input is rejected, an accepted value is trimmed before it is stored, and
            // cancelling redraws the menu.
            case AXOLOTL_SPAWN_EGG -> this.input.promptName(p, "Entity Profile", "", s -> !s.isBlank(), v -> {
                Template updated = new Template(t.id(), t.kind(), t.regionPriority(), t.flagGroupId(), v.trim(), t.hotel(), t.allowOwnerFlagEdits(), t.createdAt());
                this.templates.upsert(updated);
                this.router.refresh(p);
            }, () -> this.router.refresh(p));
            // Flips the hotel flag and saves the template at once, with no prompt.
            case CHERRY_DOOR -> {
                Template updated = new Template(t.id(), t.kind(), t.regionPriority(), t.flagGroupId(), t.entityProfileId(), !t.hotel(), t.allowOwnerFlagEdits(), t.createdAt());
                this.templates.upsert(updated);
                this.router.refresh(p);
            }
            // The scroll nuggets, the glass panes and any other item do nothing on click.
            case IRON_NUGGET, GOLD_NUGGET -> {
            }
            default -> {
            }
        }
    }
}
