// Stand-in for the zMenu API (no registry here serves it): told after zMenu opened one of its inventories.
package fr.maxlego08.menu.api;

import fr.maxlego08.menu.api.engine.BaseInventory;

import org.bukkit.entity.Player;

public interface InventoryListener {
    void onInventoryPostOpen(Player player, BaseInventory inventory);
}
