/*
 * Shows the setup wizard's admin management menu and routes clicks from it. The menu is a six-row
 * chest with two entry cards and a Back item. open builds the inventory, lets WizardLayout add the
 * shared footer, then shows it. handleClick acts only on inventories owned by
 * AdminManagementHolder and picks the action from the clicked item's material. Back and Setup Home
 * both call the backToHub callback, while the two cards hand the player to the router by module
 * id.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.setup.gui.AdminManagementHolder;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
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

public final class AdminManagementModule implements WizardModule {
    public static final String ID = "admin_management";

    private final WizardRouter router;
    private final Consumer<Player> backToHub;

    public AdminManagementModule(WizardRouter router, Consumer<Player> backToHub) {
        this.router = router;
        this.backToHub = backToHub;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void open(Player p, WizardSession session) {
        // 9 * 6 gives 54 slots, and the holder instance is what handleClick checks later to
        // recognise this screen.
        Inventory inv = I18n.createInventory(new AdminManagementHolder(), 9 * 6, "Admin Management");
        WizardGui.fill(inv);

        inv.setItem(11, WizardGui.item(Material.BLAST_FURNACE, "§bPath Tracing",
                List.of("§7Configure highway + branches", "§7Commands: /nrm highway, /nrm branch")));
        inv.setItem(13, WizardGui.item(Material.LIME_DYE, "§bPublish Listing Templates",
                List.of("§7Manage publish listing templates", "§7Apply/unpublish listings")));
        inv.setItem(22, WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Return to setup hub")));

        WizardLayout.apply(
                inv,
                session,
                router,
                WizardProgress.Step.NONE,
                new WizardLayout.Footer(
                        WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Return to setup hub")),
                        WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub")),
                        null
                )
        );

        p.openInventory(inv);
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!(e.getInventory().getHolder() instanceof AdminManagementHolder)) return;
        // Cancelling before any other check stops the player taking items out of the menu, even
        // when the click lands on an empty slot.
        e.setCancelled(true);

        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        // Dispatch goes by material, not slot, so the slot-22 Back item and the footer Back (both
        // BARRIER) behave the same, and any other material is ignored.
        switch (it.getType()) {
            case BARRIER -> backToHub.accept(p);
            case NETHER_STAR -> backToHub.accept(p);
            case BLAST_FURNACE -> router.goTo(p, PathTracingModule.ID);
            case LIME_DYE -> router.goTo(p, "publish_templates");
            default -> {}
        }
    }
}
