/*
 * Handles the /market command for players. It checks the use permission and dispatches on the
 * lowercased first argument. Each branch either opens one of the browse, manage or admin GUIs, or
 * calls the listing, auction, teleport, path-trace or sublease service and echoes the result. Shop
 * IDs come from the second argument or, for manage and renew, from the WorldGuard region at the
 * player's position, where a sublease region maps back to its parent shop's listing. Reset is the
 * only branch that replies from a future callback, and every branch returns true.
 */
package cc.garnorel.nrm.command;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.gui.admin.AdminManageGuiService;
import cc.garnorel.nrm.gui.browse.BrowseGuiService;
import cc.garnorel.nrm.gui.manage.ManageService;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.AccessService;
import cc.garnorel.nrm.market.AuctionService;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.market.ShopTeleportService;
import cc.garnorel.nrm.market.SubLeaseInviteService;
import cc.garnorel.nrm.market.SubLeaseRegionService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.SubLeaseRegion;
import cc.garnorel.nrm.nav.PathTraceService;
import cc.garnorel.nrm.util.SchedulerCompat;
import cc.garnorel.nrm.util.TimeFormat;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ShopCommand implements CommandExecutor {

    private final NRMConfig config;
    private final ListingService listings;
    private final PathTraceService pathTrace;
    private final AuctionService auctions;
    private final AccessService access;
    private final BrowseGuiService browseGui;
    private final ManageService manageGui;
    private final AdminManageGuiService adminManageGui;
    private final SubLeaseRegionService subLeaseRegions;
    private final SubLeaseInviteService subLeaseInvites;
    private final ShopTeleportService teleports;

    /**
     * All collaborators are injected. pathTrace is the only one the handler null-checks.
     */
    public ShopCommand(
        NRMConfig config,
        ListingService listings,
        PathTraceService pathTrace,
        AuctionService auctions,
        AccessService access,
        BrowseGuiService browseGui,
        ManageService manageGui,
        AdminManageGuiService adminManageGui,
        SubLeaseRegionService subLeaseRegions,
        SubLeaseInviteService subLeaseInvites,
        ShopTeleportService teleports
    ) {
        this.config = config;
        this.listings = listings;
        this.pathTrace = pathTrace;
        this.auctions = auctions;
        this.access = access;
        this.browseGui = browseGui;
        this.manageGui = manageGui;
        this.adminManageGui = adminManageGui;
        this.subLeaseRegions = subLeaseRegions;
        this.subLeaseInvites = subLeaseInvites;
        this.teleports = teleports;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Subcommands rely on the player's location, world, UUID or GUI, so other senders are
        // rejected before any parsing.
        if (!(sender instanceof Player p)) {
            sender.sendMessage(I18n.t("Players only."));
            return true;
        }

        // Admin status is either of two permission nodes or operator status. It lets a player past
        // the use check below even without either shop use node.
        boolean isAdmin = p.hasPermission("nrm.admin.use") || p.hasPermission("nrm.admin") || p.isOp();
        if (!p.hasPermission("nrm.shop.use") && !p.hasPermission("shop.use") && !isAdmin) {
            p.sendMessage(I18n.t("§cNo permission."));
            return true;
        }

        // With no arguments the behaviour matches the list subcommand.
        if (args.length == 0) {
            // Default: open the available shops.
            browseGui.openAvailable(p);
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "help" -> {
                sendHelp(p);
                return true;
            }
            case "list" -> {
                browseGui.openAvailable(p);
                return true;
            }
            case "myshops", "myregions" -> {
                browseGui.openMyShops(p);
                return true;
            }
            case "auctions" -> {
                browseGui.openAuctions(p);
                return true;
            }
            case "info" -> {
                if (args.length < 2) {
                    p.sendMessage(I18n.t("§cUsage: /market info <shopId>"));
                    return true;
                }
                // getByShopId signals a miss with null, unlike byShopId used in other branches,
                // which returns an Optional.
                var l = listings.getByShopId(args[1]);
                if (l == null) {
                    p.sendMessage(I18n.t("§cShop not found."));
                    return true;
                }
                p.sendMessage(I18n.t("§bShop §f" + l.shopId() + " §7(" + l.mode() + ")"));
                p.sendMessage(I18n.t("§7State: §f" + l.state()));
                // Buy price, rent price and owner lines are printed only when set, so a rent-only
                // listing shows no Buy line. The rent period, held in seconds, is formatted as
                // months, weeks and days.
                if (l.buyPrice() != null)
                    p.sendMessage(I18n.t("§7Buy: §f" + l.buyPrice()));
                // A null currency ID is shown as default.
                p.sendMessage(I18n.t("§7Currency: §f" + (l.currencyId() == null ? "default" : l.currencyId())));
                if (l.rentPrice() != null)
                    p.sendMessage(I18n.t("§7Rent: §f" + l.rentPrice() + " / " + TimeFormat.formatMonthsWeeksDays(l.rentPeriodSec())));
                if (l.owner() != null)
                    p.sendMessage(I18n.t("§7Owner: §f" + l.owner()));
                return true;
            }
            case "reset" -> {
                if (args.length < 2) {
                    p.sendMessage(I18n.t("§cUsage: /market reset <shopId>"));
                    return true;
                }
                // resetRegion completes later, so the command returns at once. The reply is sent
                // from the future's callback through SchedulerCompat, using the plugin that loaded
                // this class, instead of calling p.sendMessage directly.
                listings.resetRegion(p, args[1]).thenAccept(msg -> SchedulerCompat.reply(JavaPlugin.getProvidingPlugin(ShopCommand.class), p, I18n.t("§7Reset: §f" + msg)));
                return true;
            }
            case "tp", "teleport" -> {
                if (args.length < 2) {
                    p.sendMessage(I18n.t("§cUsage: /market tp <shopId>"));
                    return true;
                }
                // STARTED means the destination search continues after this call, while OK means
                // the teleport began immediately. Any result not listed falls to the empty default
                // and sends nothing.
                ShopTeleportService.TeleportResult result = teleports.teleport(p, args[1]);
                switch (result) {
                    case STARTED -> p.sendMessage(I18n.t("§7Finding a safe teleport destination..."));
                    case OK -> p.sendMessage(I18n.t("§aTeleporting to §f" + args[1]));
                    case DISABLED -> p.sendMessage(I18n.t("§cShop teleport is disabled by admin."));
                    case SHOP_NOT_FOUND -> p.sendMessage(I18n.t("§cShop not found."));
                    case WORLD_NOT_FOUND -> p.sendMessage(I18n.t("§cShop world is not loaded."));
                    case REGION_NOT_FOUND -> p.sendMessage(I18n.t("§cRegion not found in WorldGuard."));
                    case NO_SAFE_LOCATION -> p.sendMessage(I18n.t("§cNo safe teleport location could be found."));
                    // The remaining cooldown is queried separately after the COOLDOWN result and
                    // printed in seconds.
                    case COOLDOWN -> p.sendMessage(I18n.t("§cTeleport cooldown: §f" + teleports.getRemainingCooldownSeconds(p) + "s"));
                    case PAYMENT_UNAVAILABLE -> p.sendMessage(I18n.t("§cTeleport payment is unavailable right now."));
                    case INSUFFICIENT_FUNDS -> p.sendMessage(I18n.t("§cNot enough balance for teleport."));
                    default -> {
                    }
                }
                return true;
            }
            case "find" -> {
                if (args.length < 2) {
                    p.sendMessage(I18n.t("§cUsage: /market find <shopId>"));
                    return true;
                }
                // The path service may be absent. A null service and a failed start give the same
                // message. Branches are stored by region, so the shop ID is resolved to its region.
                String regionId = listings.byShopId(args[1]).map(Listing::regionId).orElse(args[1]);
                boolean ok = pathTrace != null && pathTrace.start(p, regionId);
                if (!ok)
                    p.sendMessage(I18n.t("§cPath tracing is not available for that shop."));
                return true;
            }
            case "buy" -> {
                if (args.length < 2) {
                    p.sendMessage(I18n.t("§cUsage: /market buy <shopId>"));
                    return true;
                }
                // buy and rent run synchronously, and their result is printed through string
                // concatenation.
                var res = listings.buy(p, args[1]);
                p.sendMessage(I18n.t("§7Buy: §f" + res));
                return true;
            }
            case "rent" -> {
                if (args.length < 2) {
                    p.sendMessage(I18n.t("§cUsage: /market rent <shopId>"));
                    return true;
                }
                var res = listings.rent(p, args[1]);
                p.sendMessage(I18n.t("§7Rent: §f" + res));
                return true;
            }
            case "renew" -> {
                // Example: /market renew A1 renews A1. Plain /market renew uses the shop whose
                // region, or sublease region, contains the player, and prints usage when there is
                // none.
                String shopId = args.length >= 2 ? args[1] : resolveCurrentShopId(p);
                if (shopId == null || shopId.isBlank()) {
                    p.sendMessage(I18n.t("§cUsage: /market renew [shopId]"));
                    p.sendMessage(I18n.t("§7Stand inside your rented shop or provide a shop ID."));
                    return true;
                }
                var res = listings.renew(p, shopId);
                p.sendMessage(I18n.t("§7Renew: §f" + res));
                return true;
            }
            case "manage" -> {
                // Only the region that regionAt returns for the player's location is considered.
                // Standing outside every region gives the not-inside message.
                String regionId = listings.wg().regionAt(p.getLocation())
                    .map(ProtectedRegion::getId)
                    .orElse(null);
                if (regionId == null) {
                    p.sendMessage(I18n.t("§cYou must be inside a shop to manage it."));
                    return true;
                }

                // Lookup is per world and region. When no listing owns the region, a sublease
                // region record maps it to its parent shop, so managing from inside a sublease
                // opens the parent listing.
                Optional<Listing> l = listings.repo().getByRegion(p.getWorld().getName(), regionId);
                if (l.isEmpty()) {
                    SubLeaseRegion sr = subLeaseRegions.getByRegionId(regionId);
                    if (sr != null) {
                        l = listings.byShopId(sr.shopId());
                    }
                }
                if (l.isEmpty()) {
                    p.sendMessage(I18n.t("§cThis shop is not managed by NexusRegionMarket."));
                    return true;
                }

                Listing listing = l.get();
                // Access is decided on the resolved listing, so for a sublease region the check
                // runs against the parent shop's listing.
                if (!access.canOpenManage(listing, p.getUniqueId())) {
                    p.sendMessage(I18n.t("§cOnly the shop owner or manager can manage this shop."));
                    return true;
                }
                manageGui.open(p, listing);
                return true;
            }
            case "sublease" -> {
                if (args.length < 2) {
                    p.sendMessage(I18n.t("§cUsage: /market sublease create <name> | accept | deny"));
                    return true;
                }
                String action = args[1].toLowerCase(Locale.ROOT);
                if (action.equals("create")) {
                    if (args.length < 3) {
                        p.sendMessage(I18n.t("§cUsage: /market sublease create <name>"));
                        return true;
                    }
                    // Everything after create forms the name, joined by single spaces: /market
                    // sublease create North Stall gives North Stall.
                    String name = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                    subLeaseRegions.createFromSelection(p, name);
                    return true;
                }
                if (action.equals("accept")) {
                    // accept and deny take no further arguments, and each acts on the invite
                    // service's state for this player.
                    subLeaseInvites.acceptInvite(p);
                    return true;
                }
                if (action.equals("deny")) {
                    subLeaseInvites.denyInvite(p);
                    return true;
                }

                // Unrecognized action: show the create usage.
                p.sendMessage(I18n.t("§cUsage: /market sublease create <name>"));
                return true;
            }
            case "adminmanage" -> {
                // This checks only the nrm.admin.use node, not the wider isAdmin test used at the
                // top.
                if (!p.hasPermission("nrm.admin.use")) {
                    p.sendMessage(I18n.t("§cNo permission."));
                    return true;
                }
                adminManageGui.openAdminMenu(p);
                return true;
            }
            case "keep" -> {
                if (args.length < 2) {
                    p.sendMessage(I18n.t("§cUsage: /market keep <shopId>"));
                    return true;
                }
                // keepShop receives the raw shop ID argument, and its result is printed unchanged.
                p.sendMessage(I18n.t("§7Keep: §f" + auctions.keepShop(p.getUniqueId(), args[1])));
                return true;
            }
            case "bid" -> {
                if (args.length < 3) {
                    p.sendMessage(I18n.t("§cUsage: /market bid <shopId> <amount>"));
                    return true;
                }
                String shopId = args[1];
                double amt;
                try {
                    // Double.parseDouble also accepts forms such as 1e3 (1000.0). Any parse
                    // failure gives the invalid amount message, and no bid is placed.
                    amt = Double.parseDouble(args[2]);
                } catch (Exception e) {
                    p.sendMessage(I18n.t("§cInvalid amount."));
                    return true;
                }
                p.sendMessage(I18n.t("§7Bid: §f" + auctions.placeBid(shopId, p.getUniqueId(), amt)));
                return true;
            }
            default -> {
                // Unknown subcommands show help instead of an error.
                sendHelp(p);
                return true;
            }
        }
    }

    /**
     * The adminmanage line appears only with nrm.admin.use, the same node the adminmanage branch
     * requires.
     */
    private void sendHelp(Player p) {
        p.sendMessage(I18n.t("§bNexusRegionMarket - Market"));
        p.sendMessage(I18n.t("§7/market"));
        p.sendMessage(I18n.t("§7/market myregions §8(alias: /market myshops)"));
        p.sendMessage(I18n.t("§7/market auctions"));
        p.sendMessage(I18n.t("§7/market info <shopId>"));
        p.sendMessage(I18n.t("§7/market find <shopId>"));
        p.sendMessage(I18n.t("§7/market tp <shopId>"));
        p.sendMessage(I18n.t("§7/market reset <shopId>"));
        p.sendMessage(I18n.t("§7/market buy <shopId>"));
        p.sendMessage(I18n.t("§7/market rent <shopId>"));
        p.sendMessage(I18n.t("§7/market renew [shopId]"));
        p.sendMessage(I18n.t("§7/market manage §8(inside a shop)"));
        p.sendMessage(I18n.t("§7/market sublease create <name>"));
        p.sendMessage(I18n.t("§7/market sublease accept"));
        p.sendMessage(I18n.t("§7/market sublease deny"));
        p.sendMessage(I18n.t("§7/market bid <shopId> <amount>"));
        if (p.hasPermission("nrm.admin.use"))
            p.sendMessage(I18n.t("§7/market adminmanage"));
    }

    /**
     * Uses the same region-then-sublease resolution as the manage branch but returns the shop ID.
     * It returns null when there is no region, the region ID is blank, or neither lookup matches.
     */
    private String resolveCurrentShopId(Player p) {
        String regionId = listings.wg().regionAt(p.getLocation())
            .map(ProtectedRegion::getId)
            .orElse(null);
        if (regionId == null || regionId.isBlank()) {
            return null;
        }

        Optional<Listing> listing = listings.repo().getByRegion(p.getWorld().getName(), regionId);
        if (listing.isPresent()) {
            return listing.get().shopId();
        }

        SubLeaseRegion subLease = subLeaseRegions.getByRegionId(regionId);
        return subLease == null ? null : subLease.shopId();
    }
}
