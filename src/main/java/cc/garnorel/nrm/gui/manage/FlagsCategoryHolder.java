/*
 * Tags an inventory as the flags category menu, carrying the listing id and region id for that
 * menu; getInventory returns null, so the holder acts as a marker and key carrier.
 */
package cc.garnorel.nrm.gui.manage;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class FlagsCategoryHolder implements InventoryHolder {
  private final String listingId;
  private final String regionId;

  FlagsCategoryHolder(String listingId, String regionId) {
    this.listingId = listingId;
    this.regionId = regionId;
  }

  String listingId() {
    return listingId;
  }

  String regionId() {
    return regionId;
  }

  @Override
  public Inventory getInventory() {
    return null;
  }
}
