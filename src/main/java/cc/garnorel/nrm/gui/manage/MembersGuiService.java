/*
 * Shows a shop's members in a 54-slot chest and lets permitted players add, remove or promote
 * them, updating both the member store and the WorldGuard region. open places the fixed Add and
 * Close buttons and calls refresh to fill slots 0 to 44 from MemberRepository in list order.
 * onClick maps a clicked slot back to the same index of a freshly read list. Adding goes through a
 * name prompt from WizardInputService, whose callbacks run addMember and then reopen the menu.
 * Access is checked on each click and again when the prompt completes.
 */
package cc.garnorel.nrm.gui.manage;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.AccessService;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.Member;
import cc.garnorel.nrm.model.MemberRole;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.store.repo.MemberRepository;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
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

public final class MembersGuiService implements Listener {
  private final Plugin plugin;
  private final ListingService listings;
  private final MemberRepository members;
  /**
   * Used to add and remove players on the listing's region alongside the member store.
   */
  private final WorldGuardFacade wg;
  private final AccessService access;
  /**
   * Created here with the plugin; onQuit passes player quits on to it.
   */
  private final WizardInputService input;

  public MembersGuiService(Plugin plugin,
                           NRMConfig config,
                           ListingService listings,
                           MemberRepository members,
                           WorldGuardFacade wg,
                           AccessService access) {
    this.plugin = plugin;
    this.listings = listings;
    this.members = members;
    this.wg = wg;
    this.access = access;
    this.input = new WizardInputService(plugin);
  }

  public void open(Player player, Listing listing) {
    Inventory inv = I18n.createInventory(new MembersHolder(listing.shopId()), 54, "Members: " + listing.shopId());

    // Add button
    inv.setItem(49, button(Material.NAME_TAG, "Add member", List.of("Click to enter a player name")));
    inv.setItem(53, button(Material.BARRIER, "Close", List.of("Close this menu")));

    refresh(inv, listing.shopId());
    player.openInventory(inv);
  }

  private void refresh(Inventory inv, String shopId) {
    // Clearing slots 0 to 44 first removes heads of members who are gone; the controls at 49 and
    // 53 are left alone.
    for (int i = 0; i < 45; i++) inv.setItem(i, null);

    List<Member> list = members.list(shopId);
    int slot = 0;
    // Only the first 45 members get a slot; any beyond that are not shown and cannot be clicked.
    for (Member m : list) {
      if (slot >= 45) break;
      OfflinePlayer op = Bukkit.getOfflinePlayer(m.uuid());
      // Falls back to the UUID string when the server has no name for that player.
      String name = op.getName() != null ? op.getName() : m.uuid().toString();

      List<String> lore = new ArrayList<>();
      lore.add("Role: " + m.role());
      lore.add("Click: remove");
      lore.add("Shift-click: toggle MEMBER/MANAGER (owner only)");

      inv.setItem(slot++, button(Material.PLAYER_HEAD, name, lore));
    }
  }

    @EventHandler
  public void onClick(InventoryClickEvent e) {
    if (!(e.getWhoClicked() instanceof Player p)) return;
    if (!(e.getInventory().getHolder() instanceof MembersHolder holder)) return;
    e.setCancelled(true);

    String shopId = holder.shopId();
    Listing listing = listings.getByShopId(shopId);
    if (listing == null) {
      p.closeInventory();
      return;
    }
    // Checked on every click, not only when the menu opened, so revoked access applies at once.
    if (!access.canEditMembers(listing, p.getUniqueId())) {
      p.sendMessage(I18n.t("§cYou do not have permission to edit members."));
      p.closeInventory();
      return;
    }

    int slot = e.getRawSlot();
    if (slot == 49) {
      // The validator rejects blank names. A valid name adds the member and reopens the menu,
      // while the cancel callback only reopens it.
      input.promptName(p, "Player Name", "", name -> !name.isBlank(), name -> {
        addMember(p, shopId, name);
        reopenMembers(p, shopId);
      }, () -> reopenMembers(p, shopId));
      return;
    }
    if (slot == 53) {
      p.closeInventory();
      return;
    }

    // Other slots from 45 to 53, negative values from clicks outside, and the player's own
    // inventory are ignored.
    if (slot < 0 || slot >= 45) return;

    // The slot index is read into a freshly loaded list in the order refresh draws it; a slot past
    // the end is an empty cell.
    List<Member> list = members.list(shopId);
    if (slot >= list.size()) return;
    Member target = list.get(slot);

    // You cannot remove the owner.
    if (target.role() == MemberRole.OWNER) {
      p.sendMessage(I18n.t("§cYou cannot remove the owner."));
      return;
    }

    boolean owner = access.isOwner(listing, p.getUniqueId());

    if (e.isShiftClick()) {
      if (!owner) {
        p.sendMessage(I18n.t("§cOnly the owner can change roles."));
        return;
      }
      // Toggle between MEMBER and MANAGER
      MemberRole next = (target.role() == MemberRole.MANAGER) ? MemberRole.MEMBER : MemberRole.MANAGER;
      // Any role other than MANAGER becomes MANAGER; refreshing the open inventory redraws the
      // lore with the new role.
      members.setRole(shopId, target.uuid(), next);
      p.sendMessage(I18n.t("§aUpdated role for §f" + nameOf(target.uuid()) + "§a to §f" + next));
      refresh(e.getInventory(), shopId);
      return;
    }

    // Remove member permission:
    // - owner can remove managers/members
    // - manager can remove members only
    if (!owner && target.role() != MemberRole.MEMBER) {
      p.sendMessage(I18n.t("§cManagers can only remove MEMBERs."));
      return;
    }

    // The member store is updated first, and the WorldGuard region only if the listing's world is
    // loaded; with no loaded world only the store changes.
    members.remove(shopId, target.uuid());
    World world = Bukkit.getWorld(listing.world());
    if (world != null) {
      wg.removeMember(world, listing.regionId(), target.uuid());
    }
    p.sendMessage(I18n.t("§aRemoved §f" + nameOf(target.uuid()) + "§a from §f" + shopId));
    refresh(e.getInventory(), shopId);
  }

        @EventHandler
        public void onQuit(PlayerQuitEvent e) {
                input.handleQuit(e);
        }

        /**
         * Called from prompt callbacks that run later, and does nothing if the listing is gone or
         * access was lost in the meantime.
         */
        private void reopenMembers(Player player, String shopId) {
                Listing listing = listings.getByShopId(shopId);
                if (listing == null) {
                        return;
                }
                if (!access.canEditMembers(listing, player.getUniqueId())) {
                        return;
                }
                open(player, listing);
        }

        /**
         * playerName is the name typed into the prompt. Access is checked again because the prompt
         * finishes after the click.
         */
        private void addMember(Player player, String shopId, String playerName) {
                UUID uuid = player.getUniqueId();
    Listing listing = listings.getByShopId(shopId);
      if (listing == null) {
        player.sendMessage(I18n.t("§cListing no longer exists."));
        return;
      }
      if (!access.canEditMembers(listing, uuid)) {
        player.sendMessage(I18n.t("§cYou do not have permission to edit members."));
        return;
      }
    // Bukkit's name lookup returns an object even for unknown names, so a player who has neither
    // played before nor is online is rejected.
    OfflinePlayer op = Bukkit.getOfflinePlayer(playerName);
    if (op.getUniqueId() == null || (!op.hasPlayedBefore() && !op.isOnline())) {
            player.sendMessage(I18n.t("§cPlayer not found."));
            return;
    }
    // Any existing role, including OWNER or MANAGER, blocks the add, so adding never changes
    // someone's role.
    MemberRole existingRole = access.role(shopId, op.getUniqueId());
    if (existingRole != null) {
      player.sendMessage(I18n.t("§cThat player is already listed as §f" + existingRole + "§c."));
      return;
    }

    // New entries start as MEMBER with the current time; the region add follows only when the
    // listing's world is loaded.
    members.upsert(new Member(shopId, op.getUniqueId(), MemberRole.MEMBER, Instant.now()));
    World world = Bukkit.getWorld(listing.world());
    if (world != null) {
      wg.addMember(world, listing.regionId(), op.getUniqueId());
    }
    player.sendMessage(I18n.t("§aAdded §f" + (op.getName() != null ? op.getName() : op.getUniqueId()) + "§a to §f" + shopId));
  }

  private String nameOf(UUID uuid) {
    OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
    return op.getName() != null ? op.getName() : uuid.toString();
  }

  /**
   * Same formatting as the manage menu: §b before the title and §7 before each lore line,
   * translated through I18n.t.
   */
  private ItemStack button(Material mat, String name, List<String> lore) {
    ItemStack it = new ItemStack(mat);
    ItemMeta meta = it.getItemMeta();
    if (meta != null) {
      meta.setDisplayName(I18n.t("§b" + name));
      List<String> out = new ArrayList<>();
      for (String l : lore) out.add("§7" + l);
      meta.setLore(I18n.t(out));
      it.setItemMeta(meta);
    }
    return it;
  }
}
