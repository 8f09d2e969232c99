// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, kept in priority order. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        // A listener added twice is kept twice and runs twice, while Bukkit throws
        // IllegalStateException on such a duplicate.
        handlers.add(listener);
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public RegisteredListener[] getRegisteredListeners() {
        return handlers.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) {
            list.handlers.removeIf(r -> r.getListener() == listener);
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) {
            list.handlers.removeIf(r -> r.getPlugin() == plugin);
        }
    }
}
