// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player has open: a top inventory above their own. Raw slots count the top first. */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();

    /** The inventory a raw slot belongs to, or null outside both. */
    default Inventory getInventory(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < 0 || rawSlot >= top + 36) {
            return null;
        }
        return rawSlot < top ? getTopInventory() : getBottomInventory();
    }

    /** The slot within its own inventory; the bottom's raw slots list the storage rows before the hotbar. */
    default int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < top) {
            return rawSlot;
        }
        int slot = rawSlot - top;
        return slot >= 27 ? slot - 27 : slot + 9;
    }
}
