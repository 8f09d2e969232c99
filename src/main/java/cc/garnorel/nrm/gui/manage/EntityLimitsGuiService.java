/*
 * Opens the entity limits menu for a listing through the shared manage-leaf controller, and sends
 * a localized error when the controller reports failure. It also handles clicks in inventories
 * whose holder is an EntityLimitsHolder. Only the back slot acts: it looks the listing up again by
 * the holder's shop id and reruns the shop manage command.
 */
package cc.garnorel.nrm.gui.manage;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.wg.WorldGuardFacade;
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

public final class EntityLimitsGuiService implements Listener {
  private final Plugin plugin;
  private volatile NRMConfig config;
  private final ListingService listings;
  private final WorldGuardFacade wg;
  private final ZMenuManageLeafController zMenu;

  public EntityLimitsGuiService(Plugin plugin, NRMConfig config, ListingService listings, WorldGuardFacade wg, ZMenuManageLeafController zMenu) {
    this.plugin = plugin;
    this.config = config;
    this.listings = listings;
    this.wg = wg;
    this.zMenu = zMenu;
  }

  public void setConfig(NRMConfig config) {
    // A null config is ignored, so the previously set config stays in use.
    if (config != null) this.config = config;
  }

  public void open(Player p, Listing l) {
    if (zMenu.openEntityLimits(p, l)) return;
    p.sendMessage(I18n.t("§cThe entity limits menu is unavailable."));
  }

  @EventHandler
  public void onClick(InventoryClickEvent e) {
    if (!(e.getWhoClicked() instanceof Player p)) return;
    if (!(e.getInventory().getHolder() instanceof EntityLimitsHolder holder)) return;
    // The click is cancelled before the slot is read, so items can't be moved in this menu even on
    // slots with no action.
    e.setCancelled(true);

    int slot = e.getRawSlot();
    // Back to the shop manage menu
    if (slot == 22) {
      Listing l = listings.getByShopId(holder.shopId());
      // The listing may have been removed while the menu was open, so the inventory is closed
      // instead of returning to a manage menu for a missing shop.
      if (l == null) {
        p.closeInventory();
        return;
      }
      p.performCommand("shop manage");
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
