/*
 * An InventoryHolder with no fields whose getInventory returns null, so the class type is all it
 * carries.
 */
package cc.garnorel.nrm.setup.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class PublishTemplatesHolder implements InventoryHolder {
    @Override
    public Inventory getInventory() { return null; }
}
