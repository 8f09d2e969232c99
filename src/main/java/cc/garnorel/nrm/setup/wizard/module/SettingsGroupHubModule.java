/*
 * Acts as a redirect step with no screen of its own. On open it checks the session scratch for the
 * group being edited. Without one, it routes to the settings sub-templates screen; with one, it
 * routes straight to the flag category selection. The click handler covers only the shared footer
 * items, BARRIER for back and NETHER_STAR for the setup hub, and ignores everything else.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;

import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public final class SettingsGroupHubModule implements WizardModule {
    public static final String ID = "settings_group_hub";
    private final NexusRegionManagerPlugin plugin; private final WizardRouter router; private final Consumer<Player> openHub;
    public SettingsGroupHubModule(NexusRegionManagerPlugin plugin, WizardRouter router, Consumer<Player> openHub) { this.plugin=plugin; this.router=router; this.openHub=openHub; }
    @Override public String id() { return ID; }
    @Override public void open(Player player, WizardSession session) {
        String groupId = session.scratchGet("editingSettingsGroupId", String.class);
        if (groupId == null || groupId.isBlank()) {
            router.goTo(player, "settings_sub_templates");
            return;
        }
        // If we have a group, go to the category select screen directly
        router.goTo(player, "settings_group_flag_select_categories");
    }
    @Override public void handleClick(InventoryClickEvent e, WizardSession session) {
        // Clicks are not cancelled here, so only the two footer materials lead anywhere.
        if (!(e.getWhoClicked() instanceof Player p)) return; ItemStack it = e.getCurrentItem(); if (it == null || it.getType().isAir()) return;
        if (it.getType() == Material.BARRIER) { router.goTo(p, "settings_sub_template_edit"); return; }
        if (it.getType() == Material.NETHER_STAR) { openHub.accept(p); }
    }
}
