package cc.garnorel.nrm.setup.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Paged list holder. The current page is carried on the holder. */
public final class PriceEntryListHolder implements InventoryHolder {
    /**
     * Fixed at construction; showing another page needs a new holder instance.
     */
    public final int page;

    public PriceEntryListHolder(int page) { this.page = page; }

    @Override
    public Inventory getInventory() { return null; }
}
