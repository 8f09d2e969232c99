/*
 * Shows a confirmation screen for a pending action on a region sub-template and carries it out
 * when confirmed. The pending action is a RegionSubTemplateConfirm stored under the scratch key
 * "regionSubTemplateConfirm". open() and handleClick() both return to the "region_sub_templates"
 * list when that key is absent. Confirm and Cancel remove the key, so each pending action runs at
 * most once, while Back and Setup Home leave it in place. DELETE removes the template, and every
 * other action selects it for setup.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.RegionSelectionTemplate;
import cc.garnorel.nrm.setup.gui.ConfirmRegionSubTemplateHolder;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.state.RegionSubTemplateConfirm;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Confirm-Dialog für Region Sub-Templates.
 */
public final class RegionSubTemplateConfirmModule implements WizardModule {

    /**
     * Id the router uses for this screen.
     */
    public static final String ID = "region_sub_template_confirm";

    private final RegionSubTemplateStore regionTemplates;
    private final WizardRouter router;
    private final Consumer<Player> openHub;

    public RegionSubTemplateConfirmModule(RegionSubTemplateStore regionTemplates, WizardRouter router, Consumer<Player> openHub) {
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
        RegionSubTemplateConfirm confirm = session.scratchGet("regionSubTemplateConfirm", RegionSubTemplateConfirm.class);
        if (confirm == null) {
            router.goTo(player, "region_sub_templates");
            return;
        }

        String id = confirm.id();
        RegionSelectionTemplate t = regionTemplates.get(id);
        // Shows 0 regions when the template no longer exists.
        int count = t == null ? 0 : t.regionIds().size();

        // SELECT_AFTER_CREATE and SELECT differ only in the title; both take the select path in
        // handleClick.
        String title = switch (confirm.action()) {
            case DELETE -> "Confirm Delete";
            case SELECT_AFTER_CREATE -> "Confirm Sub-Template";
            case SELECT -> "Confirm Selection";
        };

        Inventory inv = I18n.createInventory(new ConfirmRegionSubTemplateHolder(), 54,
                title);
        // The background is filled first; the layout, black panes and three buttons are then
        // placed on top, and later setItem calls overwrite earlier ones.
        WizardGui.fill(inv);

        // The confirm button is LIME_CONCRETE for every action and only its label changes, because
        // handleClick matches on that material.
        ItemStack confirmBtn = WizardGui.item(
                Material.LIME_CONCRETE,
                confirm.action() == RegionSubTemplateConfirm.Action.DELETE ? "§c§lDELETE" : "§a§lCONFIRM",
                List.of(
                        confirm.action() == RegionSubTemplateConfirm.Action.DELETE
                                ? "§7Delete sub-template: §f" + id
                                : "§7Select sub-template: §f" + id,
                        "§7Regions: §f" + count,
                        "§8Click to continue"));

        ItemStack info = WizardGui.item(
                Material.PAPER,
                "§eSub-Template: §f" + id,
                List.of(
                        "§7Regions: §f" + count,
                        confirm.action() == RegionSubTemplateConfirm.Action.DELETE
                                ? "§cThis cannot be undone."
                                : "§aWill be applied on confirm."));

        ItemStack cancel = WizardGui.item(
                Material.RED_CONCRETE,
                "§c§lCANCEL",
                List.of("§7Go back without changes"));

        WizardLayout.apply(inv, session, router, WizardProgress.Step.REGIONS, new WizardLayout.Footer(
                WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Return to Region Sub-Templates")),
                WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                null));

        ItemStack black = WizardGui.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        // Fill black only in the center block around the buttons
        for (int slot : new int[]{19,20,24,25,28,29,30,31,32,33,34,38,39,41,42,43}) {
            // These 16 slots surround the buttons at 21, 22 and 23.
            inv.setItem(slot, black);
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
        // Clicks on empty slots are ignored.
        if (it == null || it.getType().isAir()) return;

        RegionSubTemplateConfirm confirm = session.scratchGet("regionSubTemplateConfirm", RegionSubTemplateConfirm.class);
        if (confirm == null) {
            router.goTo(p, "region_sub_templates");
            return;
        }

        // Back and Setup Home leave the pending confirm in scratch.
        if (it.getType() == Material.BARRIER) {
            router.goTo(p, "region_sub_templates");
            return;
        }
        if (it.getType() == Material.NETHER_STAR) {
            openHub.accept(p);
            return;
        }

        if (it.getType() == Material.RED_CONCRETE) {
            session.scratchRemove("regionSubTemplateConfirm");
            p.sendMessage(I18n.t("§7Cancelled."));
            router.goTo(p, "region_sub_templates");
            return;
        }

        // Any other item, including the paper info and the black panes, is ignored.
        if (it.getType() != Material.LIME_CONCRETE) return;

        // consume the pending confirm
        session.scratchRemove("regionSubTemplateConfirm");

        String id = confirm.id();
        if (confirm.action() == RegionSubTemplateConfirm.Action.DELETE) {
            // Deletion stops when the router reports the template as published; the pending
            // confirm has already been removed, so the player must start the action again.
            if (router.blockPublishedTemplateDeletion(p, "region", id)) {
                router.goTo(p, "region_sub_templates");
                return;
            }
            // A successful delete also clears the session's selected template when it matches the
            // id, ignoring case, so the session does not point at a removed template.
            if (regionTemplates.delete(id)) {
                if (session.selectedRegionTemplateId() != null && session.selectedRegionTemplateId().equalsIgnoreCase(id)) {
                    session.setSelectedRegionTemplateId(null);
                }
                p.sendMessage(I18n.t("§aDeleted region sub-template: §f" + id));
            } else {
                p.sendMessage(I18n.t("§cSub-template not found."));
            }
            router.goTo(p, "region_sub_templates");
            return;
        }

        // SELECT
        RegionSelectionTemplate t = regionTemplates.get(id);
        // The template is looked up again at confirm time, since it may have been deleted after
        // the dialog opened.
        if (t == null) {
            p.sendMessage(I18n.t("§cSub-template not found."));
            router.goTo(p, "region_sub_templates");
            return;
        }

        // The selection is recorded on the session through selectRegionForSetup, and this module
        // writes it nowhere else.
        session.selectRegionForSetup(id);

        p.sendMessage(I18n.t("§aSelected region sub-template: §f" + id));
        router.goTo(p, "region_sub_templates");
    }
}
