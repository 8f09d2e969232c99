// Stand-in for the Paper server (no registry here serves it): the schedulers, on a 20-tick main thread and an async pool.
package org.bukkit.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Main-thread tasks wait for their tick in one queue (the global, region, entity and Bukkit schedulers
 * all share the one main thread); async tasks run on a thread pool, timed by the clock.
 */
final class Scheduler implements GlobalRegionScheduler, RegionScheduler, AsyncScheduler, BukkitScheduler {
    private static final int SCHEDULED = 0;
    private static final int RUNNING = 1;
    private static final int DONE = 2;
    private static final int CANCELLED = 3;

    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private final Set<Task> live = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();
    private final ScheduledThreadPoolExecutor async = new ScheduledThreadPoolExecutor(8, r -> {
        Thread t = new Thread(r, "Async Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private volatile long tick;

    final class Task implements ScheduledTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final long period;
        final EntityImpl owner;
        final Runnable retired;
        long due;
        int state = SCHEDULED;
        Future<?> future;

        Task(Plugin plugin, Consumer<ScheduledTask> body, long period, EntityImpl owner, Runnable retired) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.owner = owner;
            this.retired = retired;
        }

        @Override
        public synchronized boolean isCancelled() {
            return state == CANCELLED;
        }

        @Override
        public synchronized CancelledState cancel() {
            switch (state) {
                case CANCELLED:
                    return period > 0 ? CancelledState.NEXT_RUNS_CANCELLED_ALREADY : CancelledState.CANCELLED_ALREADY;
                case DONE:
                    return CancelledState.ALREADY_EXECUTED;
                case RUNNING:
                    if (period == 0) {
                        return CancelledState.RUNNING;
                    }
                    stop();
                    return CancelledState.NEXT_RUNS_CANCELLED;
                default:
                    stop();
                    return CancelledState.CANCELLED_BY_CALLER;
            }
        }

        private void stop() {
            state = CANCELLED;
            live.remove(this);
            if (future != null) {
                future.cancel(false);
            }
        }

        /** Runs the body once; false when the task was cancelled before. */
        boolean runOnce() {
            synchronized (this) {
                if (state == CANCELLED) {
                    return false;
                }
                state = RUNNING;
            }
            try {
                body.accept(this);
            } catch (Throwable e) {
                String name = plugin == null ? "the server" : plugin.getName();
                (plugin == null ? StandInServer.LOG : plugin.getLogger())
                        .log(Level.WARNING, "Task #" + id + " for " + name + " generated an exception", e);
            }
            synchronized (this) {
                if (state == RUNNING) {
                    state = period > 0 ? SCHEDULED : DONE;
                }
                if (state != SCHEDULED) {
                    live.remove(this);
                }
                return state == SCHEDULED;
            }
        }
    }

    private static void checkEnabled(Plugin plugin) {
        if (plugin != null && !plugin.isEnabled()) {
            // Throws IllegalStateException here, whereas Paper throws IllegalPluginAccessException
            // when a disabled plugin schedules a task.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
    }

    /** A main-thread task, first run after the delay (at least one tick). */
    Task sync(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, EntityImpl owner, Runnable retired) {
        checkEnabled(plugin);
        Task task = new Task(plugin, body, Math.max(0, period), owner, retired);
        task.due = tick + Math.max(1, delay);
        live.add(task);
        synchronized (queue) {
            queue.add(task);
        }
        return task;
    }

    /** Server work for the next tick. */
    void execute(Runnable work) {
        sync(null, t -> work.run(), 1, 0, null, null);
    }

    /** One tick on the main thread: runs every task that is due. */
    void tick() {
        long now = ++tick;
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            while (!queue.isEmpty() && queue.peek().due <= now) {
                due.add(queue.poll());
            }
        }
        for (Task task : due) {
            if (task.owner != null && !task.owner.isValid()) {
                retire(task);
            } else if (task.runOnce()) {
                task.due = now + task.period;
                synchronized (queue) {
                    queue.add(task);
                }
            }
        }
    }

    private void retire(Task task) {
        if (task.cancel() == ScheduledTask.CancelledState.CANCELLED_BY_CALLER && task.retired != null) {
            task.retired.run();
        }
    }

    /** The entity left the world: its pending tasks are dropped and their retired callbacks run. */
    void retire(EntityImpl entity) {
        for (Task task : new ArrayList<>(live)) {
            if (task.owner == entity) {
                retire(task);
            }
        }
    }

    void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<>(live)) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    void shutdown() {
        async.shutdownNow();
    }

    EntityScheduler forEntity(EntityImpl entity) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                return entity.isValid() ? sync(plugin, task, delayTicks, 0, entity, retired) : null;
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                    long initialDelayTicks, long periodTicks) {
                return entity.isValid() ? sync(plugin, task, initialDelayTicks, Math.max(1, periodTicks), entity, retired) : null;
            }
        };
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return sync(plugin, task, 1, 0, null, null);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        // A delay below one tick is raised to one by sync, whereas Paper's global region scheduler
        // rejects it with IllegalArgumentException.
        return sync(plugin, task, delayTicks, 0, null, null);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        // A period below one tick becomes one here, whereas Paper's global region scheduler
        // rejects it with IllegalArgumentException.
        return sync(plugin, task, initialDelayTicks, Math.max(1, periodTicks), null, null);
    }

    @Override
    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        return run(plugin, task);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return run(plugin, task);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task,
            long initialDelayTicks, long periodTicks) {
        return runAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        checkEnabled(plugin);
        Task t = new Task(plugin, task, 0, null, null);
        live.add(t);
        t.future = async.submit(t::runOnce);
        return t;
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        checkEnabled(plugin);
        Task t = new Task(plugin, task, Math.max(1, period), null, null);
        live.add(t);
        t.future = async.scheduleAtFixedRate(t::runOnce, initialDelay, Math.max(1, period), unit);
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        Task t = sync(plugin, x -> runnable.run(), 1, 0, null, null);
        return new BukkitTask() {
            @Override
            public int getTaskId() {
                return t.id;
            }

            @Override
            public boolean isCancelled() {
                return t.isCancelled();
            }

            @Override
            public void cancel() {
                t.cancel();
            }
        };
    }
}
