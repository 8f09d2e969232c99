// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Unlike Paper's WorldUnloadEvent, this stub is not Cancellable.
 */
public class WorldUnloadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final World world;

    public WorldUnloadEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
