/*
 * Package-private marker for a renter flags category inventory, holding the contract id and region
 * id it was opened for; getInventory returns null rather than the inventory.
 */
package cc.garnorel.nrm.gui.rental;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class RenterFlagsCategoryHolder implements InventoryHolder {
    private final long contractId;
    private final String regionId;

    RenterFlagsCategoryHolder(long contractId, String regionId) {
        this.contractId = contractId;
        this.regionId = regionId;
    }

    long contractId() {
        return contractId;
    }

    String regionId() {
        return regionId;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
