// Stand-in for Paper's API (stubs/): only the members that are called.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread after a number of ticks, or on worker threads. */
public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay));
        tasks.add(scheduled);
        return scheduled;
    }

    /** Runs the task on a worker thread of the common pool. */
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // Starts the task at once on the common pool, not on the next tick as in Bukkit, and the
        // returned task's cancel never stops it.
        ForkJoinPool.commonPool().execute(task);
        return new BukkitTask(task, -1);
    }

    /** One server tick: runs, on the calling (main) thread, the tasks that are due and not cancelled. */
    public void tick() {
        currentTick++;
        List<BukkitTask> due = new ArrayList<>();
        tasks.removeIf(t -> t.dueTick <= currentTick && due.add(t));
        for (BukkitTask t : due) {
            if (!t.cancelled) {
                t.task.run();
            }
        }
    }
}
