/*
 * InventoryHolder carrying a filter string and page number, both fixed at construction, for the
 * inventory it is attached to; getInventory returns null.
 */
package cc.garnorel.nrm.gui.admin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AdminRegionListHolder implements InventoryHolder {
    public final String filter;
    public final int page;

    public AdminRegionListHolder(String filter, int page) {
        this.filter = filter;
        this.page = page;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
