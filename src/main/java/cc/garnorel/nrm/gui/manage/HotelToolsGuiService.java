/*
 * Opens the hotel tools menu for a listing through the shared manage-leaf controller, or sends a
 * localized error if it cannot open. It also reacts to clicks in inventories held by a
 * HotelToolsHolder. Two slots act, and each first looks the listing up again by the holder's shop
 * id, closing the inventory if it is gone. One slot reruns the shop manage command. The other
 * wipes the shop's placed-block records in HotelBlockRepository and then reopens this menu.
 */
package cc.garnorel.nrm.gui.manage;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.store.repo.HotelBlockRepository;
import cc.garnorel.nrm.zmenu.gui.ZMenuManageLeafController;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class HotelToolsGuiService implements Listener {
  private final Plugin plugin;
  private final ListingService listings;
  private final HotelBlockRepository hotelBlocks;
  private final ZMenuManageLeafController zMenu;

  public HotelToolsGuiService(
      Plugin plugin,
      ListingService listings,
      HotelBlockRepository hotelBlocks,
      ZMenuManageLeafController zMenu
  ) {
    this.plugin = plugin;
    this.listings = listings;
    this.hotelBlocks = hotelBlocks;
    this.zMenu = zMenu;
  }

  public void open(Player p, Listing l) {
    if (zMenu.openHotelTools(p, l)) return;
    p.sendMessage(I18n.t("§cThe hotel tools menu is unavailable."));
  }

  public void clearCache(Player p, Listing l) {
    // Only the listing's shop id is used, both as the repository key and in the confirmation
    // message.
    hotelBlocks.clearShop(l.shopId());
    p.sendMessage(I18n.t("§aCleared hotel placed-block cache for §f" + l.shopId()));
  }

  @EventHandler
  public void onClick(InventoryClickEvent e) {
    if (!(e.getWhoClicked() instanceof Player p)) return;
    if (!(e.getInventory().getHolder() instanceof HotelToolsHolder holder)) return;
    // Every click in this menu is cancelled first, including clicks on slots with no action.
    e.setCancelled(true);

    int slot = e.getRawSlot();
    // Back to the shop manage menu
    if (slot == 22) {
      Listing l = listings.getByShopId(holder.shopId());
      if (l == null) {
        p.closeInventory();
        return;
      }
      p.performCommand("shop manage");
      return;
    }
    // Clear the placed-block cache and reopen the menu
    if (slot == 15) {
      Listing l = listings.getByShopId(holder.shopId());
      if (l == null) {
        p.closeInventory();
        return;
      }
      clearCache(p, l);
      // Reopening goes back through the controller, so the menu is rebuilt after the clear; if it
      // cannot open, the error message follows the confirmation.
      open(p, l);
      return;
    }
  }

  private static ItemStack item(Material mat, String name, List<String> lore) {
    ItemStack it = new ItemStack(mat);
    ItemMeta meta = it.getItemMeta();
    meta.setDisplayName(I18n.t("§b" + name));
    meta.setLore(I18n.t(lore));
    it.setItemMeta(meta);
    return it;
  }

}
