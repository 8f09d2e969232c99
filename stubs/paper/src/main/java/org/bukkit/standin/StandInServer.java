// Stand-in for the Paper server (no registry here serves it): the in-memory server, its main thread and output.
package org.bukkit.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server: one world, the players, the plugins found on the class path, and a main thread
 * that ticks 20 times a second and runs one console line between two ticks. Tests use it in-process;
 * {@link Main} feeds it standard input.
 */
public final class StandInServer implements Server {
    static final Logger LOG = StandIn.logger("Server");
    private static final long TICK_NANOS = 50_000_000L;
    private static volatile StandInServer current;

    final File runDir;
    final Scheduler scheduler = new Scheduler();
    final Services services = new Services();
    final Plugins plugins;
    final WorldImpl world;
    private final Console console;
    private final ConsoleSender consoleSender = new ConsoleSender();
    private final List<String> output = new ArrayList<>();
    private final List<PlayerImpl> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> grants = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> jobs = new ConcurrentLinkedQueue<>();
    private final List<Runnable> afterNextTick = new ArrayList<>();
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private volatile boolean stopping;

    private StandInServer(File runDir) {
        this.runDir = runDir;
        this.plugins = new Plugins(this);
        this.world = new WorldImpl(this, "world");
        this.console = new Console(this);
    }

    static StandInServer current() {
        return current;
    }

    /** Starts a server in the run folder: loads and enables every plugin on the class path. */
    public static synchronized StandInServer start(File runDir) {
        if (current != null) {
            throw new IllegalStateException("A stand-in server is already running");
        }
        StandInServer server = new StandInServer(runDir.getAbsoluteFile());
        server.turnBStatsOff();
        StandIn.routeRootLogger();
        current = server;
        Bukkit.setServer(server);
        server.mainThread.start();
        server.onMain(() -> {
            server.world.getChunkAt(0, 0);
            server.plugins.loadAll();
            server.plugins.enableAll();
            LOG.info("Done");
        }, false);
        return server;
    }

    /** Writes plugins/bStats/config.yml with "enabled: false" unless it exists, so no run reports to bStats. */
    private void turnBStatsOff() {
        File config = new File(runDir, "plugins/bStats/config.yml");
        if (!config.exists()) {
            try {
                Files.createDirectories(config.getParentFile().toPath());
                Files.writeString(config.toPath(), "enabled: false\n", StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + config, e);
            }
        }
    }

    /** Runs one console line (on the main thread, between ticks) and returns the output lines it produced. */
    public List<String> run(String consoleLine) {
        if (!running) {
            throw new IllegalStateException("The stand-in server has stopped");
        }
        int from;
        synchronized (output) {
            from = output.size();
        }
        String line = consoleLine.stripLeading();
        if (!line.isBlank() && !line.startsWith("#")) {
            String[] words = line.strip().split("\\s+");
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "wait" -> waitFor(words);
                case "stop" -> stop();
                default -> onMain(() -> console.handle(line), true);
            }
        }
        synchronized (output) {
            return new ArrayList<>(output.subList(from, output.size()));
        }
    }

    private void waitFor(String[] words) {
        try {
            Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print("Usage: wait <seconds>");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Every output line so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** Disables the plugins in reverse load order and ends the main thread; a new server may start after. */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        onMain(() -> {
            stopping = true;
            LOG.info("Stopping the server");
            plugins.disableAll();
            running = false;
        }, false);
        try {
            mainThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        scheduler.shutdown();
        online.forEach(p -> p.valid = false);
        Bukkit.setServer(null);
        current = null;
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            try {
                scheduler.tick();
                checkViews();
                afterNextTick.forEach(Runnable::run);
                afterNextTick.clear();
                Runnable job = jobs.poll();
                if (job != null) {
                    job.run();
                }
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Error in the main thread", e);
            }
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            } else if (wait < -1_000_000_000L) {
                next = System.nanoTime();
            }
        }
    }

    /**
     * Runs the work on the main thread between two ticks, reports open inventories, and waits for it; with
     * settle, also for the tick after it, so that what the work scheduled for the next tick is done too.
     */
    void onMain(Runnable work, boolean settle) {
        if (isPrimaryThread()) {
            work.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        jobs.add(() -> {
            Throwable failure = null;
            try {
                work.run();
                checkViews();
            } catch (Throwable e) {
                failure = e;
            }
            Throwable f = failure;
            Runnable finish = () -> {
                if (f == null) {
                    done.complete(null);
                } else {
                    done.completeExceptionally(f);
                }
            };
            if (settle && running) {
                afterNextTick.add(finish);
            } else {
                finish.run();
            }
        });
        try {
            done.join();
        } catch (CompletionException e) {
            throw e.getCause() instanceof RuntimeException re ? re : e;
        }
    }

    void print(String line) {
        synchronized (output) {
            output.add(line);
            System.out.println(line);
        }
    }

    Console console() {
        return console;
    }

    boolean isStopping() {
        return stopping;
    }

    private void checkViews() {
        for (PlayerImpl p : online) {
            p.reportView();
        }
    }

    void addPlayer(PlayerImpl player) {
        names.put(player.getUniqueId(), player.getName());
        online.add(player);
    }

    boolean hasPlayedBefore(UUID id) {
        return names.containsKey(id);
    }

    void removePlayer(PlayerImpl player) {
        online.remove(player);
    }

    boolean isOp(UUID id) {
        return ops.contains(id);
    }

    void setOp(UUID id, boolean op) {
        if (op) {
            ops.add(id);
        } else {
            ops.remove(id);
        }
    }

    void grant(UUID id, String node, boolean value) {
        grants.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(node.toLowerCase(Locale.ROOT), value);
    }

    /** A granted or taken node first, then the node's plugin.yml default (op when not declared). */
    boolean hasPermission(UUID id, boolean op, String node) {
        String key = node.toLowerCase(Locale.ROOT);
        Boolean granted = id == null ? null : grants.getOrDefault(id, Map.of()).get(key);
        if (granted != null) {
            return granted;
        }
        String def = plugins.permissionDefault(key);
        return switch (def == null ? "op" : def.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "not operator" -> !op;
            default -> op;
        };
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        if (parts.length == 1) {
            return plugins.labels().stream().filter(l -> l.startsWith(label)).sorted().toList();
        }
        PluginCommand command = plugins.commandFor(label);
        if (command == null) {
            return List.of();
        }
        List<String> result = command.tabComplete(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        return result == null ? List.of() : result;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // No main-thread check is made here, unlike Paper, which throws when a command is
        // dispatched from another thread.
        String[] parts = commandLine.split(" ");
        String label = parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = plugins.commandFor(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label.substring(label.indexOf(':') + 1), Arrays.copyOfRange(parts, 1, parts.length));
            return true;
        } catch (CommandException e) {
            command.getPlugin().getLogger().log(Level.SEVERE, e.getMessage(), e.getCause());
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        // A fixed text, whereas Paper reports the version of the build that is running.
        return "stand-in (MC: 1.21.10)";
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here, unlike Paper, which reports the online-mode setting from its server
        // properties.
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (PlayerImpl p : online) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(String name) {
        for (PlayerImpl p : online) {
            // Only a whole name matches, ignoring case, whereas Bukkit's getPlayer by name also
            // accepts the start of an online player's name when no name matches exactly.
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new OfflinePlayerImpl(this, id, names.get(id));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayer(name);
        return p != null ? p : new OfflinePlayerImpl(this, offlineUuid(name), name);
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public List<World> getWorlds() {
        // Only the one world, whereas a Paper server normally also loads a nether and an end
        // world.
        return List.of(world);
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new InventoryImpl(holder, size, title == null ? "Chest" : title);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }
}
