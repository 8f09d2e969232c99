/*
 * Holder for the region menu, carrying only the shop id (as listingId), from which onClick reloads
 * the listing and checks access.
 */
package cc.garnorel.nrm.gui.manage;

import org.bukkit.inventory.InventoryHolder;

final class RenterFlagPermsRegionHolder implements InventoryHolder {
    private final String listingId;

    RenterFlagPermsRegionHolder(String listingId) {
        this.listingId = listingId;
    }

    String listingId() {
        return listingId;
    }

    @Override
    public org.bukkit.inventory.Inventory getInventory() {
        return null;
    }
}
