/*
 * Holder that ties an inventory to a shop id and one region id. getInventory throws
 * UnsupportedOperationException, so callers must not ask this holder for its inventory.
 */
package cc.garnorel.nrm.gui.manage;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class SubLeaseRegionDeleteConfirmHolder implements InventoryHolder {
    private final String shopId;
    private final String regionId;

    public SubLeaseRegionDeleteConfirmHolder(String shopId, String regionId) {
        this.shopId = shopId;
        this.regionId = regionId;
    }

    public String shopId() { return shopId; }
    public String regionId() { return regionId; }

    @NotNull
    @Override
    public Inventory getInventory() {
        throw new UnsupportedOperationException();
    }
}
