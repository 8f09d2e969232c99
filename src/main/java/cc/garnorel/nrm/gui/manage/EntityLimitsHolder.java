/*
 * Tags the entity limits inventory with the shop id its click handler uses to look up the listing;
 * getInventory returns null.
 */
package cc.garnorel.nrm.gui.manage;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class EntityLimitsHolder implements InventoryHolder {
  private final String shopId;

  EntityLimitsHolder(String shopId) {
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
