/*
 * Tags the hotel tools inventory with the shop id that HotelToolsGuiService's click handler uses
 * to look the listing up again; getInventory returns null.
 */
package cc.garnorel.nrm.gui.manage;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class HotelToolsHolder implements InventoryHolder {
  private final String shopId;

  HotelToolsHolder(String shopId) {
    this.shopId = shopId;
  }

  String shopId() {
    return shopId;
  }

  @Override
  public Inventory getInventory() {
    return null;
  }
}
