/*
 * Holder for the category menu, carrying the shop id (stored as listingId) and the region id,
 * which onClick reads back to rebuild menus and find the region.
 */
package cc.garnorel.nrm.gui.manage;

import org.bukkit.inventory.InventoryHolder;

final class RenterFlagPermsCategoryHolder implements InventoryHolder {
    private final String listingId, regionId;

    RenterFlagPermsCategoryHolder(String listingId, String regionId) {
        this.listingId = listingId;
        this.regionId = regionId;
    }

    String listingId() {
        return listingId;
    }

    String regionId() {
        return regionId;
    }

    @Override
    public org.bukkit.inventory.Inventory getInventory() {
        // Returns null; menus are told apart by holder type, not through this.
        return null;
    }
}
