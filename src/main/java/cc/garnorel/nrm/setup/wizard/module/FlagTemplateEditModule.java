/*
 * Wizard step that edits one flag template's settings: settings group, region priority, entity
 * profile and hotel toggle. open reads the template id from the session scratch key
 * "editingFlagTemplate" and falls back to the "flag_templates" step when that id is missing or
 * unknown. It then applies any pending "settingsGroupSelection" and draws a 54-slot inventory.
 * handleClick dispatches on the clicked item's material, saves a rebuilt Template through the
 * repository for each change, then calls router.refresh. Template is rebuilt field by field on
 * every edit, so each constructor call must pass the unchanged fields through.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.Template;
import cc.garnorel.nrm.setup.gui.FlagTemplateEditHolder;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;
import cc.garnorel.nrm.store.repo.TemplateRepository;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class FlagTemplateEditModule implements WizardModule {

    /**
     * Returned by id() as this step's key.
     */
    public static final String ID = "flag_template_edit";

    private final NexusRegionManagerPlugin plugin;
    private final TemplateRepository templates;
    private final WizardInputService input;
    private final WizardRouter router;

    /**
     * Opens the setup hub; the Setup Home button uses it instead of a router step.
     */
    private final java.util.function.Consumer<Player> openHub;

    public FlagTemplateEditModule(
            NexusRegionManagerPlugin plugin,
            TemplateRepository templates,
            WizardInputService input,
            WizardRouter router,
            java.util.function.Consumer<Player> openHub
    ) {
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
        // The template to edit arrives through session scratch, not a parameter, so it must be
        // stored there before routing to this step.
        String id = session.scratchGet("editingFlagTemplate", String.class);
        if (id == null || id.isBlank()) {
            router.goTo(player, "flag_templates");
            return;
        }
        Template t = templates.get(id).orElse(null);
        if (t == null) {
            player.sendMessage(I18n.t("§cTemplate settings not found."));
            router.goTo(player, "flag_templates");
            return;
        }

        // A pending group selection left in scratch is written to the template on open, then
        // cleared so the next open does not reapply it.
        String picked = session.scratchGet("settingsGroupSelection", String.class);
        if (picked != null && !picked.isBlank()) {
            t = new Template(
                    t.id(), t.kind(), t.regionPriority(), picked, t.entityProfileId(),
                    t.hotel(), t.allowOwnerFlagEdits(), t.createdAt()
            );
            templates.upsert(t);
            session.scratchPut("settingsGroupSelection", null);
        }

        // Six rows of nine slots, tagged by FlagTemplateEditHolder; handleClick later tells
        // buttons apart only by material, not slot.
        Inventory inv = I18n.createInventory(new FlagTemplateEditHolder(), 54, "Settings Template Editor");
        WizardGui.fill(inv);
        // The footer's third entry is null; Back and Setup Home are recognised in handleClick by
        // their BARRIER and NETHER_STAR materials.
        WizardLayout.apply(
                inv,
                session,
                router,
                WizardProgress.Step.FLAGS,
                new WizardLayout.Footer(
                        WizardGui.item(Material.BARRIER,
                                "§cBack",
                                java.util.List.of("§7Back to template settings")),
                        WizardGui.item(Material.NETHER_STAR,
                                "§bSetup Home",
                                java.util.List.of("§7Return to setup hub")),
                        null
                )
        );

        // A template with no group is shown as settings_default, the same value the banner click
        // starts cycling from.
        String groupId = t.flagGroupId();
        if (groupId == null || groupId.isBlank()) groupId = "settings_default";
        inv.setItem(19, WizardGui.item(Material.WHITE_BANNER,
                "§eSettings Group: §f" + groupId,
                java.util.List.of(
                        "§7Associated group ID",
                        "§7Default: §fsettings_default",
                        "§7Click to cycle"
                )));
        inv.setItem(21, WizardGui.item(Material.REPEATER,
                "§ePriority: §f" + t.regionPriority(),
                java.util.List.of("§7Click to set")));
        inv.setItem(22, WizardGui.item(Material.AXOLOTL_SPAWN_EGG,
                "§eEntities: §f" + WizardGui.nullSafe(t.entityProfileId()),
                java.util.List.of("§7Click to set")));
        inv.setItem(23, WizardGui.item(Material.CHERRY_DOOR,
                "§eHotel: " + (t.hotel() ? "§aON" : "§cOFF"),
                java.util.List.of("§7Click to toggle")));
        inv.setItem(24, WizardGui.item(Material.COPPER_NUGGET,
                "§7Scroll Up",
                java.util.List.of()));
        inv.setItem(33, WizardGui.item(Material.GOLD_NUGGET,
                "§7Scroll Down",
                java.util.List.of()));

        // Filler panes in fixed slots; their material has no case in handleClick, so clicking them
        // does nothing.
        var black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", java.util.List.of());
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
        // Only players are handled, and clicks on empty slots or air are ignored.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        // Navigation is checked before the template lookup so Back and Setup Home still work when
        // the template is gone.
        if (it.getType() == Material.BARRIER) {
            router.goTo(p, "flag_templates");
            return;
        }
        if (it.getType() == Material.NETHER_STAR) {
            openHub.accept(p);
            return;
        }

        // The template is read again on each click, so each edit starts from what the repository
        // holds now rather than from the values drawn at open.
        String id = session.scratchGet("editingFlagTemplate", String.class);
        if (id == null) {
            router.goTo(p, "flag_templates");
            return;
        }

        Template t = templates.get(id).orElse(null);
        if (t == null) {
            p.sendMessage(I18n.t("§cTemplate settings not found."));
            router.goTo(p, "flag_templates");
            return;
        }

        switch (it.getType()) {
            // The callback runs once the player answers and copies every other field from the
            // template read at this click, replacing only the priority.
            case REPEATER -> input.promptInt(p, "Set Priority", "0", v -> {
                Template updated = new Template(t.id(), t.kind(), v, t.flagGroupId(),
                        t.entityProfileId(), t.hotel(), t.allowOwnerFlagEdits(), t.createdAt());
                templates.upsert(updated);
                router.refresh(p);
            });

            case WHITE_BANNER -> {
                // Groups come from the runtime config's settings groups, sorted ignoring case;
                // with none configured the only choice is settings_default.
                var groups = new java.util.ArrayList<>(plugin.runtime().config().settingsGroups().keySet());
                groups.sort(String.CASE_INSENSITIVE_ORDER);
                if (groups.isEmpty()) groups.add("settings_default");
                String cur = t.flagGroupId();
                if (cur == null || cur.isBlank()) cur = "settings_default";
                // indexOf gives -1 for a group not in the list, which wraps to the first entry.
                // Example: with groups [a, b, c], current c gives (2 + 1) % 3 = 0, so a; current x
                // gives (-1 + 1) % 3 = 0, also a.
                int idx = groups.indexOf(cur);
                var next = groups.get((idx + 1) % groups.size());
                Template updated = new Template(t.id(), t.kind(), t.regionPriority(), next, t.entityProfileId(),
                        t.hotel(), t.allowOwnerFlagEdits(), t.createdAt());
                templates.upsert(updated);
                router.refresh(p);
            }

            // Blank input fails the validator; accepted text is trimmed before being stored as the
            // entity profile id.
            case AXOLOTL_SPAWN_EGG -> input.promptText(p, "Entity Profile", "profile_id", s -> !s.isBlank(), v -> {
                Template updated = new Template(t.id(), t.kind(), t.regionPriority(), t.flagGroupId(),
                        v.trim(), t.hotel(), t.allowOwnerFlagEdits(), t.createdAt());
                templates.upsert(updated);
                router.refresh(p);
            });

            // Hotel flips at once without a prompt, keeping every other field.
            case CHERRY_DOOR -> {
                Template updated = new Template(t.id(), t.kind(), t.regionPriority(), t.flagGroupId(), t.entityProfileId(),
                        !t.hotel(), t.allowOwnerFlagEdits(), t.createdAt());
                templates.upsert(updated);
                router.refresh(p);
            }

            case COPPER_NUGGET, GOLD_NUGGET -> {
                // scroll stub
            }
            default -> {
            }
        }
    }
}
