/*
 * Bukkit event that carries one Listing to its registered handlers; the instance and static
 * accessors both return the one shared static HandlerList, which is how Bukkit's event
 * registration finds the handlers for each event class.
 */
package cc.garnorel.nrm.event;

import cc.garnorel.nrm.model.Listing;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ListingActivatedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Listing listing;

    public ListingActivatedEvent(Listing listing) {
        this.listing = listing;
    }

    public Listing listing() {
        return listing;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
