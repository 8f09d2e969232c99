// Stand-in for zMenu (no registry here serves it): the plugin, its InventoryManager service and its clicks.
package fr.maxlego08.menu.standin;

import fr.maxlego08.menu.api.InventoryManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class ZMenuPlugin extends JavaPlugin implements Listener {
    @Override
    public void onEnable() {
        Menus menus = new Menus(this);
        menus.loadInventories();
        getServer().getServicesManager().register(InventoryManager.class, menus, this, ServicePriority.Normal);
        getServer().getPluginManager().registerEvents(this, this);
    }

    /** Items in a zMenu inventory never move; a click on a button runs it as the clicking player. */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof OpenMenu view)) return;
        event.setCancelled(true);
        if (event.getWhoClicked() instanceof Player player) view.click(player, event);
    }
}
