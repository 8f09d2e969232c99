/*
 * Sends plugin work to one of Paper's schedulers, chosen by the target: the region that owns a
 * chunk or location, the global region, the async pool, or an entity. Each method wraps the
 * Runnable in a consumer that ignores the task handle Paper passes in. It returns the
 * ScheduledTask so callers can later hand it to cancel. The overloads that take the Runnable last
 * only reorder their arguments and call the Runnable-first forms. FOLIA is worked out once, when
 * the class loads, and none of the scheduling methods branch on it.
 */
package cc.garnorel.nrm.util;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Thin wrapper over Paper's region, global, async and entity schedulers, which also work on Folia.
 *
 * <p>Tick delays and periods are clamped to at least one tick.</p>
 */
public final class SchedulerCompat {

    private SchedulerCompat() {}

    /**
     * Computed once during class initialization, so isFolia never repeats the class lookup.
     */
    private static final boolean FOLIA = detectFolia();

    private static boolean detectFolia() {
        try {
            // Only the presence of this class is tested; it is not initialized beyond loading.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    /**
     * Sends a chat line on the sender's owning thread when they are an entity (Folia requires
     * entity schedulers for entity-bound work). Console senders run inline.
     */
    public static void reply(Plugin plugin, CommandSender sender, String message) {
        // When the plugin is disabled, the message is dropped instead of being scheduled.
        if (!plugin.isEnabled()) {
            return;
        }
        if (sender instanceof org.bukkit.entity.Entity e) {
            // If the entity has already been removed, runEntity returns null and the message is
            // never sent.
            runEntity(e, plugin, () -> sender.sendMessage(message));
        } else {
            sender.sendMessage(message);
        }
    }

    /**
     * Chunk-local work, run on the scheduler of the region owning the chunk or location.
     */
    public static ScheduledTask runAt(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
        // chunkX and chunkZ are chunk coordinates, not block coordinates.
        return Bukkit.getRegionScheduler().run(plugin, world, chunkX, chunkZ, t -> task.run());
    }

    public static ScheduledTask runAt(Plugin plugin, Location location, Runnable task) {
        return Bukkit.getRegionScheduler().run(plugin, location, t -> task.run());
    }

    /**
     * Argument-order overload; it clamps the delay the same way as the Runnable-first form.
     */
    public static ScheduledTask runGlobalDelayed(Plugin plugin, long delayTicks, Runnable task) {
        return runGlobalDelayed(plugin, task, delayTicks);
    }

    public static ScheduledTask runGlobalTimer(Plugin plugin, long initialDelayTicks, long periodTicks, Runnable task) {
        return runGlobalTimer(plugin, task, initialDelayTicks, periodTicks);
    }

    public static ScheduledTask runAsyncTimer(Plugin plugin, long initialDelayTicks, long periodTicks, Runnable task) {
        return runAsyncTimer(plugin, task, initialDelayTicks, periodTicks);
    }

    /**
     * Returns null under the same conditions as the Runnable-last overload it forwards to.
     */
    public static @Nullable ScheduledTask runEntityTimer(Entity entity, Plugin plugin, Runnable task, long initialDelayTicks, long periodTicks) {
        return runEntityTimer(entity, plugin, initialDelayTicks, periodTicks, task);
    }

    /** Global / non-chunk scheduled work. */
    public static ScheduledTask runGlobal(Plugin plugin, Runnable task) {
        return Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run());
    }

    public static ScheduledTask runGlobalDelayed(Plugin plugin, Runnable task, long delayTicks) {
        // A zero or negative delay becomes one tick, so a delay of 0 runs on the next tick.
        return Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), Math.max(1, delayTicks));
    }

    public static ScheduledTask runGlobalTimer(Plugin plugin, Runnable task, long initialDelayTicks, long periodTicks) {
        // Both the first delay and the period are clamped to at least one tick, so a period of 0
        // repeats every tick.
        return Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                plugin,
                t -> task.run(),
                Math.max(1, initialDelayTicks),
                Math.max(1, periodTicks));
    }

    /** Work off the server threads, on the async scheduler. */
    public static ScheduledTask runAsync(Plugin plugin, Runnable task) {
        // Starts at once on the async pool, without waiting for a tick.
        return Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    public static ScheduledTask runAsyncTimer(Plugin plugin, Runnable task, long initialDelayTicks, long periodTicks) {
        // Ticks are converted to milliseconds, so 20 ticks becomes 1000 ms; a value of 0 converts
        // to 0 ms and is then clamped to 1 ms, not to one tick.
        return Bukkit.getAsyncScheduler().runAtFixedRate(
                plugin,
                t -> task.run(),
                Math.max(1L, ticksToMillis(initialDelayTicks)),
                Math.max(1L, ticksToMillis(periodTicks)),
                TimeUnit.MILLISECONDS);
    }

    /** Entity-bound work, run on the entity's own scheduler. */
    public static @Nullable ScheduledTask runEntity(Entity entity, Plugin plugin, Runnable task) {
        // The null argument is the callback run if the entity is retired; Paper returns null here
        // when the entity has already been removed.
        return entity.getScheduler().run(plugin, t -> task.run(), null);
    }

    public static @Nullable ScheduledTask runEntityDelayed(
            Entity entity, Plugin plugin, long delayTicks, Runnable task) {
        // The delay is clamped to at least one tick; this returns null for an entity that has
        // already been removed.
        return entity.getScheduler().runDelayed(plugin, t -> task.run(), null, Math.max(1, delayTicks));
    }

    public static @Nullable ScheduledTask runEntityTimer(
            Entity entity, Plugin plugin, long initialDelayTicks, long periodTicks, Runnable task) {
        return entity.getScheduler().runAtFixedRate(
                plugin,
                t -> task.run(),
                null,
                Math.max(1, initialDelayTicks),
                Math.max(1, periodTicks));
    }

    /**
     * Accepts null so that results from the nullable entity methods can be passed straight in.
     */
    public static void cancel(@Nullable ScheduledTask task) {
        if (task == null) {
            return;
        }
        task.cancel();
    }

    private static long ticksToMillis(long ticks) {
        // Assumes 20 ticks per second, so each tick is 50 ms.
        return ticks * 50L;
    }
}
