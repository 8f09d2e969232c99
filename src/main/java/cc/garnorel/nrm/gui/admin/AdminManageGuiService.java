/*
 * Routes zMenu admin actions and forwards wizard input events for region-market administration.
 * handleZMenuAction reads an action token at a given offset in an argument array and opens the
 * admin menu, the region-states menu or a filtered region list through ZMenuAdminRegionController,
 * or closes the inventory and runs the market command. setConfig rebuilds the zMenu bridge from
 * the new config and passes that config on to the region controller, and shutdown delegates to
 * that controller. The event handlers hand anvil preparation, clicks (only while a prompt is
 * open), inventory closes and quits to WizardInputService. Private helpers build item lore and
 * shop-id lists from the listing, member, stats, auction and template stores, and tag items with a
 * shop id in persistent data.
 */
package cc.garnorel.nrm.gui.admin;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.model.Auction;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.ListingState;
import cc.garnorel.nrm.model.Member;
import cc.garnorel.nrm.model.PublishTemplate;
import cc.garnorel.nrm.model.RegionSelectionTemplate;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.setup.zmenu.ZMenuSetupBridge;
import cc.garnorel.nrm.store.repo.AuctionRepository;
import cc.garnorel.nrm.store.repo.ListingRepository;
import cc.garnorel.nrm.store.repo.MemberRepository;
import cc.garnorel.nrm.store.repo.RegionStatsRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRepository;
import cc.garnorel.nrm.zmenu.gui.ZMenuAdminRegionController;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Handles zMenu admin result actions and wizard input only.
 */
public final class AdminManageGuiService implements Listener {

    /**
     * Kept after construction because setConfig needs it to build a new zMenu bridge.
     */
    private final Plugin plugin;
    /**
     * Not final: setConfig replaces it when a new config is applied.
     */
    private NRMConfig cfg;

    private final ListingService listings;
    private final ListingRepository listingRepo;
    private final AuctionRepository auctions;
    private final MemberRepository members;
    private final RegionStatsRepository stats;
    private final SubLeaseRepository subleases;

    private final PublishTemplateStore publishTemplates;
    private final RegionSubTemplateStore regionTemplates;
    private final WizardInputService input;

    /**
     * Persistent-data key "admin_shop_id" that tagShopId writes to and readShopId reads from.
     */
    private final NamespacedKey shopIdKey;

    /**
     * Not final: setConfig swaps in a bridge built from the new config's menu set.
     */
    private ZMenuSetupBridge zMenu;
    private final ZMenuAdminRegionController adminRegions;

    public AdminManageGuiService(Plugin plugin, NRMConfig cfg,
                                ListingService listings,
                                ListingRepository listingRepo,
                                AuctionRepository auctions,
                                MemberRepository members,
                                RegionStatsRepository stats,
                                SubLeaseRepository subleases) {
        this.plugin = plugin;
        this.cfg = cfg;

        this.listings = listings;
        this.listingRepo = listingRepo;
        this.auctions = auctions;
        this.members = members;
        this.stats = stats;
        this.subleases = subleases;

        // Both template stores and the input service are created here, not injected; the same two
        // store instances are handed to the region controller below, so both classes read the same
        // stores.
        this.publishTemplates = new PublishTemplateStore(plugin);
        this.regionTemplates = new RegionSubTemplateStore(plugin);
        this.input = new WizardInputService(plugin);
        this.shopIdKey = new NamespacedKey(plugin, "admin_shop_id");
        this.zMenu = new ZMenuSetupBridge(plugin, cfg.guiMenus());
        this.adminRegions = new ZMenuAdminRegionController(plugin, cfg, listings, listingRepo, auctions, members, stats, publishTemplates, regionTemplates);
    }

    /**
     * The bridge returns false when it could not open the menu, and only in that case does the
     * player get the translated error message.
     */
    public void openAdminMenu(Player p) {
        if (zMenu.openShopAdminManage(p)) {
            return;
        }
        p.sendMessage(I18n.t("§cThe zMenu admin menu is not available."));
    }

    private void openRegionsMenu(Player p) {
        if (zMenu.openShopAdminRegionStates(p)) {
            return;
        }
        p.sendMessage(I18n.t("§cThe zMenu admin region-states menu is not available."));
    }

    // ------------------------------------------------------------
    // zMenu-driven navigation
    // ------------------------------------------------------------

    public void setConfig(NRMConfig cfg) {
        // The config is stored before the bridge is rebuilt from its guiMenus(), and the
        // controller then gets the same config object.
        this.cfg = cfg;
        this.zMenu = new ZMenuSetupBridge(plugin, cfg.guiMenus());
        this.adminRegions.setConfig(cfg);
    }

    public void shutdown() {
        adminRegions.shutdown();
    }

    /**
     * Returns false when there is no token at offset, when the action is unknown or when the
     * region filter is unknown, so the caller can treat the action as unhandled. Example: args
     * ["nrm", "regions", " Auctions "] with offset 1 gives action "regions" and filter token
     * "auctions", which maps to "Auction" and opens the AUCTION list at page 0.
     */
    public boolean handleZMenuAction(Player p, String[] args, int offset) {
        if (args.length <= offset) {
            return false;
        }

        // Trimming and lowercasing with Locale.ROOT keeps the match independent of the server's
        // default locale.
        String action = args[offset].trim().toLowerCase(Locale.ROOT);
        switch (action) {
            case "menu", "home", "adminmanage", "admin_manage", "admin-manage" -> {
                openAdminMenu(p);
                return true;
            }
            case "regions", "region_states", "region-states" -> {
                // A regions action with no filter token opens the zMenu region-states menu instead
                // of a list.
                if (args.length <= offset + 1) {
                    openRegionsMenu(p);
                    return true;
                }

                // Tokens map to the capitalized names that toFilter expects; "auctions" is an
                // alias of "auction".
                String filter = switch (args[offset + 1].trim().toLowerCase(Locale.ROOT)) {
                    case "unclaimed" -> "Unclaimed";
                    case "purchased" -> "Purchased";
                    case "rented" -> "Rented";
                    case "auction", "auctions" -> "Auction";
                    case "unpublished" -> "Unpublished";
                    default -> null;
                };
                if (filter == null) {
                    return false;
                }

                // A list opened from a menu action always starts at page 0.
                openRegionList(p, filter, 0);
                return true;
            }
            case "close", "exit", "back" -> {
                // The inventory is closed before the market command runs; performCommand runs it
                // as if the player had typed it.
                p.closeInventory();
                p.performCommand("market");
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private void openRegionList(Player p, String filter, int page) {
        adminRegions.openList(p, toFilter(filter), page);
    }

    /**
     * Any name not matched here, including "Unclaimed" itself, falls through to UNCLAIMED.
     */
    private ZMenuAdminRegionController.AdminRegionFilter toFilter(String filter) {
        return switch (filter) {
            case "Purchased" -> ZMenuAdminRegionController.AdminRegionFilter.PURCHASED;
            case "Rented" -> ZMenuAdminRegionController.AdminRegionFilter.RENTED;
            case "Auction" -> ZMenuAdminRegionController.AdminRegionFilter.AUCTION;
            case "Unpublished" -> ZMenuAdminRegionController.AdminRegionFilter.UNPUBLISHED;
            default -> ZMenuAdminRegionController.AdminRegionFilter.UNCLAIMED;
        };
    }
    private void openRegionListLegacy(Player p, String filter, int page) {
        adminRegions.openList(p, toFilter(filter), page);
    }

    /**
     * Opens details with UNCLAIMED and page 0 as the list context passed to the controller.
     */
    private void openRegionDetails(Player p, String shopId) {
        adminRegions.openDetails(p, ZMenuAdminRegionController.AdminRegionFilter.UNCLAIMED, 0, shopId);
    }

    private void openRegionDetailsLegacy(Player p, String shopId) {
        adminRegions.openDetails(p, ZMenuAdminRegionController.AdminRegionFilter.UNCLAIMED, 0, shopId);
    }

    /**
     * A shop id with no listing becomes a gray dye marked unpublished. Otherwise the lore shows
     * state, mode, any buy and rent prices, remaining rent days, owner, member count and the
     * owner's enter/leave stats. Active listings show as an ender chest, the rest as paper. Either
     * way the item carries the shop id.
     */
    private ItemStack renderRegionItem(String shopId) {
        Listing l = listingRepo.getByShopId(shopId).orElse(null);
        if (l == null) {
            return tagShopId(button(Material.GRAY_DYE, "§8" + shopId, List.of("§7Unpublished")), shopId);
        }
        List<String> lore = new ArrayList<>();
        lore.add("\u00A77State: \u00A7f" + l.state());
        lore.add("\u00A77Mode: \u00A7f" + l.mode());
        if (l.buyPrice() != null) lore.add("\u00A77Buy: \u00A7f" + l.buyPrice());
        if (l.rentPrice() != null) lore.add("\u00A77Rent: \u00A7f" + l.rentPrice());
        if (l.rentEndSec() != null) lore.add("\u00A77Rent ends: \u00A7f" + daysLeft(l.rentEndSec()) + "d");
        if (l.owner() != null) lore.add("\u00A77Owner: \u00A7f" + ownerName(l.owner()));

        List<Member> ms = members.list(l.shopId());
        lore.add("\u00A77Members: \u00A7f" + ms.size());
        if (l.owner() != null) {
            // Stats are keyed by shop and owner, so they are only looked up when an owner exists.
            stats.get(l.shopId(), l.owner()).ifPresent(s -> lore.add("\u00A77Stats: \u00A7f" + s.enters() + " in / " + s.leaves() + " out"));
        }
        lore.add("\u00A78Click to manage");
        Material mat = l.isActive() ? Material.ENDER_CHEST : Material.PAPER;
        return tagShopId(button(mat, "\u00A7b" + l.shopId(), lore), l.shopId());
    }


    /**
     * Returns the item unchanged when it is null, the id is null or blank, or the item has no
     * meta. getItemMeta gives a copy, so setItemMeta is needed for the tag to stick.
     */
    private ItemStack tagShopId(ItemStack item, String shopId) {
        if (item == null || shopId == null || shopId.isBlank()) {
            return item;
        }
        var meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(shopIdKey, PersistentDataType.STRING, shopId);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Returns null when the item has no meta or the key was never set.
     */
    private String readShopId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(shopIdKey, PersistentDataType.STRING);
    }

    private ItemStack ownerHead(Listing l) {
        ItemStack it = new ItemStack(Material.PLAYER_HEAD);
        // The cast holds because a PLAYER_HEAD stack carries SkullMeta.
        SkullMeta sm = (SkullMeta) it.getItemMeta();
        if (l.owner() != null) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(l.owner());
            // Setting the owning player makes the head show that player's skin.
            sm.setOwningPlayer(op);
            sm.setDisplayName(I18n.t("§bOwner: §f" + ownerName(l.owner())));
        } else {
            sm.setDisplayName(I18n.t("§bOwner: §fNone"));
        }
        it.setItemMeta(sm);
        return it;
    }

    private List<String> infoLore(Listing l) {
        List<String> lore = new ArrayList<>();
        lore.add("\u00A77State: \u00A7f" + l.state());
        lore.add("\u00A77Mode: \u00A7f" + l.mode());
        // Shows the buy price if set, else the rent price, else 0.0; for example a null buy price
        // and a rent price of 50 gives 50.0.
        lore.add("\u00A77Value: \u00A7f" + (l.buyPrice() != null ? l.buyPrice().doubleValue() : (l.rentPrice() != null ? l.rentPrice().doubleValue() : 0.0)));
        if (l.rentEndSec() != null) lore.add("\u00A77Rent ends: \u00A7f" + daysLeft(l.rentEndSec()) + "d");
        List<Member> ms = members.list(l.shopId());
        if (!ms.isEmpty()) {
            lore.add("\u00A77Members:");
            // Lists at most six member names. With 9 members, six names are shown followed by "…
            // +3".
            for (int i = 0; i < Math.min(6, ms.size()); i++) {
                lore.add(" \u00A78- \u00A7f" + ownerName(ms.get(i).uuid()));
            }
            if (ms.size() > 6) lore.add("\u00A78\u2026 +" + (ms.size() - 6));
        }
        return lore;
    }

    private List<String> statsLore(Listing l) {
        List<String> lore = new ArrayList<>();
        if (l.owner() == null) {
            lore.add("\u00A77No owner stats.");
            return lore;
        }
        // Missing stats are shown as 0 entered and 0 left.
        RegionStatsRepository.Stats s = stats.get(l.shopId(), l.owner()).orElse(new RegionStatsRepository.Stats(0,0));
        lore.add("\u00A77Entered: \u00A7f" + s.enters());
        lore.add("\u00A77Left: \u00A7f" + s.leaves());
        return lore;
    }

    /**
     * Purchased keeps ACTIVE listings with an owner, a buy-capable mode and a buy price. Rented
     * keeps ACTIVE listings with an owner and a rent end, so one listing can appear under both.
     * Unclaimed is every LISTED listing, and Auction is every active auction's shop id. An unknown
     * filter gives an empty list.
     */
    private List<String> listByFilter(String filter) {
        List<String> out = new ArrayList<>();
        switch (filter) {
            case "Purchased" -> {
                for (Listing l : listingRepo.listByState(ListingState.ACTIVE)) {
                    if (l.owner() != null && l.mode().allowsBuy() && l.buyPrice() != null) out.add(l.shopId());
                }
            }
            case "Rented" -> {
                for (Listing l : listingRepo.listByState(ListingState.ACTIVE)) {
                    if (l.owner() != null && l.rentEndSec() != null) out.add(l.shopId());
                }
            }
            case "Unclaimed" -> {
                for (Listing l : listingRepo.listByState(ListingState.LISTED)) {
                    out.add(l.shopId());
                }
            }
            case "Auction" -> {
                for (Auction a : auctions.listActiveAuctions()) {
                    out.add(a.shopId());
                }
            }
            case "Unpublished" -> {
                out.addAll(unpublishedRegionIds());
            }
            default -> {
            }
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * Gathers the region ids of every region template referenced by a publish template, skipping
     * templates or ids that are null. It drops blank ids and ids that already have a listing. The
     * set removes ids shared by several templates.
     */
    private List<String> unpublishedRegionIds() {
        Set<String> all = new HashSet<>();
        for (String ptId : publishTemplates.listIds()) {
            PublishTemplate pt = publishTemplates.get(ptId);
            if (pt == null || pt.regionTemplateId() == null) continue;
            RegionSelectionTemplate rt = regionTemplates.get(pt.regionTemplateId());
            if (rt == null || rt.regionIds() == null) continue;
            all.addAll(rt.regionIds());
        }
        List<String> out = new ArrayList<>();
        for (String id : all) {
            if (id == null || id.isBlank()) continue;
            if (listingRepo.getByShopId(id).isEmpty()) out.add(id);
        }
        // Sorted because HashSet iteration order is unspecified.
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * Falls back to the UUID string when the server has no name for that player.
     */
    private static String ownerName(UUID uuid) {
        OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
        return op.getName() != null ? op.getName() : uuid.toString();
    }

    /**
     * Whole days left, rounded down, and 0 when there is no end time or the end has passed.
     * Example: an end 200000 seconds from now gives 200000 / 86400 = 2.
     */
    private static long daysLeft(Long rentEndSec) {
        if (rentEndSec == null) return 0;
        long now = Instant.now().getEpochSecond();
        long remaining = Math.max(0, rentEndSec - now);
        return Math.max(0, remaining / 86400L);
    }

    /**
     * Name and lore go through I18n. A null or empty lore leaves the item's lore unset.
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
     * Only empty slots are filled, so items placed earlier stay put; every filler uses the same
     * blank-named pane stack.
     */
    private void fill(Inventory inv) {
        ItemStack pane = button(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, pane);
            }
        }
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent e) {
        input.handlePrepareAnvil(e);
    }

    @EventHandler
    public void onAnvilClick(InventoryClickEvent e) {
        // Clicks by non-player entities are ignored.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (input.isPrompting(p)) {
            // Clicks are only forwarded while the player has an open input prompt.
            input.handleClick(e);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        // Closes and quits are forwarded whether or not a prompt is open; WizardInputService
        // decides what to do with them.
        input.handleClose(e);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        input.handleQuit(e);
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        // Intentionally empty: chat is not used for input.
    }
}
