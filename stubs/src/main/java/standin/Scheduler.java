// Part of the Paper stand-in: the scheduler. Tasks run on the main thread when the server ticks; a task
// asked for "now" runs on the next tick, as on Paper.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler implements BukkitScheduler {

    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable body;
        final long period;
        long next;
        boolean cancelled;

        Task(Plugin plugin, Runnable body, long delay, long period) {
            this.id = ++lastId;
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.next = tick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private final StandinServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private int lastId;

    Scheduler(StandinServer server) { this.server = server; }

    private BukkitTask add(Plugin plugin, Runnable body, long delay, long period) {
        // Paper throws IllegalPluginAccessException here, not IllegalStateException, so code
        // catching one will not catch the other.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, body, delay, period);
        tasks.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    /** Runs every task due at this tick, in the order they were scheduled. */
    void tick(long now) {
        tick = now;
        for (Task t : new ArrayList<>(tasks)) {
            if (t.cancelled || t.next > now) continue;
            try {
                t.body.run();
            } catch (RuntimeException | Error e) {
                server.fault(t.plugin, "Task #" + t.id + " for " + t.plugin.getName() + " generated an exception", e);
            }
            if (t.period > 0) t.next = now + t.period; else t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    void cancelAll(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancelled = true;
    }
}
