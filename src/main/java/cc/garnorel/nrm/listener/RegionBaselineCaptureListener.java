/*
 * Starts a region baseline capture whenever a player or the console runs a WorldGuard-style "rg
 * define" or "region define" command. Both command events feed one parser that pulls out the
 * region ID and an optional -w/--world value. The target world comes from that flag or, failing
 * that, from the issuing player. A shared set of pending keys makes sure each world and region
 * pair has at most one capture chain running. Each chain runs two ticks later through
 * SchedulerCompat and repeats until the baseline exists, the world is gone, the capture fails, or
 * ten attempts have been made.
 */
package cc.garnorel.nrm.listener;

import cc.garnorel.nrm.market.RestoreService;
import cc.garnorel.nrm.util.SchedulerCompat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;

/** Captures a region baseline ~2 ticks after a {@code /rg define} command is issued, retrying if needed. */
public final class RegionBaselineCaptureListener implements Listener {

    private final Plugin plugin;
    private final RestoreService restore;
    /**
     * Holds one lower-cased "world:region" key per capture chain in flight; the key is removed
     * whenever its chain ends, so a repeated define starts no second chain until then.
     */
    private final Set<String> pending = ConcurrentHashMap.newKeySet();

    public RegionBaselineCaptureListener(Plugin plugin, RestoreService restore) {
        this.plugin = plugin;
        this.restore = restore;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        handleDefineCommand(event.getMessage(), event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onServerCommand(ServerCommandEvent event) {
        // The console has no player, so only a -w/--world flag can resolve the world here.
        handleDefineCommand(event.getCommand(), null);
    }

    private void handleDefineCommand(String raw, Player player) {
        DefineCommand parsed = parseDefine(raw);
        if (parsed == null) {
            return;
        }
        World world = resolveWorld(parsed.worldArg(), player);
        if (world == null) {
            plugin.getLogger().fine("NRM baseline capture skipped: world not resolved for region "
                + parsed.regionId());
            return;
        }
        String worldName = world.getName();
        // Example: world "World" and region "Shop1" give the key "world:shop1", so case variants
        // of the same command share one chain.
        String key = worldName.toLowerCase(java.util.Locale.ROOT) + ":"
            + parsed.regionId().toLowerCase(java.util.Locale.ROOT);
        // add returns false while a chain for this key is still running.
        if (!pending.add(key)) {
            return;
        }
        scheduleCapture(worldName, parsed.regionId(), key, 1);
    }

    private void scheduleCapture(String worldName, String regionId, String key, int attempt) {
        // Defer off the command's call stack so the region exists before capturing.
        SchedulerCompat.runGlobalDelayed(plugin, () -> {
            // A baseline that already exists ends the chain with no capture.
            if (restore.hasRegionBaseline(worldName, regionId)) {
                pending.remove(key);
                return;
            }
            World w = plugin.getServer().getWorld(worldName);
            if (w == null) {
                pending.remove(key);
                return;
            }
            restore.ensureRegionBaseline(w, regionId).whenComplete((ok, err) -> {
                // Retries only when the capture completed without error but returned false, the
                // attempt is below 10 and the plugin is still enabled, so there are at most 10
                // attempts; every other outcome clears the key.
                if (err == null && !ok && attempt < 10 && plugin.isEnabled()) {
                    scheduleCapture(worldName, regionId, key, attempt + 1);
                } else {
                    pending.remove(key);
                }
            });
        }, 2L);
    }

    /**
     * An explicit world argument takes precedence, and an unknown name yields null instead of
     * falling back to the player's world.
     */
    private World resolveWorld(String worldArg, Player player) {
        if (worldArg != null && !worldArg.isBlank()) {
            return plugin.getServer().getWorld(worldArg);
        }
        return player != null ? player.getWorld() : null;
    }

    private DefineCommand parseDefine(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Example: "/worldguard:rg define Shop1 -w world_nether" splits into five tokens, giving
        // root "rg", action "define", worldArg "world_nether" and regionId "Shop1".
        String line = raw.startsWith("/") ? raw.substring(1) : raw;
        String[] parts = line.trim().split("\\s+");
        if (parts.length < 3) {
            return null;
        }
        String root = rootCommand(parts[0]);
        if (!"rg".equals(root) && !"region".equals(root)) {
            return null;
        }
        String action = normalize(parts[1]);
        if (!"define".equals(action)) {
            return null;
        }

        String worldArg = null;
        for (int i = 2; i < parts.length; i++) {
            String token = normalize(parts[i]);
            // A trailing -w with no value after it is ignored, and the world argument keeps its
            // original case.
            if (("-w".equals(token) || "--world".equals(token)) && i + 1 < parts.length) {
                worldArg = parts[i + 1];
                i++;
            }
        }

        String regionId = null;
        // Takes the first token that does not start with "-" and is not the value of a world flag;
        // the region ID keeps its original case.
        for (int i = 2; i < parts.length; i++) {
            String token = parts[i];
            String normalized = normalize(token);
            if ("-w".equals(normalized) || "--world".equals(normalized)) {
                i++;
                continue;
            }
            if (!token.startsWith("-")) {
                regionId = token;
                break;
            }
        }
        if (regionId == null || regionId.isBlank()) {
            return null;
        }
        return new DefineCommand(regionId, worldArg);
    }

    private String rootCommand(String token) {
        String t = normalize(token);
        int idx = t.indexOf(':');
        // Strips a namespace prefix, so "worldguard:rg" becomes "rg", while a token that ends in a
        // colon, such as "rg:", is returned whole.
        if (idx >= 0 && idx < t.length() - 1) {
            return t.substring(idx + 1);
        }
        return t;
    }

    private String normalize(String token) {
        return token == null ? "" : token.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * worldArg is null when the command had no world flag.
     */
    private record DefineCommand(String regionId, String worldArg) {}
}
