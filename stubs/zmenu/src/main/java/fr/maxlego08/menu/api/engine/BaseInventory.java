// Stand-in for the zMenu API (no registry here serves it): an inventory a player has open.
package fr.maxlego08.menu.api.engine;

import org.bukkit.inventory.ItemStack;

public interface BaseInventory {
    ItemButton addItem(int slot, ItemStack item, boolean refresh);

    String getGuiName();
}
