/*
 * Marks an inventory as a members menu and carries its shop id, so MembersGuiService's click
 * handler can recognise it and find the listing.
 */
package cc.garnorel.nrm.gui.manage;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class MembersHolder implements InventoryHolder {
  private final String shopId;
  MembersHolder(String shopId) { this.shopId = shopId; }
  String shopId() { return shopId; }

  @Override public Inventory getInventory() { return null; }
}
