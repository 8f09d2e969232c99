// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The registration of highest priority for the service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    <T> T load(Class<T> service);

    void unregisterAll(Plugin plugin);
}
