/*
 * Holder that ties an inventory to one shop id and one numeric sublease id. getInventory throws
 * UnsupportedOperationException, so code must not ask this holder for its inventory.
 */
package cc.garnorel.nrm.gui.manage;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class SubLeaseTenantHolder implements InventoryHolder {
    private final String shopId;
    private final long subleaseId;

    public SubLeaseTenantHolder(String shopId, long subleaseId) {
        this.shopId = shopId;
        this.subleaseId = subleaseId;
    }

    public String shopId() {
        return shopId;
    }

    public long subleaseId() {
        return subleaseId;
    }

    @NotNull
    @Override
    public Inventory getInventory() {
        throw new UnsupportedOperationException();
    }
}
