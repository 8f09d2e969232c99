/*
 * Stateless InventoryHolder returning null from getInventory; only its type marks inventories
 * using it.
 */
package cc.garnorel.nrm.gui.admin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AdminManageHolder implements InventoryHolder {
    @Override
    public Inventory getInventory() {
        return null;
    }
}
