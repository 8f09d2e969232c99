// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.plugin;

import java.lang.reflect.Method;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** One @EventHandler method of a registered listener. */
public class RegisteredListener {
    private final Listener listener;
    private final Method method;
    private final EventPriority priority;
    private final Plugin plugin;
    private final boolean ignoreCancelled;

    public RegisteredListener(Listener listener, Method method, EventPriority priority, Plugin plugin, boolean ignoreCancelled) {
        this.listener = listener;
        this.method = method;
        this.priority = priority;
        this.plugin = plugin;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Listener getListener() {
        return listener;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public EventPriority getPriority() {
        return priority;
    }

    /** Runs the handler unless the event is cancelled and the handler ignores cancelled events. */
    public void callEvent(Event event) throws ReflectiveOperationException {
        if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
            return;
        }
        if (method.getParameterTypes()[0].isInstance(event)) {
            method.invoke(listener, event);
        }
    }
}
