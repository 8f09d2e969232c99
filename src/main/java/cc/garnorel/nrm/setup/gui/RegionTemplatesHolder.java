/*
 * Stateless inventory holder; getInventory returns null, so inventories are told apart by this
 * type.
 */
package cc.garnorel.nrm.setup.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class RegionTemplatesHolder implements InventoryHolder {
    @Override
    public Inventory getInventory() {
        return null;
    }
}
