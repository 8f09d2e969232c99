/*
 * Shows a confirmation screen for a pending region-template action and carries it out when the
 * player confirms. The list module stores a RegionTemplateConfirm record in session scratch under
 * "regionTemplateConfirm" and routes here. open reads that record to build a title, a confirm
 * button, an info card and a cancel button. handleClick reads the record again, removes it, and
 * then either deletes the template or marks it as the session's selection. Confirming or
 * cancelling always returns the player to the region templates list.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.RegionSelectionTemplate;
import cc.garnorel.nrm.setup.gui.ConfirmRegionTemplateHolder;
import cc.garnorel.nrm.setup.store.RegionTemplateStore;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.state.RegionTemplateConfirm;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class RegionTemplateConfirmModule implements WizardModule {
    /**
     * RegionTemplatesModule routes here by this id after it stages a delete.
     */
    public static final String ID = "region_templates_confirm";

    private final RegionTemplateStore regionTemplates;
    private final WizardRouter router;
    /**
     * Runs when the Setup Home item is clicked, so this module needs no knowledge of how the hub
     * is built.
     */
    private final java.util.function.Consumer<Player> openHub;

    public RegionTemplateConfirmModule(
            RegionTemplateStore regionTemplates,
            WizardRouter router,
            java.util.function.Consumer<Player> openHub
    ) {
        this.regionTemplates = regionTemplates;
        this.router = router;
        this.openHub = openHub;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void open(Player player, WizardSession session) {
        // With no pending action, for example after a confirm or cancel has consumed it, there is
        // nothing to show, so the player falls back to the list.
        RegionTemplateConfirm confirm = session.scratchGet("regionTemplateConfirm", RegionTemplateConfirm.class);
        if (confirm == null) {
            router.goTo(player, RegionTemplatesModule.ID);
            return;
        }
        String id = confirm.id();
        RegionSelectionTemplate t = regionTemplates.get(id);
        // A template that is no longer in the store still renders, with a region count of 0.
        int count = t == null ? 0 : t.regionIds().size();

        // This switch expression has no default, so a new Action constant will not compile until
        // it gets its own title here.
        String title = switch (confirm.action()) {
            case DELETE -> "Confirm Delete";
            case SELECT_AFTER_CREATE -> "Confirm Template";
            case SELECT -> "Confirm Selection";
        };

        Inventory inv = I18n.createInventory(new ConfirmRegionTemplateHolder(), WizardLayout.SIZE, title);
        WizardGui.fill(inv);

        // Delete and select both use LIME_CONCRETE, and handleClick dispatches on material alone,
        // so only the label and lore tell the two apart.
        ItemStack confirmBtn = WizardGui.item(
                Material.LIME_CONCRETE,
                confirm.action() == RegionTemplateConfirm.Action.DELETE ? "§c§lDELETE" : "§a§lCONFIRM",
                java.util.List.of(
                        confirm.action() == RegionTemplateConfirm.Action.DELETE ? "§7Delete template: §f" + id : "§7Select template: §f" + id,
                        "§7Regions: §f" + count,
                        "§8Click to continue"
                )
        );
        ItemStack info = WizardGui.item(
                Material.PAPER,
                "§eTemplate: §f" + id,
                java.util.List.of(
                        "§7Regions: §f" + count,
                        confirm.action() == RegionTemplateConfirm.Action.DELETE ? "§cThis cannot be undone." : "§aWill be applied on confirm."
                )
        );
        ItemStack cancel = WizardGui.item(
                Material.RED_CONCRETE,
                "§c§lCANCEL",
                java.util.List.of("§7Go back without changes")
        );

        // The footer's BARRIER and NETHER_STAR items must keep the materials that handleClick
        // checks; the third entry is null, so this screen has no Next item.
        WizardLayout.apply(
                inv,
                session,
                router,
                WizardProgress.Step.REGIONS,
                new WizardLayout.Footer(
                        WizardGui.item(Material.BARRIER, "§cBack", java.util.List.of("§7Return to Region Templates")),
                        WizardGui.item(Material.NETHER_STAR, "§bSetup Home", java.util.List.of("§7Return to setup hub")),
                        null
                )
        );

        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", java.util.List.of());
        // These panes are placed after WizardLayout.apply, so they overwrite whatever the layout
        // put in these slots. They frame the buttons in 21 to 23, which are not in this list.
        int[] blackSlots = {
                19, 20,
                24, 25,
                28, 29, 30, 31, 32, 33, 34,
                38, 39,
                41, 42, 43
        };
        for (int s : blackSlots) {
            inv.setItem(s, black);
        }

        inv.setItem(21, confirmBtn);
        inv.setItem(22, info);
        inv.setItem(23, cancel);

        player.openInventory(inv);
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        // The record is read again at click time because opening and clicking are separate events.
        // If a previous click has already removed it, the player is sent back instead.
        RegionTemplateConfirm confirm = session.scratchGet("regionTemplateConfirm", RegionTemplateConfirm.class);
        if (confirm == null) {
            router.goTo(p, RegionTemplatesModule.ID);
            return;
        }

        // Back and Home leave the pending record in scratch; only Cancel and Confirm remove it.
        if (it.getType() == Material.BARRIER) {
            router.goTo(p, RegionTemplatesModule.ID);
            return;
        }
        if (it.getType() == Material.NETHER_STAR) {
            openHub.accept(p);
            return;
        }
        if (it.getType() == Material.RED_CONCRETE) {
            session.scratchRemove("regionTemplateConfirm");
            p.sendMessage(I18n.t("§7Cancelled."));
            router.goTo(p, RegionTemplatesModule.ID);
            return;
        }
        // Clicks on panes, the paper info card or any other item do nothing.
        if (it.getType() != Material.LIME_CONCRETE) return;

        // The record is removed before acting, so a second click on a stale copy of this screen
        // finds nothing and routes back rather than repeating the action.
        session.scratchRemove("regionTemplateConfirm");
        String id = confirm.id();

        if (confirm.action() == RegionTemplateConfirm.Action.DELETE) {
            if (regionTemplates.delete(id)) {
                // The session's selection is cleared only when it names the deleted template,
                // compared ignoring case: a selection of "Spawn" is cleared by deleting "spawn".
                if (session.selectedRegionTemplateId() != null
                        && session.selectedRegionTemplateId().equalsIgnoreCase(id)) {
                    session.setSelectedRegionTemplateId(null);
                }
                p.sendMessage(I18n.t("§aDeleted region template: §f" + id));
            } else {
                p.sendMessage(I18n.t("§cTemplate not found."));
            }
            router.goTo(p, RegionTemplatesModule.ID);
            return;
        }

        // SELECT and SELECT_AFTER_CREATE both reach this point. The template is looked up again
        // because it may have been removed since the screen opened.
        RegionSelectionTemplate t = regionTemplates.get(id);
        if (t == null) {
            p.sendMessage(I18n.t("§cTemplate not found."));
            router.goTo(p, RegionTemplatesModule.ID);
            return;
        }
        session.setSelectedRegionTemplateId(id);
        p.sendMessage(I18n.t("§aSelected region template: §f" + id));
        router.goTo(p, RegionTemplatesModule.ID);
    }
}
