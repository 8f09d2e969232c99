/*
 * An InventoryHolder with no state whose getInventory returns null, so only its type tells it
 * apart.
 */
package cc.garnorel.nrm.setup.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AdminManagementHolder implements InventoryHolder {
    @Override
    public Inventory getInventory() { return null; }
}
