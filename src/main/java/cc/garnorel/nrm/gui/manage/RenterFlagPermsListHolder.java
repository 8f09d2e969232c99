/*
 * Holder for the flag-list menu. It carries the shop id (as listingId), the region id, and the
 * category as its Category enum name, which onClick turns back into a category when redrawing
 * after a toggle.
 */
package cc.garnorel.nrm.gui.manage;

import org.bukkit.inventory.InventoryHolder;

final class RenterFlagPermsListHolder implements InventoryHolder {
    private final String listingId, regionId, categoryId;

    RenterFlagPermsListHolder(String listingId, String regionId, String categoryId) {
        this.listingId = listingId;
        this.regionId = regionId;
        this.categoryId = categoryId;
    }

    String listingId() {
        return listingId;
    }

    String regionId() {
        return regionId;
    }

    String categoryId() {
        return categoryId;
    }

    @Override
    public org.bukkit.inventory.Inventory getInventory() {
        return null;
    }
}
