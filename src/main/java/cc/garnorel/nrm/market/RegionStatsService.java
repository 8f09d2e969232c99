/*
 * Counts shop visits by watching players move between WorldGuard regions. Each move into a new
 * block looks up the region at the destination and compares it with the region and world
 * remembered for that player. When they differ, an enter is credited to the listing of the new
 * region and a leave to the listing of the old one in the stats repository. The two per-player
 * maps are set or cleared together and dropped on quit.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.store.repo.ListingRepository;
import cc.garnorel.nrm.store.repo.RegionStatsRepository;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class RegionStatsService implements Listener {
    private final ListingRepository listings;
    private final WorldGuardFacade wg;
    private final RegionStatsRepository stats;

    // Track last region per player to detect transitions
    private final Map<UUID, String> lastRegionByPlayer = new ConcurrentHashMap<>();
    // World of the last region per player, so a region is always looked up in its own world
    private final Map<UUID, String> lastWorldByPlayer = new ConcurrentHashMap<>();

    public RegionStatsService(ListingRepository listings, WorldGuardFacade wg, RegionStatsRepository stats) {
        this.listings = listings;
        this.wg = wg;
        this.stats = stats;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (p == null) {
            return;
        }
        if (e.getTo() == null) {
            return;
        }
        // Moves within the same block, such as turning the head, return here, so region lookups
        // happen only on block changes.
        if (e.getFrom().getBlockX() == e.getTo().getBlockX()
                && e.getFrom().getBlockY() == e.getTo().getBlockY()
                && e.getFrom().getBlockZ() == e.getTo().getBlockZ()) {
            return;
        }
        String current = wg.regionAt(e.getTo()).map(ProtectedRegion::getId).orElse(null);
        String last = lastRegionByPlayer.get(p.getUniqueId());
        String world = p.getWorld().getName();
        String lastWorld = lastWorldByPlayer.get(p.getUniqueId());
        // Region ids are compared case-insensitively and only within the same world. Moving from
        // "shop1" in one world to "shop1" in another counts as a leave plus an enter.
        boolean sameRegion = current != null && last != null && world.equals(lastWorld)
                && current.equalsIgnoreCase(last);
        if (current == null) {
            lastRegionByPlayer.remove(p.getUniqueId());
            lastWorldByPlayer.remove(p.getUniqueId());
        } else {
            lastRegionByPlayer.put(p.getUniqueId(), current);
            lastWorldByPlayer.put(p.getUniqueId(), world);
        }
        if (current != null && !sameRegion) {
            // Only regions tied to a listing with an owner are counted; other regions still update
            // the tracking maps.
            Listing l = listings.getByRegion(world, current).orElse(null);
            if (l != null && l.owner() != null) {
                stats.incrementEnter(l.shopId(), l.owner());
            }
        }
        if (last != null && !sameRegion) {
            // Uses the remembered world of the previous region, since the player may have changed
            // worlds since that region was recorded.
            Listing l = listings.getByRegion(lastWorld, last).orElse(null);
            if (l != null && l.owner() != null) {
                stats.incrementLeave(l.shopId(), l.owner());
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        lastRegionByPlayer.remove(e.getPlayer().getUniqueId());
        lastWorldByPlayer.remove(e.getPlayer().getUniqueId());
    }
}
