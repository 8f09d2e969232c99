/*
 * Shows a read-only status screen for the highway path and the branches, and handles its
 * navigation clicks. Each open call reads the current highway from HighwayRepository and counts
 * the branches in BranchRepository. The figures are therefore a snapshot taken when the screen is
 * built, refreshed only by reopening it. The Highway and Branches cards only list the chat
 * commands that do the tracing. handleClick reacts to just two materials: Back returns to the
 * admin management screen through the router, and Setup Home calls the openHub callback.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.HighwayPath;
import cc.garnorel.nrm.setup.gui.PathTracingHolder;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.setup.wizard.util.WizardLayout;
import cc.garnorel.nrm.setup.wizard.util.WizardProgress;
import cc.garnorel.nrm.store.repo.BranchRepository;
import cc.garnorel.nrm.store.repo.HighwayRepository;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class PathTracingModule implements WizardModule {
    public static final String ID = "path_tracing";

    private final WizardRouter router;
    private final HighwayRepository highways;
    private final BranchRepository branches;
    private final Consumer<Player> openHub;

    public PathTracingModule(WizardRouter router, HighwayRepository highways, BranchRepository branches, Consumer<Player> openHub) {
        this.router = router;
        this.highways = highways;
        this.branches = branches;
        this.openHub = openHub;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void open(Player p, WizardSession session) {
        Inventory inv = I18n.createInventory(new PathTracingHolder(), 9 * 6, "Path Tracing");
        WizardGui.fill(inv);

        // An absent highway becomes null, and each highway line below then shows a placeholder
        // (Not set, 0 points, world "-") instead of reading hw.
        HighwayPath hw = highways.get().orElse(null);
        // Only the size of the branch list is used, so with no branches stored the card shows
        // Count 0.
        int branchCount = branches.listAll().size();

        inv.setItem(11, WizardGui.item(Material.ANVIL, "§aHighway",
                List.of(
                        "§7Status: " + (hw == null ? "§cNot set" : "§aReady"),
                        "§7Points: §f" + (hw == null ? 0 : hw.points().size()),
                        "§7World: §f" + (hw == null ? "-" : hw.world()),
                        "§7Commands:",
                        "§f/nrm highway setup",
                        "§f/nrm highway start",
                        "§f/nrm highway pause",
                        "§f/nrm highway stop",
                        "§f/nrm highway finish"
                )));

        inv.setItem(15, WizardGui.item(Material.FURNACE, "§aBranches",
                List.of(
                        "§7Count: §f" + branchCount,
                        "§7Commands:",
                        "§f/nrm branch setup",
                        "§f/nrm branch start",
                        "§f/nrm branch finish"
                )));

        ItemStack back = WizardGui.item(Material.BARRIER, "§cBack", List.of("§7Return to Admin Management"));
        ItemStack home = WizardGui.item(Material.NETHER_STAR, "§bSetup Home", List.of("§7Return to setup hub"));
        WizardLayout.apply(inv, session, router, WizardProgress.Step.NONE, new WizardLayout.Footer(back, home, null));

        p.openInventory(inv);
    }

    @Override
    public void handleClick(InventoryClickEvent e, WizardSession session) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // The holder check stops this handler acting on clicks meant for other wizard screens, and
        // the cancel that follows keeps the display items in place.
        if (!(e.getInventory().getHolder() instanceof PathTracingHolder)) return;
        e.setCancelled(true);

        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;

        // Back goes to the admin management module by id rather than to the hub, so it leads one
        // level up. Clicks on the ANVIL and FURNACE cards fall through and do nothing.
        if (it.getType() == Material.BARRIER) {
            router.goTo(p, AdminManagementModule.ID);
            return;
        }
        if (it.getType() == Material.NETHER_STAR) {
            openHub.accept(p);
        }
    }
}
