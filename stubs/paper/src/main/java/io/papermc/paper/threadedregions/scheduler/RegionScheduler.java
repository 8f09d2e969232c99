// Stand-in for the Paper API (no registry here serves it).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Runs tasks for a chunk's region; one region thread here, the main thread. */
public interface RegionScheduler {
    ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task);

    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);

    ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task,
            long initialDelayTicks, long periodTicks);
}
