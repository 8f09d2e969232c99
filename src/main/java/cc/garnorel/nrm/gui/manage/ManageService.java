/*
 * Builds the shop management menu for one listing and routes a player's choices to the member,
 * flag, entity-limit, hotel, sub-lease and tenant-flag screens or to market commands. open records
 * a per-player session holding the shop id and a ten-minute expiry. It then shows the zMenu manage
 * menu if that opens, and otherwise a 27-slot chest whose holder carries the shop id. Actions
 * arrive two ways: handleZMenuAction finds the listing through the session, and onClick finds it
 * through the clicked inventory's holder. Both paths share the same sub-lease and tenant-reset
 * checks. A session ends on close, quit, expiry, a deleted listing or lost manage access.
 */
package cc.garnorel.nrm.gui.manage;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.event.ListingActivatedEvent;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.AccessService;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.market.SubLeaseService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.setup.zmenu.ZMenuSetupBridge;
import cc.garnorel.nrm.store.repo.ShopResetPolicyRepository;
import cc.garnorel.nrm.store.repo.ShopSignStateRepository;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class ManageService implements Listener {
        /**
         * Session entry: shopId names the listing being managed, and expiresAtMs is an
         * epoch-millisecond deadline after which currentListing discards the entry.
         */
        private final record ManagedSession(String shopId, long expiresAtMs) {}

        private final Plugin plugin;
  /**
   * Not final because setConfig replaces it on reload, together with the zMenu bridge built from
   * it.
   */
  private NRMConfig config;
  private final ListingService listings;
  private final AccessService access;
  private final SubLeaseService subLeaseService;
  private final MembersGuiService membersGui;
  private final FlagsGuiService flagsGui;
  private final RenterFlagPermissionsGuiService renterFlagPermsGui;
  private final EntityLimitsGuiService entityGui;
  private final HotelToolsGuiService hotelGui;
  private final SubLeaseGuiService subLeaseGui;
  private final ShopSignStateRepository shopSignStates;
  private final ShopResetPolicyRepository shopResetPolicies;

  /**
   * Keyed by player UUID; open writes it and handleZMenuAction reads it, so a zMenu action only
   * works after open has run for that player.
   */
  private final Map<UUID, ManagedSession> currentShopByPlayer = new ConcurrentHashMap<>();
  /**
   * Built from config.guiMenus() in both the constructor and setConfig, so it follows the settings
   * currently held.
   */
  private ZMenuSetupBridge zMenu;

  public ManageService(Plugin plugin,
                       NRMConfig config,
                       ListingService listings,
                       AccessService access,
                       SubLeaseService subLeaseService,
                       MembersGuiService membersGui,
                       FlagsGuiService flagsGui,
                       RenterFlagPermissionsGuiService renterFlagPermsGui,
                       EntityLimitsGuiService entityGui,
                       HotelToolsGuiService hotelGui,
                       SubLeaseGuiService subLeaseGui,
                       ShopSignStateRepository shopSignStates,
                       ShopResetPolicyRepository shopResetPolicies) {
    this.plugin = plugin;
    this.config = config;
    this.listings = listings;
    this.access = access;
    this.subLeaseService = subLeaseService;
    this.membersGui = membersGui;
    this.flagsGui = flagsGui;
    this.renterFlagPermsGui = renterFlagPermsGui;
    this.entityGui = entityGui;
    this.hotelGui = hotelGui;
    this.subLeaseGui = subLeaseGui;
    this.shopSignStates = shopSignStates;
    this.shopResetPolicies = shopResetPolicies;
    this.zMenu = new ZMenuSetupBridge(plugin, config.guiMenus());
  }

  public void open(Player player, Listing listing) {
        // The session is recorded before either menu opens because zMenu actions carry no shop id
        // and must find the listing here. 10L * 60L * 1000L is 600,000 ms, so a session opened at
        // 1,000,000 ms expires at 1,600,000 ms.
        currentShopByPlayer.put(player.getUniqueId(), new ManagedSession(
                listing.shopId(),
                System.currentTimeMillis() + 10L * 60L * 1000L
        ));
    // If the zMenu bridge reports that it opened its menu, the legacy inventory is not built.
    if (zMenu.openManage(player)) return;
    // If zMenu is enabled but did not open and fallback is off, the player gets an error and no
    // menu. With fallback on, or with zMenu disabled, the legacy chest below is used.
    if (config.guiMenus().zMenuEnabled() && !config.guiMenus().fallbackToLegacy()) {
      player.sendMessage(I18n.t("§cThe zMenu manage menu is not available."));
      return;
    }

    // The holder stores the shop id so onClick can tell which listing a clicked inventory belongs
    // to; 27 slots is three rows, indices 0 to 26.
    Inventory inv = I18n.createInventory(new ManageHolder(listing.shopId()), 27, "Shop Manage: " + listing.shopId());

    // These slot indices must match the slot checks in onClick, so moving a button means changing
    // both places.
    inv.setItem(10, button(Material.PLAYER_HEAD, "Members", List.of("Add/remove members")));
    inv.setItem(12, button(Material.NAME_TAG, "Flags", List.of("Edit unlocked flags")));
    inv.setItem(11, button(Material.SPAWNER, "Entity Limits", List.of("View limits and current counts")));
    inv.setItem(15, button(Material.BRICKS, "Hotel Tools", List.of("Hotel mode utilities (if enabled)")));
    inv.setItem(14, button(Material.CLOCK, "Renew / Extend", List.of("Click to renew (if eligible)")));
    // The lease, status and tenant-reset buttons show current state and are rebuilt on every call,
    // which is why the toggles call open again.
    inv.setItem(13, leaseButton(player, listing));
    inv.setItem(16, button(Material.BOOK, "Shop Info", List.of("View current shop status in chat")));
    inv.setItem(17, button(Material.WRITABLE_BOOK, "Tenant Flag Permissions", List.of("Configure renter-allowed flags")));
    inv.setItem(18, statusButton(listing));
    inv.setItem(19, tenantResetButton(player, listing));
    inv.setItem(22, button(Material.BARRIER, "Close", List.of("Close this menu")));

    player.openInventory(inv);
  }

  /**
   * Replacing the bridge together with the config keeps the zMenu and fallback decisions in open
   * in line with the reloaded settings.
   */
  public void setConfig(NRMConfig config) {
    this.config = config;
    this.zMenu = new ZMenuSetupBridge(plugin, config.guiMenus());
  }

  /**
   * Returns false when args has no entry at offset, when the action is unknown, or when the
   * hotel-tools sub-action is unknown. Otherwise it returns true, including when currentListing
   * found no valid session and has already messaged the player. Example: args
   * {"manage","Hotel-Tools","clear-cache"} with offset 1 clears the hotel cache and reopens the
   * hotel menu.
   */
  public boolean handleZMenuAction(Player player, String[] args, int offset) {
    if (args.length <= offset) return false;
    Listing listing = currentListing(player);
    if (listing == null) return true;
    // Trimming and lowercasing with Locale.ROOT lets "Members" and " members " hit the same case
    // whatever the server locale.
    String action = args[offset].trim().toLowerCase(Locale.ROOT);
    switch (action) {
      case "members" -> {
        player.closeInventory();
        membersGui.open(player, listing);
        return true;
      }
      case "flags" -> {
        player.closeInventory();
        flagsGui.open(player, listing);
        return true;
      }
      case "entity_limits", "entity-limits" -> {
        // A trailing "back" returns to the manage menu instead of opening the entity limits
        // screen.
        if (args.length > offset + 1 && args[offset + 1].equalsIgnoreCase("back")) {
          open(player, listing);
          return true;
        }
        player.closeInventory();
        entityGui.open(player, listing);
        return true;
      }
      case "hotel_tools", "hotel-tools" -> {
        if (args.length > offset + 1) {
          String sub = args[offset + 1].trim().toLowerCase(Locale.ROOT);
          if (sub.equals("back")) {
            open(player, listing);
            return true;
          }
          if (sub.equals("clear_cache") || sub.equals("clear-cache")) {
            hotelGui.clearCache(player, listing);
            hotelGui.open(player, listing);
            return true;
          }
          return false;
        }
        player.closeInventory();
        hotelGui.open(player, listing);
        return true;
      }
      case "lease" -> {
        // The messages below test canLease's conditions in the same order, so the player learns
        // the first rule that blocked them. If none of them applies, the failure came from the
        // ownership checks.
        if (!canLease(player, listing)) {
          if (!listing.isActive() || listing.owner() == null) {
            player.sendMessage(I18n.t("§cSub-leases require an active listing with an owner."));
          } else if (listing.rentEndSec() != null) {
            player.sendMessage(I18n.t("§cRented shops cannot create sub-leases."));
          } else if (!subLeaseService.hasSubRegion(listing.shopId())) {
            player.sendMessage(I18n.t("§cSet a sub-region first: §f/market sublease create <name>"));
          } else {
            player.sendMessage(I18n.t("§cOnly the owner can manage sub-leases."));
          }
          return true;
        }
        player.closeInventory();
        subLeaseGui.open(player, listing);
        return true;
      }
      case "renew" -> {
        player.closeInventory();
        player.performCommand("market renew");
        return true;
      }
      case "shop_info", "shop-info" -> {
        player.closeInventory();
        player.performCommand("market info " + listing.shopId());
        return true;
      }
      case "tenant_flags", "tenant-flags" -> {
        player.closeInventory();
        renterFlagPermsGui.open(player, listing);
        return true;
      }
      case "toggle_status", "toggle-status" -> {
        // toggleOpen returns the new state, which picks the message; the ListingActivatedEvent
        // fires after the toggle whether the shop is now open or closed.
        boolean open = shopSignStates.toggleOpen(listing.shopId());
        Bukkit.getPluginManager().callEvent(new ListingActivatedEvent(listing));
        player.sendMessage(I18n.t(open ? "§aShop status set to OPEN." : "§cShop status set to CLOSED."));
        // Reopening redraws the status and tenant-reset buttons with their new state.
        open(player, listing);
        return true;
      }
      case "toggle_tenant_reset", "toggle-tenant-reset" -> {
        if (!canToggleTenantReset(player, listing)) {
          player.sendMessage(I18n.t("§cOnly the shop owner can change tenant reset access."));
          return true;
        }
        boolean next = shopResetPolicies.toggleTenantResetAllowed(listing.shopId());
        player.sendMessage(I18n.t(next
            ? "§aTenant region reset is now enabled for this shop."
            : "§cTenant region reset is now disabled for this shop."));
        open(player, listing);
        return true;
      }
      // Any of these ends the session, so later zMenu actions from this player fail until open
      // runs again.
      case "close", "exit", "back" -> {
        currentShopByPlayer.remove(player.getUniqueId());
        player.closeInventory();
        return true;
      }
      default -> {
        return false;
      }
    }
  }

  /**
   * Resolves the session to a live listing, or returns null after messaging the player and closing
   * their inventory. An expired, missing or blank session, a deleted listing, or lost manage
   * access all give null, and the expired, deleted and no-access cases also remove the map entry.
   */
  private Listing currentListing(Player player) {
        ManagedSession session = currentShopByPlayer.get(player.getUniqueId());
        // Expiry uses <=, so a session expiring at 1,600,000 ms is already invalid when checked at
        // exactly 1,600,000 ms.
        if (session != null && session.expiresAtMs() <= System.currentTimeMillis()) {
            currentShopByPlayer.remove(player.getUniqueId());
            session = null;
        }
        String shopId = session == null ? null : session.shopId();
    if (shopId == null || shopId.isBlank()) {
      player.sendMessage(I18n.t("§cNo active manage menu session."));
      player.closeInventory();
      return null;
    }
    Listing listing = listings.getByShopId(shopId);
    if (listing == null) {
            currentShopByPlayer.remove(player.getUniqueId());
      player.sendMessage(I18n.t("§cThis shop listing no longer exists."));
      player.closeInventory();
      return null;
    }
    // Access is checked again on every action, so a player who has lost manage rights since
    // opening cannot keep acting through an old session.
    if (!access.canOpenManage(listing, player.getUniqueId())) {
            currentShopByPlayer.remove(player.getUniqueId());
      player.sendMessage(I18n.t("§cOnly the shop owner or manager can manage this shop."));
      player.closeInventory();
      return null;
    }
    return listing;
  }

  /**
   * The name gets a §b prefix and each lore line a §7 prefix before translation through I18n.t; if
   * the item has no meta, the plain item is returned.
   */
  private ItemStack button(Material mat, String name, List<String> lore) {
    ItemStack it = new ItemStack(mat);
    ItemMeta meta = it.getItemMeta();
    if (meta != null) {
      meta.setDisplayName(I18n.t("§b" + name));
            meta.setLore(I18n.t(lore.stream().map(s -> "§7" + s).toList()));
      it.setItemMeta(meta);
    }
    return it;
    }

        @EventHandler
        public void onQuit(PlayerQuitEvent e) {
                // Dropping the session on quit means a player who rejoins must reopen the menu
                // before zMenu actions work.
                currentShopByPlayer.remove(e.getPlayer().getUniqueId());
        }

  @EventHandler
  public void onClick(InventoryClickEvent e) {
    if (!(e.getWhoClicked() instanceof Player p)) return;
    if (!(e.getInventory().getHolder() instanceof ManageHolder holder)) return;
    e.setCancelled(true);
    String shopId = holder.shopId();
    Listing l = listings.getByShopId(shopId);
    if (l == null) {
      p.sendMessage(I18n.t("§cThis shop listing no longer exists."));
      p.closeInventory();
      return;
    }

    // Raw slots 0 to 26 are the menu and higher raw slots are the player's own inventory; those
    // and negative values match none of the checks below, so such clicks are only cancelled.
    int slot = e.getRawSlot();
    if (slot == 22) {
      p.closeInventory();
      return;
    }
    if (slot == 16) {
      p.closeInventory();
      p.performCommand("market info " + l.shopId());
      return;
    }
    if (slot == 17) {
      p.closeInventory();
      renterFlagPermsGui.open(p, l);
      return;
    }
    if (slot == 18) {
      boolean open = shopSignStates.toggleOpen(l.shopId());
            Bukkit.getPluginManager().callEvent(new ListingActivatedEvent(l));
      p.sendMessage(I18n.t(open ? "§aShop status set to OPEN." : "§cShop status set to CLOSED."));
      open(p, l);
      return;
    }
        if (slot == 19) {
            // Unlike most buttons, a refused tenant-reset click leaves the menu open and only
            // sends a message.
            if (!canToggleTenantReset(p, l)) {
                p.sendMessage(I18n.t("§cOnly the shop owner can change tenant reset access."));
                return;
            }
            boolean next = shopResetPolicies.toggleTenantResetAllowed(l.shopId());
            p.sendMessage(I18n.t(next
                    ? "§aTenant region reset is now enabled for this shop."
                    : "§cTenant region reset is now disabled for this shop."));
            open(p, l);
            return;
        }
    if (slot == 14) {
      p.closeInventory();
      p.performCommand("market renew");
      return;
    }
    if (slot == 10) {
      p.closeInventory();
      membersGui.open(p, l);
      return;
    }
    if (slot == 12) {
      p.closeInventory();
      flagsGui.open(p, l);
      return;
    }
    if (slot == 11) {
      p.closeInventory();
      entityGui.open(p, l);
      return;
    }
    if (slot == 15) {
      p.closeInventory();
      hotelGui.open(p, l);
      return;
    }
    if (slot == 13) {
      if (!canLease(p, l)) {
          if (!l.isActive() || l.owner() == null) {
            p.sendMessage(I18n.t("§cSub-leases require an active listing with an owner."));
        } else if (l.rentEndSec() != null) {
            p.sendMessage(I18n.t("§cRented shops cannot create sub-leases."));
        } else if (!subLeaseService.hasSubRegion(l.shopId())) {
            p.sendMessage(I18n.t("§cSet a sub-region first: §f/market sublease create <name>"));
        } else {
            p.sendMessage(I18n.t("§cOnly the owner can manage sub-leases."));
        }
        return;
      }
      p.closeInventory();
      subLeaseGui.open(p, l);
    }
  }

  /**
   * Sub-leasing needs an active listing with an owner, no rent end (rentEndSec is null) and a
   * sub-region. After those checks the player qualifies as the listing owner, as a holder of
   * nrm.admin.use, as an owner per AccessService, or as a WorldGuard owner of the region. The two
   * lease handlers repeat the first four checks in this order to explain a refusal.
   */
  private boolean canLease(Player p, Listing l) {
    if (l == null) return false;
    if (!l.isActive() || l.owner() == null) return false;
    if (l.rentEndSec() != null) return false;
    if (!subLeaseService.hasSubRegion(l.shopId())) return false;
    if (l.owner().equals(p.getUniqueId())) return true;
    if (p.hasPermission("nrm.admin.use")) return true;
    if (access.isOwner(l, p.getUniqueId())) return true;
    World w = p.getWorld();
    if (w == null) return false;
    // The WorldGuard check runs only when the player is in the listing's world, with the world
    // name compared case-insensitively, because the region is looked up in the player's current
    // world.
    if (!w.getName().equalsIgnoreCase(l.world())) return false;
    return listings.wg().isOwner(w, l.regionId(), p.getUniqueId());
  }

    /**
     * Only nrm.admin.use holders or the listing's recorded owner qualify; the AccessService and
     * WorldGuard owner checks used by canLease are not consulted here.
     */
    private boolean canToggleTenantReset(Player p, Listing l) {
        if (p.hasPermission("nrm.admin.use")) {
            return true;
        }
        return l.owner() != null && l.owner().equals(p.getUniqueId());
    }

  private ItemStack statusButton(Listing l) {
    boolean open = shopSignStates.isOpen(l.shopId());
    Material mat = open ? Material.LIME_DYE : Material.RED_DYE;
    String name = open ? "Shop Status: OPEN" : "Shop Status: CLOSED";
    return button(mat, name, List.of("Click to toggle sign status."));
  }

    /**
     * Gray marks a viewer who cannot toggle, whatever the state; otherwise lime means enabled and
     * red disabled. The title always shows the real state, so locked viewers still see it.
     */
    private ItemStack tenantResetButton(Player p, Listing l) {
        boolean enabled = shopResetPolicies.isTenantResetAllowed(l.shopId());
        boolean locked = !canToggleTenantReset(p, l);
        Material mat;
        if (locked) {
            mat = Material.GRAY_DYE;
        } else {
            mat = enabled ? Material.LIME_DYE : Material.RED_DYE;
        }
        String state = enabled ? "Enabled" : "Disabled";
        String title = "Tenant Reset Access: " + state;
        List<String> lore = locked
                ? List.of("Only owner/admin can change", "Determines if tenants can use /market reset")
                : List.of("Click to toggle", "Controls tenant /market reset permission");
        return button(mat, title, lore);
    }

  /**
   * The lore explains the lock: a rented listing gets its own reason, and every other refusal gets
   * the combined list of requirements.
   */
  private ItemStack leaseButton(Player p, Listing l) {
    boolean eligible = canLease(p, l);
    String name = eligible ? "Lease Management" : "Lease Management (Locked)";
    List<String> lore;
    if (eligible) {
      lore = List.of("Manage sub-lease tenants");
    } else if (l != null && l.rentEndSec() != null) {
      lore = List.of("Rented shops cannot create sub-leases");
    } else {
      lore = List.of("Owner only", "Listing must be active", "Sub-region required: /market sublease create <name>");
    }
    return button(eligible ? Material.EMERALD : Material.GRAY_DYE, name, lore);
  }
}
