/*
 * InventoryHolder carrying a shop id for the inventory it is attached to; getInventory returns
 * null, so it holds no inventory reference.
 */
package cc.garnorel.nrm.gui.admin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AdminRegionDetailsHolder implements InventoryHolder {
    public final String shopId;

    public AdminRegionDetailsHolder(String shopId) {
        this.shopId = shopId;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
