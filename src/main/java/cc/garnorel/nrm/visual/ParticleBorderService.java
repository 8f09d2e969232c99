/*
 * Shows one player a temporary particle outline of a WorldGuard region's bounding box. preview
 * resolves the world and region, stops any preview the player already has, and starts a repeating
 * task on the player's own scheduler. That task draws the box every 5 ticks until the duration
 * runs out, the player goes offline, or the player changes world. active maps each player to the
 * running task so that stop and shutdown can cancel it. setConfig swaps the configuration, which
 * is read again on every draw.
 */
package cc.garnorel.nrm.visual;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ParticleBorderService {
    private final Plugin plugin;
    /**
     * volatile so that draws running on the player's region thread see a config replaced by
     * setConfig.
     */
    private volatile NRMConfig config;
    private final WorldGuardFacade wg;
    /**
     * Holds at most one preview task per player UUID.
     */
    private final ConcurrentHashMap<UUID, ScheduledTask> active = new ConcurrentHashMap<>();

    public ParticleBorderService(Plugin plugin, NRMConfig config, WorldGuardFacade wg) {
        this.plugin = Objects.requireNonNull(plugin);
        this.config = Objects.requireNonNull(config);
        this.wg = Objects.requireNonNull(wg);
    }

    public void setConfig(NRMConfig cfg) {
        // A null config is ignored and the previous one is kept.
        if (cfg != null) {
            this.config = cfg;
        }
    }

    public void preview(Player p, String worldName, String regionId, int seconds) {
        if (p == null) {
            return;
        }

        World world = plugin.getServer().getWorld(worldName);
        if (world == null) {
            p.sendMessage(I18n.t("§cWorld not found for preview."));
            return;
        }

        ProtectedRegion region = wg.regionById(world, regionId).orElse(null);
        if (region == null) {
            p.sendMessage(I18n.t("§cRegion not found for preview."));
            return;
        }

        // Cancels any running preview first, so starting a new one replaces it.
        stop(p.getUniqueId());

        // At least one second: seconds=10 gives 200 ticks, while 0 or negative values give 20.
        final int ticksTotal = Math.max(20, seconds * 20);
        final int period = 5;
        // A one-element array lets the lambda update the counter; it is only touched by this
        // player's scheduled task.
        final int[] ticks = {0};

        // The third argument runs if the player entity is retired, for example on logout, and
        // drops the map entry without a cancel.
        ScheduledTask task = p.getScheduler().runAtFixedRate(
                plugin,
                scheduledTask -> {
                    if (!p.isOnline() || p.getWorld() != world) {
                        scheduledTask.cancel();
                        // The two-argument remove deletes the entry only while it still maps to
                        // this task, so a newer preview's entry survives.
                        active.remove(p.getUniqueId(), scheduledTask);
                        return;
                    }

                    // Counted before the check, so with 200 ticks the box is drawn on runs 1 to 39
                    // and the task ends on run 40.
                    ticks[0] += period;
                    if (ticks[0] >= ticksTotal) {
                        scheduledTask.cancel();
                        active.remove(p.getUniqueId(), scheduledTask);
                        return;
                    }

                    drawBorder(p, region);
                },
                () -> active.remove(p.getUniqueId()),
                1L,
                period
        );
        // A null task means the player could not be scheduled, so nothing is recorded.
        if (task != null) {
            active.put(p.getUniqueId(), task);
        }
    }

    public void stop(UUID playerId) {
        ScheduledTask r = active.remove(playerId);
        if (r != null) {
            r.cancel();
        }
    }

    public void shutdown() {
        // Cancels every task before clearing, so no preview keeps running after shutdown.
        active.values().forEach(ScheduledTask::cancel);
        active.clear();
    }

    private void drawBorder(Player p, ProtectedRegion region) {
        int minX = region.getMinimumPoint().x();
        int minY = region.getMinimumPoint().y();
        int minZ = region.getMinimumPoint().z();
        int maxX = region.getMaximumPoint().x();
        int maxY = region.getMaximumPoint().y();
        int maxZ = region.getMaximumPoint().z();

        // The bottom sits just above the lowest block's base, and the top sits 1.1 above maxY, on
        // the upper face of the highest block.
        double yBottom = minY + 0.1;
        double yTop = maxY + 1.1;

        NRMConfig.Visual vis = config.visual();
        Particle.DustOptions dust = new Particle.DustOptions(vis.amberColor(), vis.borderSize());
        // borderStep is clamped to 1; vertical posts use twice the step, so a borderStep of 2
        // gives 4.
        int stepXZ = Math.max(1, vis.borderStep());
        int stepY = Math.max(1, stepXZ * 2);

        // Dust is placed at block centres along the four edges that run along X, at both heights.
        for (int x = minX; x <= maxX; x += stepXZ) {
            spawnDust(p, x + 0.5, yBottom, minZ + 0.5, dust);
            spawnDust(p, x + 0.5, yBottom, maxZ + 0.5, dust);
            spawnDust(p, x + 0.5, yTop, minZ + 0.5, dust);
            spawnDust(p, x + 0.5, yTop, maxZ + 0.5, dust);
        }
        for (int z = minZ; z <= maxZ; z += stepXZ) {
            spawnDust(p, minX + 0.5, yBottom, z + 0.5, dust);
            spawnDust(p, maxX + 0.5, yBottom, z + 0.5, dust);
            spawnDust(p, minX + 0.5, yTop, z + 0.5, dust);
            spawnDust(p, maxX + 0.5, yTop, z + 0.5, dust);
        }
        // The y steps may not land exactly on yTop, so the top of each post can fall short.
        for (double y = yBottom; y <= yTop; y += stepY) {
            spawnDust(p, minX + 0.5, y, minZ + 0.5, dust);
            spawnDust(p, minX + 0.5, y, maxZ + 0.5, dust);
            spawnDust(p, maxX + 0.5, y, minZ + 0.5, dust);
            spawnDust(p, maxX + 0.5, y, maxZ + 0.5, dust);
        }

        // The corners are drawn explicitly because a step may skip the maximum coordinate; for
        // example, minX 0, maxX 5 with step 2 visits only 0, 2 and 4.
        spawnDust(p, minX + 0.5, yBottom, minZ + 0.5, dust);
        spawnDust(p, minX + 0.5, yBottom, maxZ + 0.5, dust);
        spawnDust(p, maxX + 0.5, yBottom, minZ + 0.5, dust);
        spawnDust(p, maxX + 0.5, yBottom, maxZ + 0.5, dust);
        spawnDust(p, minX + 0.5, yTop, minZ + 0.5, dust);
        spawnDust(p, minX + 0.5, yTop, maxZ + 0.5, dust);
        spawnDust(p, maxX + 0.5, yTop, minZ + 0.5, dust);
        spawnDust(p, maxX + 0.5, yTop, maxZ + 0.5, dust);
    }

    private void spawnDust(Player p, double x, double y, double z, Particle.DustOptions dust) {
        // Particles go to this player only, as one particle with zero offset and zero extra.
        p.spawnParticle(Particle.DUST, x, y, z, 1, 0, 0, 0, 0, dust);
    }
}
