// Stand-in for the Paper server (no registry here serves it): an anvil's three slots and rename text.
package org.bukkit.standin;

import org.bukkit.inventory.AnvilInventory;

final class AnvilInventoryImpl extends InventoryImpl implements AnvilInventory {
    volatile String renameText;

    AnvilInventoryImpl(String title) {
        super(null, 3, title);
    }

    @Override
    public String getRenameText() {
        return renameText;
    }
}
