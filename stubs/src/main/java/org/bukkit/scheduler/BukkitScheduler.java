// Stand-in for the Paper server API (not the real server): runs tasks on server ticks, which the host advances.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private static final class Task {
        private final JavaPlugin plugin;
        private final Runnable body;
        private final long period;
        private long nextTick;

        private Task(JavaPlugin plugin, Runnable body, long nextTick, long period) {
            this.plugin = plugin;
            this.body = body;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs once, on the next tick. */
    public void runTask(JavaPlugin plugin, Runnable body) {
        tasks.add(new Task(plugin, body, currentTick + 1, 0));
    }

    /** First runs after {@code delay} ticks (at least one), then every {@code period} ticks. */
    public void runTaskTimer(JavaPlugin plugin, Runnable body, long delay, long period) {
        tasks.add(new Task(plugin, body, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    /** Advances one tick and runs every task that is due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.nextTick != currentTick || !tasks.contains(task)) {
                continue;
            }
            if (task.period > 0) {
                task.nextTick += task.period;
            } else {
                tasks.remove(task);
            }
            task.body.run();
        }
    }
}
