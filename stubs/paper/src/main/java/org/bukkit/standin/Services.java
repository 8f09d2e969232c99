// Stand-in for the Paper server (no registry here serves it): the services manager.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Providers per service class, highest priority first. */
final class Services implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
        // No ServiceRegisterEvent is fired here, unlike Bukkit's services manager, which fires one
        // for each new registration.
        list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        list.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        // No ServiceUnregisterEvent is fired for the removed providers, unlike Bukkit, which fires
        // one for each.
        providers.values().forEach(list -> list.removeIf(r -> r.getPlugin() == plugin));
    }
}
