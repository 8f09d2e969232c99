/*
 * An InventoryHolder with no state; getInventory returns null, leaving only its type to identify
 * it.
 */
package cc.garnorel.nrm.setup.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class RegionPriceEditHolder implements InventoryHolder {
    @Override public Inventory getInventory() { return null; }
}
