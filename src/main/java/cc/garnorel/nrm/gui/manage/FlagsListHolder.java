/*
 * Tags an inventory as the flags list menu and carries the listing, region and category ids that
 * identify what the menu shows. It holds no inventory of its own, and getInventory returns null.
 */
package cc.garnorel.nrm.gui.manage;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class FlagsListHolder implements InventoryHolder {
  private final String listingId;
  private final String regionId;
  private final String categoryId;

  FlagsListHolder(String listingId, String regionId, String categoryId) {
    this.listingId = listingId;
    this.regionId = regionId;
    this.categoryId = categoryId;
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

  @Override
  public Inventory getInventory() {
    return null;
  }
}
