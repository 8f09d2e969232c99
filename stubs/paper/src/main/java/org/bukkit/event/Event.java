// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.event;

/** Something that happened; listeners registered on its class's HandlerList are told of it. */
public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }
}
