// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.inventory.view;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;

/** An anvil: slots 0 and 1 are the inputs, slot 2 the result; the rename box holds text. */
public interface AnvilView extends InventoryView {
    @Override
    AnvilInventory getTopInventory();

    String getRenameText();

    void setRepairCost(int levels);

    void setRepairItemCountCost(int amount);

    void setMaximumRepairCost(int levels);
}
