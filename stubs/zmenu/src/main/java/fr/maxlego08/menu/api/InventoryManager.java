// Stand-in for the zMenu API (no registry here serves it): the service that loads and opens inventories.
package fr.maxlego08.menu.api;

import java.util.Collection;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface InventoryManager {
    void loadInventories();

    Collection<Inventory> getInventories();

    Optional<Inventory> getInventory(String name);

    Optional<Inventory> getInventory(Plugin plugin, String name);

    Optional<Inventory> getInventory(String pluginName, String name);

    void openInventory(Player player, Inventory inventory);

    void registerInventoryListener(InventoryListener listener);

    void unregisterInventoryListener(InventoryListener listener);
}
