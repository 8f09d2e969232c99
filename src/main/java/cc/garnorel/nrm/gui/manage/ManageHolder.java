/*
 * Public marker for the shop manage inventory, carrying its shop id. Unlike the package-private
 * holders, its getInventory throws UnsupportedOperationException instead of returning null.
 */
package cc.garnorel.nrm.gui.manage;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class ManageHolder implements InventoryHolder {
    private final String shopId;

    public ManageHolder(String shopId) {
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
