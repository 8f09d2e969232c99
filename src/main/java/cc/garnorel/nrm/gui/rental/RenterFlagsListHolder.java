/*
 * Marks an inventory as the flag list menu for one category and carries the contract, region and
 * category ids that click handling reads to rebuild it. getInventory returns null; the holder only
 * identifies the menu.
 */
package cc.garnorel.nrm.gui.rental;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class RenterFlagsListHolder implements InventoryHolder {
    private final long contractId;
    private final String regionId;
    private final String categoryId;

    RenterFlagsListHolder(long contractId, String regionId, String categoryId) {
        this.contractId = contractId;
        this.regionId = regionId;
        this.categoryId = categoryId;

    }

    long contractId() { return contractId; }
    String regionId() { return regionId; }
    String categoryId() { return categoryId; }
    @Override
    public Inventory getInventory() { return null; }
}
