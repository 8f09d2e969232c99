/*
 * Tags an inventory as the rental invite GUI and carries the invite id; getInventory throws
 * UnsupportedOperationException rather than returning the inventory.
 */
package cc.garnorel.nrm.gui.rental;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class RentalInviteHolder implements InventoryHolder {
    private final long inviteId;
    public RentalInviteHolder(long inviteId) { this.inviteId = inviteId; }
    public long inviteId() { return inviteId; }
    @Override public @NotNull Inventory getInventory() { throw new UnsupportedOperationException(); }
}
