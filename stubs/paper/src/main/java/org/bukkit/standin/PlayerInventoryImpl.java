// Stand-in for the Paper server (no registry here serves it): a player's own inventory.
package org.bukkit.standin;

import org.bukkit.inventory.PlayerInventory;

/** 41 slots: 36 of storage (0-8 the hotbar) that addItem fills, then armour and the off hand. */
final class PlayerInventoryImpl extends InventoryImpl implements PlayerInventory {
    PlayerInventoryImpl() {
        super(null, 41, "Inventory");
    }

    @Override
    int storageSize() {
        return 36;
    }
}
