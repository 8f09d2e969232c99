/*
 * Builds the chest-style menus a shop owner uses to manage sub-leases: the lease overview, one
 * tenant's details, tenant removal, sub-region picking, the sub-region list and sub-region
 * deletion. Each menu gets its own holder object carrying the shop id and, where needed, a
 * sub-lease or region id. The single onClick handler picks the menu by holder type, cancels the
 * click, and maps the clicked material and raw slot to an action. Tenant heads and sub-region maps
 * carry their ids in the item's persistent data container, and onClick reads them back from there.
 * Typed input for names, prices and days goes through a WizardInputService whose callbacks call
 * the market services and then reopen a menu.
 */
package cc.garnorel.nrm.gui.manage;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.AccessService;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.market.SubLeaseInviteService;
import cc.garnorel.nrm.market.SubLeaseRegionService;
import cc.garnorel.nrm.market.SubLeaseService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.SubLease;
import cc.garnorel.nrm.model.SubLeaseRegion;
import cc.garnorel.nrm.model.SubLeaseStatus;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.store.repo.ListingRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRegionRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRepository;
import cc.garnorel.nrm.util.TimeFormat;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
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
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Its event handlers fire only after an instance is registered with Bukkit's plugin manager.
 */
public final class SubLeaseGuiService implements Listener {
    private final Plugin plugin;
    private final ListingService listings;
    private final ListingRepository listingRepo;
    private final SubLeaseRepository subleases;
    private final SubLeaseRegionRepository subleaseRegions;
    private final SubLeaseService subLeaseService;
    private final SubLeaseRegionService subLeaseRegionService;
    private final SubLeaseInviteService subLeaseInviteService;
    private final AccessService access;
    private final WizardInputService input;
    /**
     * Stamped as a LONG on tenant heads in the main menu only; readSubleaseId reads it back to
     * find which tenant was clicked.
     */
    private final NamespacedKey subleaseIdKey;
    /**
     * Stamped as a STRING holding the region id on the map items of the sub-region select and
     * sub-region list menus.
     */
    private final NamespacedKey subRegionIdKey;

    /**
     * Set after construction through setManageService; while it is null, the Back button at slot
     * 49 closes the inventory instead of opening the manage menu.
     */
    private ManageService manageService;

    public SubLeaseGuiService(Plugin plugin,
                              ListingService listings,
                              ListingRepository listingRepo,
                              SubLeaseRepository subleases,
                              SubLeaseRegionRepository subleaseRegions,
                              SubLeaseService subLeaseService,
                              SubLeaseRegionService subLeaseRegionService,
                              SubLeaseInviteService subLeaseInviteService,
                              AccessService access) {
        this.plugin = plugin;
        this.listings = listings;
        this.listingRepo = listingRepo;
        this.subleases = subleases;
        this.subleaseRegions = subleaseRegions;
        this.subLeaseService = subLeaseService;
        this.subLeaseRegionService = subLeaseRegionService;
        this.subLeaseInviteService = subLeaseInviteService;
        this.access = access;
        // The prompt state lives in this private instance, so the anvil, close and quit handlers
        // below must forward their events to it.
        this.input = new WizardInputService(plugin);
        this.subleaseIdKey = new NamespacedKey(plugin, "sublease_id");
        this.subRegionIdKey = new NamespacedKey(plugin, "sub_region_id");
    }

    public void setManageService(ManageService manageService) {
        this.manageService = manageService;
    }

    /**
     * Six rows: slots 0 to 44 form the tenant grid and 45 to 53 the control row. The header must
     * be rendered before renderTenants, which clears the grid but keeps slot 4.
     */
    public void open(Player player, Listing listing) {
        Inventory inv = I18n.createInventory(new SubLeaseManageHolder(listing.shopId()), 54,
                "Sub-Lease: " + listing.shopId());
        fill(inv);

        renderHeader(inv, player, listing);
        renderTenants(inv, listing.shopId());

        // These slot numbers are matched against raw slots in onClick, so a button that moves here
        // must also move there.
        inv.setItem(45, button(Material.EMERALD, "§aAdd Tenant", List.of("§7Create a new sub-lease")));
        inv.setItem(46, button(Material.WOODEN_AXE, "§bSub-Region Setup", List.of("§7Use /market sublease create <name>")));
        inv.setItem(47, button(Material.MAP, "§bSub-Region List", List.of("§7View all sub-regions")));

        inv.setItem(49, button(Material.BARRIER, "§cBack", List.of("§7Back to Manage")));

        inv.setItem(53, button(Material.BLACK_STAINED_GLASS_PANE, "§7Close", List.of("§7Close this menu")));

        player.openInventory(inv);
    }

    /**
     * Re-reads the sub-lease from the repository each time it opens. Slots 24 and 25 show
     * Accept/Deny while the lease is PENDING_LANDLORD and Renew/Request Update otherwise.
     */
    private void openTenant(Player player, String shopId, long subleaseId) {
        Inventory inv = I18n.createInventory(new SubLeaseTenantHolder(shopId, subleaseId), 27,
                "Tenant: " + shopId);
        fill(inv);

        SubLease s = subleases.getById(subleaseId).orElse(null);
        // Only Back is offered. Any barrier click in this menu returns to the lease overview, so
        // the Missing item acts as a Back button as well.
        if (s == null) {
            inv.setItem(13, button(Material.BARRIER, "§cMissing", List.of("§7This sub-lease no longer exists.")));
            inv.setItem(22, button(Material.BARRIER, "§cBack", List.of("§7Back to list")));
            player.openInventory(inv);
            return;
        }

        inv.setItem(11, tenantHead(s));
        inv.setItem(13, button(Material.PAPER, "§bInfo", tenantInfo(s)));
        inv.setItem(15, button(Material.CLOCK, "§eTime", tenantTime(s)));

        inv.setItem(22, button(Material.BARRIER, "§cBack", List.of("§7Back to list")));
        if (s.status() == SubLeaseStatus.PENDING_LANDLORD) {
            inv.setItem(24, button(Material.LIME_CONCRETE, "§aAccept Update", List.of("§7Apply requested changes")));
            inv.setItem(25, button(Material.RED_CONCRETE, "§cDeny Update", List.of("§7Reject requested changes")));
        } else {
            inv.setItem(24, button(Material.CLOCK, "§aRenew", List.of("§7Extend lease by days")));
            inv.setItem(25, button(Material.ANVIL, "§eRequest Update", List.of("§7Propose new price/days")));
        }
        // Slot 26 leads to the removal confirmation. onClick checks both the red concrete material
        // and this slot, because Deny at slot 25 is also red concrete.
        inv.setItem(26, button(Material.RED_CONCRETE, "§cRemove Tenant", List.of("§7Remove access")));

        player.openInventory(inv);
    }

    /**
     * The head placed here has no sub-lease id stamped on it, so clicking it does nothing. The
     * action relies on the id held by SubLeaseConfirmHolder.
     */
    private void openConfirmRemove(Player player, String shopId, long subleaseId) {
        Inventory inv = I18n.createInventory(new SubLeaseConfirmHolder(shopId, subleaseId), 27,
                "Remove Tenant?");
        fill(inv);
        SubLease s = subleases.getById(subleaseId).orElse(null);
        if (s != null) {
            inv.setItem(13, tenantHead(s));
        } else {
            inv.setItem(13, button(Material.BARRIER, "§cMissing", List.of("§7Tenant not found")));
        }
        inv.setItem(11, button(Material.LIME_CONCRETE, "§aConfirm", List.of("§7Remove this tenant")));
        inv.setItem(15, button(Material.RED_CONCRETE, "§cCancel", List.of("§7Go back")));
        player.openInventory(inv);
    }

    /**
     * The eligibility line repeats only the active, owner and not-rented checks from canLease. A
     * shop marked Yes here can still be refused Add Tenant when it has no sub-region or the viewer
     * lacks rights.
     */
    private void renderHeader(Inventory inv, Player viewer, Listing listing) {
        List<String> lore = new ArrayList<>();
        boolean eligible = listing.isActive() && listing.owner() != null && listing.rentEndSec() == null;
        lore.add("§7Eligible: " + (eligible ? "§aYes" : "§cNo"));
        if (!eligible) {
            if (!listing.isActive()) lore.add("§8- §7Listing not active");
            if (listing.owner() == null) lore.add("§8- §7No owner on listing");
            if (listing.rentEndSec() != null) lore.add("§8- §7Rented shops cannot create sub-leases");
        }
        // A count of zero adds a hint that points to the command which creates sub-regions.
        int subCount = subLeaseService.subRegions(listing.shopId()).size();
        lore.add("§7Sub-regions: §f" + subCount);
        if (subCount <= 0) {
            lore.add("§8- §7Use /market sublease create <name>");
        }
        // These figures are looked up by the listing owner's UUID rather than by shop id, and they
        // are skipped when the listing has no owner.
        if (listing.owner() != null) {
            int owned = listingRepo.listActiveByOwner(listing.owner()).size();
            long leased = subLeaseService.countActiveByOwner(listing.owner());
            double profit = subLeaseService.revenueActiveByOwner(listing.owner());
            lore.add("§7Owned properties: §f" + owned);
            lore.add("§7Active tenants: §f" + leased);
            // The double is appended without formatting, so a value such as 150.0 shows as
            // "150.0".
            lore.add("§7Active profit: §f" + profit);
        }
        inv.setItem(4, button(Material.EMERALD_BLOCK, "§bLease Overview", lore));
    }

    private void renderTenants(Inventory inv, String shopId) {
        // Empties the 45-slot grid above the bottom row, except the header at slot 4, before
        // tenants are placed.
        for (int i = 0; i < 45; i++) {
            if (i != 4) inv.setItem(i, null);
        }
        // Tenants fill slots in list order: 0, 1, 2, 3, then 5 onward, because the header occupies
        // slot 4.
        List<SubLease> list = subLeaseService.activeForShop(shopId);
        int slot = 0;
        for (SubLease s : list) {
            // Slot 4 holds the header, so at most 44 tenants are shown. Any further active
            // sub-leases get no slot.
            if (slot == 4) slot++;
            if (slot >= 45) break;
            ItemStack it = tenantHead(s);
            ItemMeta meta = it.getItemMeta();
            // The id is stamped on the item's meta and only on this copy, which is how onClick
            // tells which tenant head was clicked.
            meta.getPersistentDataContainer().set(subleaseIdKey, PersistentDataType.LONG, s.id());
            it.setItemMeta(meta);
            inv.setItem(slot++, it);
        }
        // The placeholder at slot 22 has meta but no sub-lease key, so readSubleaseId returns null
        // and a click on it does nothing.
        if (list.isEmpty()) {
            inv.setItem(22, button(Material.GRAY_DYE, "§7No active tenants", List.of("§8Add one below")));
        }
    }

    /**
     * Looks the tenant up by UUID and uses the UUID string as the display name when no player name
     * is known.
     */
    private ItemStack tenantHead(SubLease s) {
        ItemStack it = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta sm = (SkullMeta) it.getItemMeta();
        OfflinePlayer op = Bukkit.getOfflinePlayer(s.tenant());
        // When Bukkit returns no player, the skull keeps its default texture.
        if (op != null) {
            sm.setOwningPlayer(op);
        }
        String name = op != null && op.getName() != null ? op.getName() : s.tenant().toString();
        sm.setDisplayName(I18n.t("§b" + name));
        sm.setLore(I18n.t(tenantInfo(s)));
        it.setItemMeta(sm);
        return it;
    }

    /**
     * The Pending line is added only when the status is not ACTIVE and both pendingPrice and
     * pendingDays are set.
     */
    private List<String> tenantInfo(SubLease s) {
        List<String> lore = new ArrayList<>();
        String subName = subleaseRegions.getByRegionId(s.subRegionId())
                .map(SubLeaseRegion::name)
                .orElse("unknown");
        lore.add("§7Sub-region: §f" + subName);
        lore.add("§7Price: §f" + s.rentPrice());
        // The rent period is stored in seconds and rendered by TimeFormat as months, weeks and
        // days.
        lore.add("§7Period: §f" + TimeFormat.formatMonthsWeeksDays(s.rentPeriodSec()));
        if (s.status() != SubLeaseStatus.ACTIVE) {
            lore.add("§eStatus: §f" + s.status());
            if (s.pendingPrice() != null && s.pendingDays() != null) {
                lore.add("§7Pending: §f" + s.pendingPrice() + " / " + s.pendingDays() + "d");
            }
        }
        // Whole days remaining, rounded down by daysLeft, for example 1 for 1.9 days.
        lore.add("§7Expires: §f" + daysLeft(s.expiresAt()) + "d");
        lore.add("§8Click to manage");
        return lore;
    }

    private List<String> tenantTime(SubLease s) {
        List<String> lore = new ArrayList<>();
        // createdAt is appended as its raw value, with no formatting applied.
        lore.add("§7Created: §f" + s.createdAt());
        lore.add("§7Expires: §f" + daysLeft(s.expiresAt()) + "d");
        return lore;
    }

    /**
     * Forwards every anvil preparation to the input service so it can handle its own prompt
     * anvils.
     */
    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent e) {
        input.handlePrepareAnvil(e);
    }

    /**
     * This handler and onClick both receive every click. This one passes the click on only while
     * the player has an active prompt.
     */
    @EventHandler
    public void onAnvilClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (input.isPrompting(p)) {
            input.handleClick(e);
        }
    }

    /**
     * Forwarded so the input service can react when its prompt inventory is closed.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        input.handleClose(e);
    }

    /**
     * Forwarded so the input service can discard prompt state for a player who leaves.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        input.handleQuit(e);
    }

    /**
     * Each branch below checks the holder of the top inventory. The raw-slot checks (below 54
     * here, below 27 in the small menus) make sure only the menu's own slots trigger actions, not
     * the same material in the player's own inventory.
     */
    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        if (e.getInventory().getHolder() instanceof SubLeaseManageHolder h) {
            // The click is cancelled before any other check, so items cannot be taken even when
            // the click has no action.
            e.setCancelled(true);
            ItemStack it = e.getCurrentItem();
            if (it == null || it.getType().isAir()) return;

            // The listing is fetched again on every click, and the menu closes when the shop no
            // longer exists.
            Listing l = listings.getByShopId(h.shopId());
            if (l == null) {
                p.closeInventory();
                return;
            }

            if (it.getType() == Material.BARRIER && e.getRawSlot() == 49) {
                if (manageService != null) {
                    manageService.open(p, l);
                } else {
                    p.closeInventory();
                }
                return;
            }

            if (it.getType() == Material.BLACK_STAINED_GLASS_PANE && e.getRawSlot() == 53) {
                p.closeInventory();
                return;
            }

            // canLease runs at click time, so a shop that looked eligible when the menu was drawn
            // may still be refused here.
            if (it.getType() == Material.EMERALD && e.getRawSlot() == 45) {
                if (!canLease(p, l)) {
                    p.sendMessage(I18n.t("§cYou cannot create a sub-lease for this shop."));
                    return;
                }
                openSubRegionSelect(p, l);
                return;
            }

            if (it.getType() == Material.WOODEN_AXE && e.getRawSlot() == 46) {
                giveWand(p);
                p.sendMessage(I18n.t("§eUse the wand to select, then run §f/market sublease create <name>§e."));
                return;
            }

            if (it.getType() == Material.MAP && e.getRawSlot() == 47) {
                openSubRegionList(p, l);
                return;
            }

            // Any remaining item with a stamped sub-lease id is a tenant head and opens that
            // tenant's detail menu.
            Long id = readSubleaseId(it);
            if (id != null) {
                openTenant(p, h.shopId(), id);
            }
            return;
        }

        if (e.getInventory().getHolder() instanceof SubLeaseTenantHolder h) {
            e.setCancelled(true);
            ItemStack it = e.getCurrentItem();
            if (it == null || it.getType().isAir()) return;

            // Matched by material alone, so the Back button and the Missing item both return to
            // the overview.
            if (it.getType() == Material.BARRIER) {
                Listing l = listings.getByShopId(h.shopId());
                if (l != null) {
                    open(p, l);
                } else {
                    p.closeInventory();
                }
                return;
            }

            if (it.getType() == Material.RED_CONCRETE && e.getRawSlot() == 26) {
                openConfirmRemove(p, h.shopId(), h.subleaseId());
                return;
            }

            // The status is read again so the action follows the current state, not the state the
            // menu showed. For example, if Renew was drawn at slot 24 but the lease has since
            // become PENDING_LANDLORD, clicking the clock matches no branch and nothing happens.
            SubLease s = subleases.getById(h.subleaseId()).orElse(null);
            if (s == null) return;
            if (s.status() == SubLeaseStatus.PENDING_LANDLORD) {
                if (it.getType() == Material.LIME_CONCRETE && e.getRawSlot() == 24) {
                    // On success, an online tenant is told the result. The menu is then reopened
                    // so the buttons match the new status.
                    boolean ok = subLeaseService.acceptUpdate(s);
                    p.sendMessage(I18n.t(ok ? "§aUpdate accepted." : "§cAccept failed."));
                    if (ok) {
                        // Bukkit.getPlayer returns null for offline players, so an offline tenant
                        // receives no message.
                        Player tenant = Bukkit.getPlayer(s.tenant());
                        if (tenant != null) {
                            tenant.sendMessage(I18n.t("§aYour update request was approved."));
                        }
                    }
                    openTenant(p, h.shopId(), h.subleaseId());
                    return;
                }
                if (it.getType() == Material.RED_CONCRETE && e.getRawSlot() == 25) {
                    boolean ok = subLeaseService.denyUpdate(s);
                    p.sendMessage(I18n.t(ok ? "§cUpdate denied." : "§cDeny failed."));
                    if (ok) {
                        Player tenant = Bukkit.getPlayer(s.tenant());
                        if (tenant != null) {
                            tenant.sendMessage(I18n.t("§cYour update request was denied."));
                        }
                    }
                    openTenant(p, h.shopId(), h.subleaseId());
                    return;
                }
            } else {
                if (it.getType() == Material.CLOCK && e.getRawSlot() == 24) {
                    // Accepts a whole number from 1 to 3650, pre-filled with 7. The callback runs
                    // later, once input completes, and reopens the tenant menu only if the shop
                    // still exists.
                    input.promptInt(p, "Extend Lease (days)", "7", 1, 3650, days -> {
                        boolean ok = subLeaseService.extendLease(h.subleaseId(), days);
                        p.sendMessage(I18n.t(ok ? "§aExtended by " + days + " day(s)." : "§cExtend failed."));
                        Listing l = listings.getByShopId(h.shopId());
                        if (l != null) {
                            openTenant(p, h.shopId(), h.subleaseId());
                        }
                    });
                    return;
                }

                // The anvil button starts the two-step price and days prompt defined in
                // promptRequestUpdate.
                if (it.getType() == Material.ANVIL && e.getRawSlot() == 25) {
                    promptRequestUpdate(p, h.shopId(), h.subleaseId());
                }
            }
        }

        if (e.getInventory().getHolder() instanceof SubLeaseConfirmHolder h) {
            e.setCancelled(true);
            ItemStack it = e.getCurrentItem();
            if (it == null || it.getType().isAir()) return;

            // Cancel is matched by material alone, Confirm by material and raw slot 11. The tenant
            // head at slot 13 matches neither.
            if (it.getType() == Material.RED_CONCRETE) {
                openTenant(p, h.shopId(), h.subleaseId());
                return;
            }
            if (it.getType() == Material.LIME_CONCRETE && e.getRawSlot() == 11) {
                // If the sub-lease has already disappeared, no removal is attempted and no message
                // is sent, but the player is still returned to the overview.
                SubLease s = subleases.getById(h.subleaseId()).orElse(null);
                if (s != null) {
                    boolean ok = subLeaseService.removeLease(s);
                    p.sendMessage(I18n.t(ok ? "§aTenant removed." : "§cRemove failed."));
                }
                Listing l = listings.getByShopId(h.shopId());
                if (l != null) {
                    open(p, l);
                } else {
                    p.closeInventory();
                }
            }
        }

        // Clicking a sub-region here starts the tenant prompts for that region. The listing is
        // fetched again first, and the menu closes if it is gone.
        if (e.getInventory().getHolder() instanceof SubLeaseRegionSelectHolder h) {
            e.setCancelled(true);
            ItemStack it = e.getCurrentItem();
            if (it == null || it.getType().isAir()) return;

            if (it.getType() == Material.BARRIER) {
                Listing l = listings.getByShopId(h.shopId());
                if (l != null) {
                    open(p, l);
                } else {
                    p.closeInventory();
                }
                return;
            }

            String subRegionId = readSubRegionId(it);
            // Items without the key, such as filler panes and the empty-list dye, return null and
            // are ignored.
            if (subRegionId == null || subRegionId.isBlank()) return;
            Listing l = listings.getByShopId(h.shopId());
            if (l == null) {
                p.closeInventory();
                return;
            }
            promptAddTenant(p, l, subRegionId);
        }

        // Clicking a sub-region in this list goes to its delete confirmation rather than removing
        // it directly.
        if (e.getInventory().getHolder() instanceof SubLeaseRegionListHolder h) {
            e.setCancelled(true);
            ItemStack it = e.getCurrentItem();
            if (it == null || it.getType().isAir()) return;
            if (it.getType() == Material.BARRIER) {
                Listing l = listings.getByShopId(h.shopId());
                if (l != null) {
                    open(p, l);
                } else {
                    p.closeInventory();
                }
                return;
            }
            String subRegionId = readSubRegionId(it);
            if (subRegionId == null || subRegionId.isBlank()) return;
            openSubRegionDeleteConfirm(p, h.shopId(), subRegionId);
        }

        if (e.getInventory().getHolder() instanceof SubLeaseRegionDeleteConfirmHolder h) {
            e.setCancelled(true);
            ItemStack it = e.getCurrentItem();
            if (it == null || it.getType().isAir()) return;
            // Cancel goes back to the sub-region list. Confirm, once done, goes to the lease
            // overview.
            if (it.getType() == Material.RED_CONCRETE) {
                Listing l = listings.getByShopId(h.shopId());
                if (l != null) {
                    openSubRegionList(p, l);
                } else {
                    p.closeInventory();
                }
                return;
            }
            if (it.getType() == Material.LIME_CONCRETE && e.getRawSlot() == 11) {
                // The clicking player is passed along with the region id, and the result is
                // reported whether or not the deletion succeeded.
                boolean ok = subLeaseRegionService.deleteSubRegion(p, h.regionId());
                p.sendMessage(I18n.t(ok ? "§aSub-region deleted." : "§cDelete failed."));
                Listing l = listings.getByShopId(h.shopId());
                if (l != null) {
                    open(p, l);
                } else {
                    p.closeInventory();
                }
            }
        }
    }

    /**
     * Lists at most 45 sub-regions in slots 0 to 44, with Back at slot 45. onClick matches that
     * Back button by its barrier material only.
     */
    private void openSubRegionSelect(Player p, Listing l) {
        Inventory inv = I18n.createInventory(new SubLeaseRegionSelectHolder(l.shopId()), 54,
                "Select Sub-Region");
        fill(inv);

        List<SubLeaseRegion> list = subLeaseService.subRegions(l.shopId());
        int slot = 0;
        for (SubLeaseRegion r : list) {
            if (slot >= 45) break;
            ItemStack it = button(Material.MAP, "§b" + r.name(), List.of(
                    "§7Region: §f" + r.regionId(),
                    "§8Click to use"
            ));
            ItemMeta meta = it.getItemMeta();
            meta.getPersistentDataContainer().set(subRegionIdKey, PersistentDataType.STRING, r.regionId());
            it.setItemMeta(meta);
            inv.setItem(slot++, it);
        }
        if (list.isEmpty()) {
            inv.setItem(22, button(Material.GRAY_DYE, "§7No sub-regions", List.of("§8Use /market sublease create <name>")));
        }

        inv.setItem(45, button(Material.BARRIER, "§cBack", List.of("§7Back to lease menu")));
        p.openInventory(inv);
    }

    private void openSubRegionList(Player p, Listing l) {
        // A null listing opens nothing.
        if (l == null) return;
        Inventory inv = I18n.createInventory(new SubLeaseRegionListHolder(l.shopId()), 54,
                "Sub-Regions: " + l.shopId());
        fill(inv);

        List<SubLeaseRegion> list = subLeaseService.subRegions(l.shopId());
        int slot = 0;
        for (SubLeaseRegion r : list) {
            if (slot >= 45) break;
            // Each region runs its own repository query through subleaseCount.
            int active = subleaseCount(r.regionId());
            ItemStack it = button(Material.MAP, "§b" + r.name(), List.of(
                    "§7Region: §f" + r.regionId(),
                    "§7Active tenants: §f" + active,
                    "§8Click to delete"
            ));
            ItemMeta meta = it.getItemMeta();
            meta.getPersistentDataContainer().set(subRegionIdKey, PersistentDataType.STRING, r.regionId());
            it.setItemMeta(meta);
            inv.setItem(slot++, it);
        }
        if (list.isEmpty()) {
            inv.setItem(22, button(Material.GRAY_DYE, "§7No sub-regions", List.of("§8Use /market sublease create <name>")));
        }

        inv.setItem(45, button(Material.BARRIER, "§cBack", List.of("§7Back to lease menu")));
        p.openInventory(inv);
    }

    private void openSubRegionDeleteConfirm(Player p, String shopId, String regionId) {
        Inventory inv = I18n.createInventory(new SubLeaseRegionDeleteConfirmHolder(shopId, regionId), 27,
                "Delete Sub-Region?");
        fill(inv);
        // The region name falls back to "unknown" when no record exists for the id.
        String name = subleaseRegions.getByRegionId(regionId)
                .map(SubLeaseRegion::name)
                .orElse("unknown");
        int active = subleaseCount(regionId);
        inv.setItem(13, button(Material.MAP, "§e" + name, List.of(
                "§7Region: §f" + regionId,
                "§7Active tenants: §f" + active,
                "§7Active leases will be removed"
        )));
        inv.setItem(11, button(Material.LIME_CONCRETE, "§aConfirm", List.of("§7Delete this sub-region")));
        inv.setItem(15, button(Material.RED_CONCRETE, "§cCancel", List.of("§7Go back")));
        p.openInventory(inv);
    }

    /**
     * Counts leases for the sub-region that are active at the current epoch second. A null id or
     * any runtime exception gives 0, so the menu still renders.
     */
    private int subleaseCount(String subRegionId) {
        if (subRegionId == null) return 0;
        try {
            return subleases.listActiveBySubRegionId(subRegionId, Instant.now().getEpochSecond()).size();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /**
     * Chains three prompts, name, then price, then days, with each success callback opening the
     * next prompt. The invite is sent only after the last one.
     */
    private void promptAddTenant(Player p, Listing l, String subRegionId) {
        input.promptName(p, "Tenant Name", "",
                s -> !s.isBlank(),
                tenantName -> {
                    input.promptText(p, "Rent Price", "100",
                            this::isValidPrice,
                            priceStr -> {
                                // isValidPrice has already accepted this string, so parsing
                                // succeeds and the price is zero or more.
                                double price = Double.parseDouble(priceStr);
                                input.promptInt(p, "Rent Days", "7", 1, 3650, days -> {
                                    boolean ok = subLeaseInviteService.createInvite(p, l.shopId(), subRegionId,
                                            tenantName, price, days, 300);
                                    p.sendMessage(I18n.t(ok ? "§aInvite sent." : "§cFailed to send invite."));
                                    // Re-fetched because the listing may have changed during the
                                    // prompts, and the overview opens only if the shop still
                                    // exists.
                                    Listing fresh = listings.getByShopId(l.shopId());
                                    if (fresh != null) {
                                        open(p, fresh);
                                    }
                                });
                            }
                    );
                },
                () -> {
                    // The no-argument callback given to promptName reopens the overview only while
                    // the player can still lease this shop.
                    Listing fresh = listings.getByShopId(l.shopId());
                    if (fresh != null && canLease(p, fresh)) {
                        open(p, fresh);
                    }
                }
        );
    }

    /**
     * Prompts for price and then days. The sub-lease is fetched only in the final callback, so it
     * reflects any change made while the player was typing.
     */
    private void promptRequestUpdate(Player p, String shopId, long subleaseId) {
        input.promptText(p, "New Price", "100",
                this::isValidPrice,
                priceStr -> {
                    double price = Double.parseDouble(priceStr);
                    input.promptInt(p, "New Days", "7", 1, 3650, days -> {
                        SubLease s = subleases.getById(subleaseId).orElse(null);
                        // The short-circuit skips the service call when the sub-lease no longer
                        // exists, which counts as a failure.
                        boolean ok = s != null && subLeaseService.requestUpdateByOwner(s, price, days);
                        p.sendMessage(I18n.t(ok ? "§aUpdate request sent." : "§cUpdate request failed."));
                        if (ok && s != null) {
                            Player tenant = Bukkit.getPlayer(s.tenant());
                            if (tenant != null) {
                                tenant.sendMessage(I18n.t("§eLandlord requested contract update: §f"
                                        + price + " / " + days + "d"));
                                tenant.sendMessage(I18n.t("§7Use §f/rental manage §7to accept or deny."));
                            }
                        }
                        // Reopens the tenant menu whether or not the request succeeded.
                        openTenant(p, shopId, subleaseId);
                    });
                }
        );
    }

    /**
     * Checks run in order: listing exists, is active and has an owner, is not rented, and has at
     * least one sub-region. Then any one of these grants access: the listing owner, the
     * nrm.admin.use permission, AccessService ownership, or region ownership in the player's
     * current world.
     */
    private boolean canLease(Player p, Listing l) {
        if (l == null) return false;
        if (!(l.isActive()) || l.owner() == null) return false;
        if (l.rentEndSec() != null) return false;
        if (!subLeaseService.hasSubRegion(l.shopId())) return false;
        if (l.owner().equals(p.getUniqueId()) || p.hasPermission("nrm.admin.use")) {
            return true;
        }
        if (access.isOwner(l, p.getUniqueId())) {
            return true;
        }
        // The region check runs only when the player stands in a world whose name matches the
        // listing's world, ignoring case. Elsewhere the answer is false.
        World w = p.getWorld();
        if (w == null || !w.getName().equalsIgnoreCase(l.world())) return false;
        return listings.wg().isOwner(w, l.regionId(), p.getUniqueId());
    }

    /**
     * Accepts any number zero or above after trimming, so " 12.5 " and "0" pass. "-1", "abc" and
     * null are rejected, because the catch also covers a NullPointerException.
     */
    private boolean isValidPrice(String s) {
        try {
            double v = Double.parseDouble(s.trim());
            return v >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null for items without meta or without the key, which marks them as non-tenant
     * items.
     */
    private Long readSubleaseId(ItemStack it) {
        if (it == null || !it.hasItemMeta()) return null;
        return it.getItemMeta().getPersistentDataContainer().get(subleaseIdKey, PersistentDataType.LONG);
    }

    private String readSubRegionId(ItemStack it) {
        if (it == null || !it.hasItemMeta()) return null;
        return it.getItemMeta().getPersistentDataContainer().get(subRegionIdKey, PersistentDataType.STRING);
    }

    /**
     * Adds a named wooden axe to the player's inventory, and the chat message tells them to select
     * an area and run the create command.
     */
    private void giveWand(Player p) {
        ItemStack wand = new ItemStack(Material.WOODEN_AXE);
        ItemMeta meta = wand.getItemMeta();
        meta.setDisplayName(I18n.t("§bNRM Selection Wand"));
        meta.setLore(I18n.t(List.of(
                "§7Left/right click to select",
                "§7Then run /market sublease create <name>"
        )));
        wand.setItemMeta(meta);
        p.getInventory().addItem(wand);
    }

    /**
     * Rounds down to whole days and never goes below 0. For example, an end 200000 seconds away
     * gives 2, since 200000 / 86400 is about 2.31, and an end in the past gives 0.
     */
    private static long daysLeft(long endSec) {
        long now = Instant.now().getEpochSecond();
        long remaining = Math.max(0, endSec - now);
        return Math.max(0, remaining / 86400L);
    }

    /**
     * Name and lore go through I18n.t. An empty or null lore leaves the item without lore, and the
     * null-meta check covers materials that have no item meta.
     */
    private ItemStack button(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(I18n.t(name));
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(I18n.t(lore));
            }
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Fills only empty slots with panes named by a single space, so it must run before the menu's
     * real items are placed.
     */
    private void fill(Inventory inv) {
        ItemStack pane = button(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) inv.setItem(i, pane);
        }
    }
}
