/*
 * Tags an inventory as the flags region menu and holds just the listing id; the category, list and
 * set-list holders add region, category, flag key and page in turn.
 */
package cc.garnorel.nrm.gui.manage;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class FlagsRegionHolder implements InventoryHolder {
  private final String listingId;

  FlagsRegionHolder(String listingId) {
    this.listingId = listingId;
  }

  String listingId() {
    return listingId;
  }

  @Override
  public Inventory getInventory() {
    return null;
  }
}
