/*
 * Admin-only /shopedit command that edits data for a listing chosen by shop ID or, when none is
 * given, the managed listing closest to the player in their world. The waypoint action saves the
 * player's current location for the listing's region through the teleport service and replies at
 * once. The baseline action asks the restore service to override the region's baseline and replies
 * when its future completes. Both actions require the player to stand in the listing's world, with
 * the world names compared ignoring case.
 */
package cc.garnorel.nrm.command;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.market.RestoreService;
import cc.garnorel.nrm.market.ShopTeleportService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.util.SchedulerCompat;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShopEditCommand implements CommandExecutor {

    private final ListingService listings;
    private final ShopTeleportService teleports;
    private final RestoreService restore;

    public ShopEditCommand(ListingService listings, ShopTeleportService teleports, RestoreService restore) {
        this.listings = listings;
        this.teleports = teleports;
        this.restore = restore;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both actions depend on the player's location and world, so console senders are refused.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(I18n.t("§cPlayers only."));
            return true;
        }

        if (!player.hasPermission("nrm.admin.use")) {
            player.sendMessage(I18n.t("§cNo permission."));
            return true;
        }

        if (args.length == 0) {
            sendUsage(player);
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        // Every path returns true, so Bukkit never prints its own usage text. Unknown actions get
        // this command's usage lines instead.
        switch (sub) {
            case "waypoint" -> setWaypoint(player, args);
            case "baseline" -> overrideBaseline(player, args);
            default -> sendUsage(player);
        }
        return true;
    }

    private void setWaypoint(Player player, String[] args) {
        Optional<Listing> listingOpt = resolveListing(player, args, 1);
        if (listingOpt.isEmpty()) {
            player.sendMessage(I18n.t("§cNo managed listing found."));
            return;
        }

        Listing listing = listingOpt.get();
        // The saved waypoint is the player's own location, so the player must be in the listing's
        // world for the point to belong to that region.
        if (player.getWorld() == null || !player.getWorld().getName().equalsIgnoreCase(listing.world())) {
            player.sendMessage(I18n.t("§cStand in world §f" + listing.world() + " §cto set this waypoint."));
            return;
        }

        boolean ok = teleports.setWaypoint(listing.world(), listing.regionId(), player.getLocation());
        if (!ok) {
            player.sendMessage(I18n.t("§cFailed to save waypoint."));
            return;
        }

        player.sendMessage(I18n.t("§aWaypoint saved for §f" + listing.shopId() + " §7(" + listing.regionId() + ")"));
    }

    private void overrideBaseline(Player player, String[] args) {
        Optional<Listing> listingOpt = resolveListing(player, args, 1);
        if (listingOpt.isEmpty()) {
            player.sendMessage(I18n.t("§cNo managed listing found."));
            return;
        }

        Listing listing = listingOpt.get();
        // overrideRegionBaseline receives the player's World object, which this check ties to the
        // listing's world.
        if (player.getWorld() == null || !player.getWorld().getName().equalsIgnoreCase(listing.world())) {
            player.sendMessage(I18n.t("§cStand in world §f" + listing.world() + " §cto override this baseline."));
            return;
        }

        // The catch covers only exceptions thrown while starting the override. The later outcome
        // arrives as the boolean ok and is sent through SchedulerCompat.
        try {
            restore.overrideRegionBaseline(player.getWorld(), listing.regionId())
                .thenAccept(ok -> SchedulerCompat.reply(
                    JavaPlugin.getProvidingPlugin(RestoreService.class),
                    player,
                    I18n.t(ok
                        ? "§aBaseline overridden for §f" + listing.shopId()
                        : "§cFailed to override baseline.")
                ));
        } catch (Exception ex) {
            player.sendMessage(I18n.t("§cFailed to override baseline."));
        }
    }

    /**
     * Example with shopArgIndex 1: the args waypoint A1 look up shop A1 by ID, while waypoint
     * alone falls back to the closest managed listing in the player's world. Either path may
     * return empty.
     */
    private Optional<Listing> resolveListing(Player player, String[] args, int shopArgIndex) {
        if (args.length > shopArgIndex) {
            return listings.byShopId(args[shopArgIndex]);
        }
        return teleports.findClosestListingInWorld(player.getLocation());
    }

    private static void sendUsage(Player player) {
        player.sendMessage(I18n.t("§7/shopedit waypoint [shopId]"));
        player.sendMessage(I18n.t("§7/shopedit baseline [shopId]"));
        player.sendMessage(I18n.t("§8- no shopId: closest managed listing in your world"));
    }
}
