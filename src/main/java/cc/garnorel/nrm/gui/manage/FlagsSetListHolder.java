/*
 * Tags an inventory as the flags set-list menu. It carries the listing, region and category ids, a
 * flag key and a page number, making it the deepest of the flags holders: it keeps every id the
 * others keep, plus these two. The page is stored as given, with no range check. getInventory
 * returns null.
 */
package cc.garnorel.nrm.gui.manage;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class FlagsSetListHolder implements InventoryHolder {
  private final String listingId;
  private final String regionId;
  private final String categoryId;
  private final String flagKey;
  private final int page;

  FlagsSetListHolder(String listingId, String regionId, String categoryId, String flagKey, int page) {
    this.listingId = listingId;
    this.regionId = regionId;
    this.categoryId = categoryId;
    this.flagKey = flagKey;
    this.page = page;
  }

  String listingId() {
    return listingId;
  }

  String regionId() {
    return regionId;
  }

  String categoryId() {
    return categoryId;
  }

  String flagKey() {
    return flagKey;
  }

  int page() {
    return page;
  }

  @Override
  public Inventory getInventory() {
    return null;
  }
}
