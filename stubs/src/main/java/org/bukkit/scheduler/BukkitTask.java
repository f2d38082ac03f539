// Stand-in for Paper's API (stubs/): only the members that are called.
package org.bukkit.scheduler;

/** A task handed to the scheduler. */
public final class BukkitTask {

    final Runnable task;
    final long dueTick;
    volatile boolean cancelled;

    BukkitTask(Runnable task, long dueTick) {
        this.task = task;
        this.dueTick = dueTick;
    }

    public void cancel() {
        cancelled = true;
    }
}
