// Stand-in for the Paper server (no registry here serves it): an entity in the world.
package org.bukkit.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityTeleportEvent;

class EntityImpl implements LivingEntity {
    final WorldImpl world;
    private final EntityType type;
    private final UUID id;
    Location location;
    volatile boolean valid = true;

    EntityImpl(WorldImpl world, EntityType type, UUID id, Location location) {
        this.world = world;
        this.type = type;
        this.id = id;
        this.location = location.clone();
    }

    StandInServer server() {
        return world.server();
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    /** Moves on the main thread unless the teleport event is cancelled. */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Runnable move = () -> result.complete(valid && teleport(to.clone()));
        if (server().isPrimaryThread()) {
            move.run();
        } else {
            server().scheduler.execute(move);
        }
        return result;
    }

    boolean teleport(Location to) {
        EntityTeleportEvent event = new EntityTeleportEvent(this, getLocation(), to);
        server().plugins.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        moveTo(to);
        return true;
    }

    void moveTo(Location to) {
        location = to.clone();
        world.getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public EntityScheduler getScheduler() {
        return server().scheduler.forEntity(this);
    }

    @Override
    public String getName() {
        // Paper gives the custom name or the translated type name, such as "Armor Stand"; here
        // ARMOR_STAND becomes "Armor stand".
        String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    @Override
    public void sendMessage(String message) {
        // an entity that is not a player reads nothing
    }

    @Override
    public boolean hasPermission(String name) {
        return server().hasPermission(null, false, name);
    }

    @Override
    public boolean isOp() {
        return false;
    }
}
