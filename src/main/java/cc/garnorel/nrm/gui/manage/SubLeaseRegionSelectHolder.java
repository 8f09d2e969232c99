/*
 * Holder that ties an inventory to one shop id. getInventory throws UnsupportedOperationException,
 * so this holder never hands back its inventory.
 */
package cc.garnorel.nrm.gui.manage;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class SubLeaseRegionSelectHolder implements InventoryHolder {
    private final String shopId;

    public SubLeaseRegionSelectHolder(String shopId) {
        this.shopId = shopId;
    }

    public String shopId() {
        return shopId;
    }

    @NotNull
    @Override
    public Inventory getInventory() {
        throw new UnsupportedOperationException();
    }
}
