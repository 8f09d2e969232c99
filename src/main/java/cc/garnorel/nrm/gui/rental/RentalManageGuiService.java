/*
 * Builds and runs the two 27-slot chest GUIs a tenant uses for a sublease: a manage screen for the
 * lease they are standing in, and an invite screen for a pending offer. openFor picks which screen
 * to show, and open or openInvite lays out the buttons over a glass-pane filler. onClick routes
 * clicks by the inventory's holder type, clicked material and raw slot to SubLeaseService or
 * SubLeaseInviteService. Price and day changes are typed into anvil prompts run by a
 * WizardInputService, and this class forwards that service its anvil, click, close and quit
 * events. After an accept, a deny or a sent request, the lease is reloaded by id and the manage
 * screen reopened so it shows the current state.
 */
package cc.garnorel.nrm.gui.rental;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.SubLeaseInviteService;
import cc.garnorel.nrm.market.SubLeaseService;
import cc.garnorel.nrm.model.SubLease;
import cc.garnorel.nrm.model.SubLeaseInvite;
import cc.garnorel.nrm.model.SubLeaseRegion;
import cc.garnorel.nrm.model.SubLeaseStatus;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.store.repo.SubLeaseRegionRepository;
import cc.garnorel.nrm.util.TimeFormat;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

public final class RentalManageGuiService implements Listener {

    private final Plugin plugin;
    private final SubLeaseService subleases;
    private final SubLeaseInviteService invites;
    private final SubLeaseRegionRepository subleaseRegions;
    private final WorldGuardFacade wg;
    private final WizardInputService input;
    private final RenterFlagsGuiService renterFlags;

    public RentalManageGuiService(
            Plugin plugin,
            SubLeaseService subleases,
            SubLeaseInviteService invites,
            SubLeaseRegionRepository subleaseRegions,
            WorldGuardFacade wg,
            RenterFlagsGuiService renterFlags
    ) {
        this.plugin = plugin;
        this.subleases = subleases;
        this.invites = invites;
        this.subleaseRegions = subleaseRegions;
        this.wg = wg;
        this.renterFlags = renterFlags;
        // Created here from the plugin rather than passed in; the four forwarding handlers below
        // are what feed it anvil, click, close and quit events.
        this.input = new WizardInputService(plugin);
    }

    /**
     * The lease check runs first, so a player standing in a sub-region they actively rent gets the
     * manage screen even if they also hold an invite. The invite screen is shown only outside such
     * a region, and with neither the player gets an error message.
     */
    public void openFor(Player player) {
        // If inside tenant sublease subregion, open manage GUI (terminate/update/flags).
        String regionId = wg.regionAt(player.getLocation()).map(ProtectedRegion::getId).orElse(null);
        // With no region at the player's location, the lease lookup is skipped and only the invite
        // is checked.
        if (regionId != null) {
            SubLease s = subleases.activeForTenantInSubRegion(player.getUniqueId(), regionId);
            if (s != null) {
                open(player, s);
                return;
            }
        }

        // If there's an active invite, show invite GUI.
        SubLeaseInvite inv = invites.getActiveInvite(player.getUniqueId());
        if (inv != null) {
            openInvite(player, inv);
            return;
        }

        player.sendMessage(I18n.t("§cYou must be inside your rented sub-region."));
    }

    /**
     * Slot positions here must match the raw-slot checks in onClick (15, 16, 22, 24), because
     * clicks are matched by both material and slot.
     */
    private void open(Player player, SubLease s) {
        Inventory inv = I18n.createInventory(new RentalManageHolder(s.id()), 27, "Rental Manage");
        // The new inventory is empty, so all 27 slots get panes first, and the setItem calls below
        // then overwrite the button slots.
        fill(inv);

        // The head shows the viewing player, whom onClick requires to be the lease tenant.
        inv.setItem(11, renterHead(player.getUniqueId()));
        inv.setItem(13, button(Material.PAPER, "§bContract", contractLore(s)));

        // Accept/deny buttons while an owner update awaits the renter, otherwise a request button
        if (s.status() == SubLeaseStatus.PENDING_RENTER) {
            inv.setItem(15, button(Material.LIME_CONCRETE, "§aAccept Update", List.of("§7Apply new terms")));
            inv.setItem(16, button(Material.RED_CONCRETE, "§cDeny Update", List.of("§7Reject changes")));
        } else {
            inv.setItem(15, button(Material.ANVIL, "§eRequest Update", List.of("§7Request new price/days")));
        }

        inv.setItem(24, button(Material.WRITABLE_BOOK, "§bFlags", List.of("§7Edit allowed flags")));
        // Slot 22 and the deny button in slot 16 both use red concrete, so onClick tells them
        // apart only by slot.
        inv.setItem(22, button(Material.RED_CONCRETE, "§cTerminate Contract", List.of("§7Ends contract now")));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));

        player.openInventory(inv);
    }

    /**
     * The holder records only the invite id, but onClick's accept and deny act on the player
     * through SubLeaseInviteService and never read that id.
     */
    private void openInvite(Player player, SubLeaseInvite inv) {
        Inventory invGui = I18n.createInventory(new RentalInviteHolder(inv.id()), 27, "Rental Invite");
        fill(invGui);

        invGui.setItem(11, renterHead(player.getUniqueId()));
        invGui.setItem(13, button(Material.PAPER, "§bInvite", inviteLore(inv)));
        invGui.setItem(15, button(Material.LIME_CONCRETE, "§aAccept", List.of("§7Accept this contract")));
        invGui.setItem(16, button(Material.RED_CONCRETE, "§cDeny", List.of("§7Decline this contract")));
        invGui.setItem(26, button(Material.BARRIER, "§cClose", List.of()));

        player.openInventory(invGui);
    }

    /**
     * When the offline player has no known name, for example someone who has never joined, the
     * display name falls back to the UUID text.
     */
    private ItemStack renterHead(UUID uuid) {
        ItemStack it = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta sm = (SkullMeta) it.getItemMeta();
        OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
        if (op != null) sm.setOwningPlayer(op);
        sm.setDisplayName(I18n.t("§bRenter: §f" + (op != null && op.getName() != null ? op.getName() : uuid.toString())));
        it.setItemMeta(sm);
        return it;
    }

    /**
     * Expires shows whole days left. Status is shown only when the lease is not ACTIVE, and the
     * pending terms only when both the pending price and the pending days are set.
     */
    private List<String> contractLore(SubLease s) {
        List<String> lore = new ArrayList<>();
        lore.add("§7Price: §f" + s.rentPrice());
        lore.add("§7Period: §f" + TimeFormat.formatMonthsWeeksDays(s.rentPeriodSec()));
        lore.add("§7Expires: §f" + daysLeft(s.expiresAt()) + "d");
        // A sub-region with no stored record is shown as "unknown", so the screen still renders.
        String subName = subleaseRegions.getByRegionId(s.subRegionId()).map(SubLeaseRegion::name).orElse("unknown");
        lore.add("§7Sub-region: §f" + subName);
        if (s.status() != SubLeaseStatus.ACTIVE) {
            lore.add("§eStatus: §f" + s.status());
            if (s.pendingPrice() != null && s.pendingDays() != null) {
                lore.add("§7Pending: §f" + s.pendingPrice() + " / " + s.pendingDays() + "d");
            }
        }
        return lore;
    }

    private List<String> inviteLore(SubLeaseInvite inv) {
        List<String> lore = new ArrayList<>();
        lore.add("§7Shop: §f" + inv.shopId());
        String subName = subleaseRegions.getByRegionId(inv.subRegionId()).map(SubLeaseRegion::name).orElse("unknown");
        lore.add("§7Sub-region: §f" + subName);
        lore.add("§7Price: §f" + inv.rentPrice());
        lore.add("§7Days: §f" + inv.rentDays());
        lore.add("§7Expires: §f" + daysLeft(inv.expiresAt()) + "d");
        return lore;
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent e) {
        input.handlePrepareAnvil(e);
    }

    /**
     * Both this handler and onClick receive every InventoryClickEvent; this one passes clicks on
     * only while the player has an open wizard prompt.
     */
    @EventHandler
    public void onAnvilClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!input.isPrompting(p)) return;
        input.handleClick(e);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        input.handleClose(e);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        input.handleQuit(e);
    }

    /**
     * Every click in either GUI is cancelled first, so no item can be taken out. The clicked
     * item's material and raw slot then choose the action.
     */
    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        if (e.getInventory().getHolder() instanceof RentalManageHolder h) {
            e.setCancelled(true);
            // The lease is reloaded by id on each click instead of relying on what the screen
            // shows. If the lease is gone, or the clicker is not its tenant, the GUI just closes.
            SubLease s = subleases.getById(h.subleaseId());
            if (s == null || !p.getUniqueId().equals(s.tenant())) {
                p.closeInventory();
                return;
            }

            ItemStack it = e.getCurrentItem();
            // Clicks on empty slots do nothing, but the event stays cancelled.
            if (it == null || it.getType().isAir()) return;

            if (it.getType() == Material.BARRIER) {
                p.closeInventory();
                return;
            }

            // Raw slot 24 lies in the 27-slot top inventory, so a writable book in the player's
            // own inventory, at raw slot 27 or above, cannot trigger this.
            if (it.getType() == Material.WRITABLE_BOOK && e.getRawSlot() == 24) {
                p.closeInventory();
                renterFlags.open(p, h.subleaseId());
                return;
            }

            if (it.getType() == Material.RED_CONCRETE && e.getRawSlot() == 22) {
                // Termination is checked before the status branch, so it works in any status,
                // including PENDING_RENTER.
                boolean ok = subleases.removeLease(s);
                p.sendMessage(I18n.t(ok ? "§cContract terminated." : "§cTerminate failed."));
                p.closeInventory();
                return;
            }

            // Slot 15 means accept while the lease is PENDING_RENTER and request-update otherwise,
            // matching the layout open chose for that status.
            if (s.status() == SubLeaseStatus.PENDING_RENTER) {
                if (it.getType() == Material.LIME_CONCRETE && e.getRawSlot() == 15) {
                    boolean ok = subleases.acceptUpdate(s);
                    p.sendMessage(I18n.t(ok ? "§aUpdate accepted." : "§cAccept failed."));
                    if (ok) {
                        // The owner is told only when online, because Bukkit.getPlayer returns
                        // null for an offline player.
                        Player owner = Bukkit.getPlayer(s.owner());
                        if (owner != null) owner.sendMessage(I18n.t("§aRenter accepted your update request."));
                    }
                    // Reopening with the reloaded lease redraws the buttons for its new status; if
                    // the lease no longer exists, the current screen is left as it is.
                    SubLease fresh = subleases.getById(s.id());
                    if (fresh != null) open(p, fresh);
                    return;
                }
                if (it.getType() == Material.RED_CONCRETE && e.getRawSlot() == 16) {
                    boolean ok = subleases.denyUpdate(s);
                    p.sendMessage(I18n.t(ok ? "§cUpdate denied." : "§cDeny failed."));
                    if (ok) {
                        Player owner = Bukkit.getPlayer(s.owner());
                        if (owner != null) owner.sendMessage(I18n.t("§cRenter denied your update request."));
                    }
                    SubLease fresh = subleases.getById(s.id());
                    if (fresh != null) open(p, fresh);
                    return;
                }
            } else {
                if (it.getType() == Material.ANVIL && e.getRawSlot() == 15) {
                    promptRequestUpdate(p, s);
                    return;
                }
            }
            // Any other click in the manage GUI, such as on a filler pane, ends here with the
            // event already cancelled.
            return;
        }

        // Invite clicks do not reload or check the invite; accept and deny are resolved by
        // SubLeaseInviteService from the player alone.
        if (e.getInventory().getHolder() instanceof RentalInviteHolder) {
            e.setCancelled(true);
            ItemStack it = e.getCurrentItem();
            if (it == null || it.getType().isAir()) return;

            if (it.getType() == Material.BARRIER) {
                p.closeInventory();
                return;
            }
            if (it.getType() == Material.LIME_CONCRETE && e.getRawSlot() == 15) {
                invites.acceptInvite(p);
                p.closeInventory();
                return;
            }
            if (it.getType() == Material.RED_CONCRETE && e.getRawSlot() == 16) {
                invites.denyInvite(p);
                p.closeInventory();
            }
        }
    }

    /**
     * Two prompts are chained: a price text prompt validated by isValidPrice, then a days prompt
     * limited to 1..3650. The request is sent only from inside the second callback, after both
     * answers are in. For example, entering "250" and then 30 sends requestUpdateByTenant(s,
     * 250.0, 30).
     */
    private void promptRequestUpdate(Player p, SubLease s) {
        input.promptText(p, "New Price", "100", this::isValidPrice, priceStr -> {
            // The string has already passed isValidPrice, so it parses here to a non-negative
            // number.
            double price = Double.parseDouble(priceStr);
            input.promptInt(p, "New Days", "7", 1, 3650, days -> {
                // s is the lease captured when the prompts began; it is not reloaded after the
                // player types.
                boolean ok = subleases.requestUpdateByTenant(s, price, days);
                p.sendMessage(I18n.t(ok ? "§aUpdate request sent." : "§cRequest failed."));
                if (ok) {
                    Player owner = Bukkit.getPlayer(s.owner());
                    if (owner != null) owner.sendMessage(I18n.t("§eRenter requested contract update: §f" + price + " / " + days + "d"));
                }
                SubLease fresh = subleases.getById(s.id());
                if (fresh != null) open(p, fresh);
            });
        });
    }

    /**
     * Accepts any string that parses, after trimming, to a double of zero or more. For example, "
     * 12.5 " passes, while "-1" and "abc" fail; a null input fails too, because the catch covers
     * every exception.
     */
    private boolean isValidPrice(String s) {
        try {
            double v = Double.parseDouble(s.trim());
            return v >= 0.0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whole days until the endSec epoch second, rounded down and never negative. For example,
     * 90000 seconds left gives 1, and a time in the past gives 0.
     */
    private static long daysLeft(long endSec) {
        long now = Instant.now().getEpochSecond();
        long remaining = Math.max(0, endSec - now);
        return Math.max(0, remaining / 86400);
    }

    /**
     * The name and lore go through I18n.t. Null or empty lore leaves the item without lore, and an
     * item with no meta is returned plain.
     */
    private ItemStack button(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(I18n.t(name));
            if (lore != null && !lore.isEmpty()) meta.setLore(I18n.t(lore));
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * One pane stack is placed in every empty slot, and slots that already hold an item are left
     * untouched.
     */
    private void fill(Inventory inv) {
        ItemStack pane = button(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) inv.setItem(i, pane);
        }
    }
}
