// Stand-in for the Paper server (no registry here serves it): plugin loading, events and commands.
package org.bukkit.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads every plugin.yml (and standin-plugin.yml) on the class path in depend/softdepend order, keeps
 * their commands and permission defaults, and delivers events to registered handlers.
 */
public final class Plugins implements PluginManager {
    /** What a JavaPlugin's constructor picks up from the loader. */
    public record Init(PluginDescriptionFile description, File dataFolder, String resourceRoot, Logger logger) {
    }

    private static Init pending;

    private final StandInServer server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<JavaPlugin, String> roots = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    Plugins(StandInServer server) {
        this.server = server;
    }

    /** Called by the JavaPlugin constructor: the description and folders the loader prepared for it. */
    public static synchronized Init claimInit(Class<?> pluginClass) {
        Init init = pending;
        if (init == null || !init.description().getMain().equals(pluginClass.getName())) {
            throw new IllegalStateException("JavaPlugin " + pluginClass.getName() + " must be made by the server's plugin loader");
        }
        pending = null;
        return init;
    }

    public static PluginCommand command(JavaPlugin plugin, String name) {
        StandInServer s = StandInServer.current();
        PluginCommand command = s == null ? null : s.plugins.commandFor(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == plugin ? command : null;
    }

    /**
     * The plugin loaded from the class-path root the class comes from; where classes and resources lie
     * in separate roots, the plugin whose main class shares the most package names (two at least) with it.
     */
    public static JavaPlugin providing(Class<?> clazz) {
        // Bukkit's getProvidingPlugin finds the plugin through the class's own plugin class
        // loader; this stub, with one shared loader, matches by code-source location and then by
        // shared package names instead.
        StandInServer s = StandInServer.current();
        URL location = clazz.getProtectionDomain().getCodeSource() == null ? null : clazz.getProtectionDomain().getCodeSource().getLocation();
        JavaPlugin best = null;
        JavaPlugin nearest = null;
        for (JavaPlugin p : s == null ? List.<JavaPlugin>of() : s.plugins.plugins) {
            String root = s.plugins.roots.get(p);
            String where = location == null ? "" : location.toString();
            int shared = sharedPackages(p, clazz);
            if ((root.equals(where) || root.equals("jar:" + where + "!/")) && (best == null || shared > sharedPackages(best, clazz))) {
                best = p;
            }
            if (shared >= 2 && (nearest == null || shared > sharedPackages(nearest, clazz))) {
                nearest = p;
            }
        }
        if (best == null && nearest == null) {
            throw new IllegalArgumentException(clazz + " is not provided by a plugin");
        }
        return best != null ? best : nearest;
    }

    private static int sharedPackages(JavaPlugin plugin, Class<?> clazz) {
        String[] a = plugin.getDescription().getMain().split("\\.");
        String[] b = clazz.getName().split("\\.");
        int n = 0;
        while (n < Math.min(a.length, b.length) - 1 && a[n].equals(b[n])) {
            n++;
        }
        return n;
    }

    /** Finds, orders, makes and onLoad()s every plugin on the class path. */
    void loadAll() {
        Map<String, PluginDescriptionFile> found = new LinkedHashMap<>();
        Map<String, String> rootOf = new LinkedHashMap<>();
        // Plugins come from plugin.yml resources on the class path here, not from jar files in the
        // plugins folder as in Paper.
        for (String resource : List.of("plugin.yml", "standin-plugin.yml")) {
            try {
                for (URL url : Collections.list(getClass().getClassLoader().getResources(resource))) {
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        PluginDescriptionFile description = new PluginDescriptionFile(reader);
                        if (found.putIfAbsent(description.getName(), description) != null) {
                            StandInServer.LOG.severe("Ambiguous plugin name '" + description.getName() + "': " + url + " is left out");
                            continue;
                        }
                        String u = url.toString();
                        rootOf.put(description.getName(), u.substring(0, u.length() - resource.length()));
                    } catch (RuntimeException e) {
                        StandInServer.LOG.log(Level.SEVERE, "Could not load " + url, e);
                    }
                }
            } catch (IOException e) {
                StandInServer.LOG.log(Level.SEVERE, "Could not search the class path for " + resource, e);
            }
        }
        for (PluginDescriptionFile description : order(found)) {
            load(description, rootOf.get(description.getName()));
        }
    }

    /** Depend and softdepend first; a plugin missing a hard dependency is left out. */
    private List<PluginDescriptionFile> order(Map<String, PluginDescriptionFile> found) {
        List<PluginDescriptionFile> waiting = new ArrayList<>(found.values());
        waiting.sort(Comparator.comparing(PluginDescriptionFile::getName));
        List<PluginDescriptionFile> ordered = new ArrayList<>();
        Set<String> done = new HashSet<>();
        boolean strict = true;
        while (!waiting.isEmpty()) {
            PluginDescriptionFile next = null;
            for (PluginDescriptionFile d : waiting) {
                // Only depend and softdepend are weighed; a loadbefore entry has no effect on the
                // order here, unlike Bukkit.
                List<String> missing = d.getDepend().stream().filter(n -> !found.containsKey(n)).toList();
                if (!missing.isEmpty()) {
                    StandInServer.LOG.severe("Could not load '" + d.getName() + "': Unknown dependency " + missing);
                    found.remove(d.getName());
                    next = d;
                    break;
                }
                boolean ready = d.getDepend().stream().allMatch(done::contains)
                        && (!strict || d.getSoftDepend().stream().allMatch(n -> done.contains(n) || !found.containsKey(n)));
                if (ready) {
                    ordered.add(d);
                    done.add(d.getName());
                    next = d;
                    break;
                }
            }
            if (next != null) {
                waiting.remove(next);
                strict = true;
            } else if (strict) {
                strict = false;
            } else {
                StandInServer.LOG.severe("Circular dependency among " + waiting.stream().map(PluginDescriptionFile::getName).toList());
                break;
            }
        }
        return ordered;
    }

    private void load(PluginDescriptionFile description, String root) {
        String name = description.getName();
        try {
            // Every plugin's main class is loaded through the one class loader of this stub,
            // whereas Paper gives each plugin its own class loader.
            Class<?> main = Class.forName(description.getMain(), true, getClass().getClassLoader());
            synchronized (Plugins.class) {
                pending = new Init(description, new File(server.runDir, "plugins/" + name), root, StandIn.logger(name));
                try {
                    JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
                    plugins.add(plugin);
                    roots.put(plugin, root);
                } finally {
                    pending = null;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            StandInServer.LOG.log(Level.SEVERE, "Could not load '" + name + "'", e);
            return;
        }
        JavaPlugin plugin = plugins.get(plugins.size() - 1);
        description.getPermissions().forEach((perm, keys) -> {
            // Only the default of each declared permission is kept; descriptions and children are
            // dropped, whereas Paper registers them as Permission objects.
            if (keys.get("default") != null) {
                permissionDefaults.putIfAbsent(perm.toLowerCase(Locale.ROOT), String.valueOf(keys.get("default")));
            }
        });
        description.getCommands().forEach((label, keys) -> {
            Object permission = keys.get("permission");
            Object usage = keys.get("usage");
            List<String> aliases = PluginDescriptionFile.aliases(keys);
            PluginCommand command = new PluginCommand(label, aliases, permission == null ? null : permission.toString(),
                    usage == null ? "" : usage.toString(), plugin);
            List<String> labels = new ArrayList<>(aliases);
            labels.add(0, label);
            for (String l : labels) {
                String lower = l.toLowerCase(Locale.ROOT);
                commands.putIfAbsent(lower, command);
                commands.putIfAbsent(name.toLowerCase(Locale.ROOT) + ":" + lower, command);
            }
        });
        plugin.getLogger().info("Loading " + description.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error initializing " + description.getFullName(), e);
        }
    }

    void enableAll() {
        // All plugins are enabled together in load order; the plugin.yml load setting (STARTUP or
        // POSTWORLD) is not consulted, unlike Paper.
        for (JavaPlugin plugin : new ArrayList<>(plugins)) {
            plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
            try {
                plugin.setEnabled(true);
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), e);
                disable(plugin);
            }
        }
    }

    void disableAll() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disable);
    }

    private void disable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            try {
                plugin.setEnabled(false);
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), e);
            }
        }
        server.scheduler.cancelTasks(plugin);
        server.services.unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    PluginCommand commandFor(String label) {
        return commands.get(label);
    }

    Set<String> labels() {
        return commands.keySet();
    }

    String permissionDefault(String node) {
        return permissionDefaults.get(node);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + method + "\"");
                continue;
            }
            method.setAccessible(true);
            handlerList(params[0]).register(new RegisteredListener(listener, method, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** The HandlerList from the static getHandlerList() of the event class or its nearest superclass. */
    private static HandlerList handlerList(Class<?> eventClass) {
        for (Class<?> c = eventClass; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + eventClass.getName() + ". Static getHandlerList method required!");
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread() && !server.isStopping()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            Plugin plugin = registration.getPlugin();
            if (!plugin.isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (InvocationTargetException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + plugin.getDescription().getFullName(), e.getCause());
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + plugin.getDescription().getFullName(), e);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }
}
