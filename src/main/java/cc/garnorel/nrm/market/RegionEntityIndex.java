/*
 * Keeps an in-memory map from entity UUID to the last seen world, block position and type name of
 * living entities. Bukkit and Paper event handlers keep it current, so region entity counts can be
 * answered without scanning chunks. The constructor registers the listener and then seeds the map
 * by scheduling a scan of each chunk loaded at that moment. counts and allowSpawn read the map to
 * enforce the per-region total and per-type limits of a config profile. All map access is
 * synchronized on the index, because the seeding scan runs as scheduled tasks alongside the event
 * handlers.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.util.SchedulerCompat;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import io.papermc.paper.event.entity.EntityMoveEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

public final class RegionEntityIndex implements Listener {
    private final Map<UUID, Entry> entities = new HashMap<>();

    public RegionEntityIndex(Plugin plugin) {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // The chunk list is read in a global task, and each chunk's entities are read in a task
        // scheduled at that chunk's coordinates. The load check is repeated inside the task
        // because the chunk can unload before the task runs.
        SchedulerCompat.runGlobal(plugin, () -> {
            for (World world : Bukkit.getWorlds()) {
                for (Chunk chunk : world.getLoadedChunks()) {
                    int x = chunk.getX();
                    int z = chunk.getZ();
                    SchedulerCompat.runAt(plugin, world, x, z, () -> {
                        if (!world.isChunkLoaded(x, z)) {
                            return;
                        }
                        for (Entity entity : world.getChunkAt(x, z).getEntities()) {
                            record(entity, entity.getLocation());
                        }
                    });
                }
            }
        });
    }

    private synchronized void record(Entity entity, Location location) {
        // Non-living types are dropped here, and every insertion goes through this method, so the
        // map holds only living entities. Positions are truncated to block coordinates.
        if (!entity.getType().isAlive() || location.getWorld() == null) {
            return;
        }
        // put replaces any earlier entry, so each UUID has exactly one recorded position.
        entities.put(entity.getUniqueId(), new Entry(
                location.getWorld().getUID(),
                BlockVector3.at(location.getBlockX(), location.getBlockY(), location.getBlockZ()),
                entity.getType().name()));
    }

    /**
     * Scans every entry and counts those in the given world whose block position lies inside the
     * region, keyed by type name. For example, two cows and a pig inside the region give {COW=2,
     * PIG=1}.
     */
    public synchronized Map<String, Integer> counts(World world, ProtectedRegion region) {
        Map<String, Integer> counts = new HashMap<>();
        for (Entry entry : entities.values()) {
            if (entry.world().equals(world.getUID()) && region.contains(entry.position())) {
                counts.merge(entry.type(), 1, Integer::sum);
            }
        }
        return counts;
    }

    public synchronized boolean allowSpawn(Entity entity, World world, ProtectedRegion region, NRMConfig.EntityProfile profile) {
        // If the entity was previously recorded before the event reached this handler,
        // temporarily remove it so the spawn candidate is evaluated against the current
        // non-self count. It is recorded again only when the spawn is allowed.
        entities.remove(entity.getUniqueId());
        Map<String, Integer> counts = counts(world, region);
        int total = counts.values().stream().mapToInt(Integer::intValue).sum();
        String type = entity.getType().name();
        // The per-type limit key is matched case-insensitively, the first match wins, and -1 means
        // there is no limit. A total or type limit of zero or less disables that check. With total
        // 10 and 10 entities present, the spawn is rejected. With "cow" set to 3 and COW=3
        // present, it is also rejected.
        int typeLimit = profile.perType().entrySet().stream()
                .filter(e -> e.getKey().equalsIgnoreCase(type) && e.getValue() != null)
                .mapToInt(Map.Entry::getValue)
                .findFirst()
                .orElse(-1);
        if ((profile.total() > 0 && total >= profile.total())
                || (typeLimit > 0 && counts.getOrDefault(type, 0) >= typeLimit)) {
            return false;
        }
        // Only an allowed spawn is recorded, so a rejected entity stays out of the map.
        record(entity, entity.getLocation());
        return true;
    }

    public synchronized void remove(UUID id) {
        entities.remove(id);
    }

    public synchronized void clear() {
        entities.clear();
    }

    /**
     * Handlers run at MONITOR priority so they see the final state. The move and teleport handlers
     * skip cancelled events, so a blocked move leaves the old position in place.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdd(EntityAddToWorldEvent event) {
        record(event.getEntity(), event.getEntity().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRemove(EntityRemoveFromWorldEvent event) {
        // Removal happens on leaving the world, on death and on quit. Removing an absent UUID does
        // nothing, so repeated removals are harmless.
        remove(event.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent event) {
        remove(event.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(EntityMoveEvent event) {
        record(event.getEntity(), event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (event.getTo() != null) {
            record(event.getPlayer(), event.getTo());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        if (event.getTo() != null) {
            record(event.getPlayer(), event.getTo());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(EntityTeleportEvent event) {
        if (event.getTo() != null) {
            record(event.getEntity(), event.getTo());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        remove(event.getPlayer().getUniqueId());
    }

    /**
     * Stores the world's UUID rather than a World object; counts compares it with the queried
     * world's UID.
     */
    private record Entry(UUID world, BlockVector3 position, String type) {}
}
