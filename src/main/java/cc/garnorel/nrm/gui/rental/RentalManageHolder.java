/*
 * Tags an inventory as the tenant's rental manage GUI and carries the sublease id that click
 * handling reloads; getInventory throws UnsupportedOperationException instead of returning it.
 */
package cc.garnorel.nrm.gui.rental;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class RentalManageHolder implements InventoryHolder {
    private final long subleaseId;
    public RentalManageHolder(long subleaseId) { this.subleaseId = subleaseId; }
    public long subleaseId() { return subleaseId; }
    @Override public @NotNull Inventory getInventory() { throw new UnsupportedOperationException(); }
}
