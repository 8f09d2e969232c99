// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    /** False once the entity left the world (a player who quit, a removed mob). */
    boolean isValid();

    CompletableFuture<Boolean> teleportAsync(Location location);

    EntityScheduler getScheduler();
}
