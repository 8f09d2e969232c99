/*
 * Marks an inventory as the paged entry editor for one list-valued flag. It carries the contract,
 * region, category, flag key and page, so each click can reopen the same page or the next one.
 * getInventory returns null.
 */
package cc.garnorel.nrm.gui.rental;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class RenterFlagsSetListHolder implements InventoryHolder {
    private final long contractId;
    private final String regionId;
    private final String categoryId;
    private final String flagKey;
    /**
     * The service stores the clamped page that is shown, and previous and next step one page from
     * it.
     */
    private final int page;

    RenterFlagsSetListHolder(long contractId, String regionId, String categoryId, String flagKey, int page) {
        this.contractId = contractId;
        this.regionId = regionId;
        this.categoryId = categoryId;
        this.flagKey = flagKey;
        this.page = page;

    }

    long contractId() { return contractId; }
    String regionId() { return regionId; }
    String categoryId() { return categoryId; }
    String flagKey() { return flagKey; }
    int page() { return page; }
    @Override
    public Inventory getInventory() { return null; }
}
