/*
 * An InventoryHolder with no fields; getInventory returns null, leaving only its type to identify
 * it.
 */
package cc.garnorel.nrm.setup.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class SettingsGroupSelectHolder implements InventoryHolder {
    @Override
    public Inventory getInventory() { return null; }
}
