/*
 * Ties player and entity events to market listings found by world and WorldGuard region. On join
 * and quit it records that the owner was seen, and on join it also tells owners when one of their
 * shops is in a takeover auction. In active hotel listings, block placements are recorded so that
 * a player can only break blocks they placed, unless they hold a bypass permission. In active
 * listings that have an entity profile, creature spawns are checked against the facade's entity
 * index and cancelled when it refuses them. A MONITOR handler then drops cancelled spawns from
 * that index.
 */
package cc.garnorel.nrm.listener;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.market.ShopTeleportService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.store.repo.HotelBlockRepository;
import cc.garnorel.nrm.store.repo.ListingRepository;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class ShopProtectionListener implements Listener {

    /**
     * Volatile so that a reference swapped in by setConfig is visible to event handlers, which
     * read it fresh on each event.
     */
    private volatile NRMConfig config;
    private final ListingService listingService;
    private final ListingRepository listings;
    private final HotelBlockRepository hotelBlocks;
    private final WorldGuardFacade wg;
    private final cc.garnorel.nrm.market.AuctionService auctionService;
    private final ShopTeleportService teleports;

    public ShopProtectionListener(NRMConfig config,
                                  ListingService listingService,
                                  ListingRepository listings,
                                  HotelBlockRepository hotelBlocks,
                                  WorldGuardFacade wg,
                                  cc.garnorel.nrm.market.AuctionService auctionService,
                                  ShopTeleportService teleports) {
        this.config = config;
        this.listingService = listingService;
        this.listings = listings;
        this.hotelBlocks = hotelBlocks;
        this.wg = wg;
        this.auctionService = auctionService;
        this.teleports = teleports;
    }

    /** Live reload support — listeners read {@link #config} per event, no snapshot copy. */
    public void setConfig(NRMConfig config) {
        // A null config is ignored, and the previous one stays in effect.
        if (config != null) this.config = config;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        org.bukkit.entity.Player p = e.getPlayer();
        // The owner is marked as seen on both join and quit.
        listings.touchOwnerSeen(p.getUniqueId());
        // The auction notice is informational only; failures are ignored.
        try {
            int armed = auctionService.onOwnerReturn(p.getUniqueId());
            if (armed > 0) {
                p.sendMessage(I18n.t("§eOne or more of your shops are in a takeover auction. "
                        + "Use §f/market keep <shopId> §ewithin "
                        + (config.inactivity().ownerConfirmSeconds() / 3600L) + "h to keep it."));
            }
        } catch (Exception ignored) {}
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        listings.touchOwnerSeen(e.getPlayer().getUniqueId());
        // Drop per-player teleport state on quit.
        if (teleports != null) teleports.forget(e.getPlayer().getUniqueId());
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        org.bukkit.entity.Player p = e.getPlayer();
        java.util.Optional<Listing> l = listingAtRegion(p.getWorld().getName(),
            wg.regionAt(e.getBlockPlaced().getLocation()).map(r -> r.getId()).orElse(""));
        if (l.isEmpty()) return;
        Listing listing = l.get();
        // Only active hotel listings track placements and restrict breaking.
        if (!listing.hotel() || listing.state() != cc.garnorel.nrm.model.ListingState.ACTIVE) return;
        // record this placement
        Block b = e.getBlockPlaced();
        hotelBlocks.recordPlaced(listing.shopId(), b.getWorld().getName(),
            b.getX(), b.getY(), b.getZ(), p.getUniqueId());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        org.bukkit.entity.Player p = e.getPlayer();
        String region = wg.regionAt(e.getBlock().getLocation()).map(r -> r.getId()).orElse(null);
        if (region == null) return;
        java.util.Optional<Listing> opt = listingAtRegion(p.getWorld().getName(), region);
        if (opt.isEmpty()) return;
        Listing listing = opt.get();
        if (!listing.hotel() || listing.state() != cc.garnorel.nrm.model.ListingState.ACTIVE) return;
        Block b = e.getBlock();
        if (b.getType() == Material.AIR) return;
        java.util.Optional<java.util.UUID> placedBy = hotelBlocks.placedBy(listing.shopId(),
            b.getWorld().getName(), b.getX(), b.getY(), b.getZ());
        // The breaker's own recorded placements may be broken; blocks with no placement record
        // count as protected.
        if (placedBy.isPresent() && placedBy.get().equals(p.getUniqueId())) return;
        if (p.hasPermission("nrm.hotel.bypass")) return;
        e.setCancelled(true);
        p.sendMessage(I18n.t("§cHotel shop: You can only break blocks you placed."));
    }

    @EventHandler(ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent e) {
        Entity ent = e.getEntity();
        String region = wg.regionAt(ent.getLocation()).map(r -> r.getId()).orElse(null);
        if (region == null) return;
        java.util.Optional<Listing> opt = listingAtRegion(ent.getWorld().getName(), region);
        if (opt.isEmpty()) return;
        Listing l = opt.get();
        if (l.state() != cc.garnorel.nrm.model.ListingState.ACTIVE) return;
        if (l.entityProfileId() == null) return;
        // A profile ID that is missing from the current config leaves spawns unrestricted.
        NRMConfig.EntityProfile profile = config.entityProfiles().get(l.entityProfileId());
        if (profile == null) return;
        // Pull the protected region to reuse the facade's check.
        com.sk89q.worldguard.protection.regions.ProtectedRegion r =
            wg.regionById(ent.getWorld(), l.regionId()).orElse(null);
        if (r != null && !wg.entityIndex().allowSpawn(ent, ent.getWorld(), r, profile)) {
            e.setCancelled(true);
        }
    }

    /**
     * MONITOR runs after every other priority and, without ignoreCancelled, still receives
     * cancelled events, so it sees the final cancelled state.
     */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
    public void onSpawnComplete(org.bukkit.event.entity.CreatureSpawnEvent event) {
        if (event.isCancelled()) {
            // Cancelled spawns must not stay in the entity index.
            wg.entityIndex().remove(event.getEntity().getUniqueId());
        }
    }

    /**
     * Region IDs are only unique inside one world, so the listing lookup
     * receives the world as well as the region ID.
     */
    private java.util.Optional<Listing> listingAtRegion(String worldName, String regionId) {
        // Null or blank input returns empty without querying the repository.
        if (worldName == null || regionId == null || regionId.isBlank()) {
            return java.util.Optional.empty();
        }
        return listings.getByRegion(worldName, regionId);
    }

    /**
     * Returns the per-type limit for entityType, matching keys case-insensitively; for example
     * {"ZOMBIE": 5} with "zombie" gives 5, and a missing profile, type, map, match or value gives
     * -1.
     */
    private static int configuredLimit(NRMConfig.EntityProfile profile, String entityType) {
        if (profile == null || entityType == null || profile.perType() == null) {
            return -1;
        }
        for (java.util.Map.Entry<String, Integer> entry : profile.perType().entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(entityType)) {
                return entry.getValue() == null ? -1 : entry.getValue();
            }
        }
        return -1;
    }

}
