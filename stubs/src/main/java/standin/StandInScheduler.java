// Stand-in for a Minecraft server: its main thread, which ticks 20 times a second and runs the
// tasks due on each tick. A test can fast-forward it by any number of ticks.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final Logger logger;
    private final ScheduledExecutorService mainThread;
    private final List<Task> tasks = new ArrayList<>();
    private volatile Thread thread;
    private volatile long currentTick;

    StandInScheduler(Logger logger) {
        this.logger = logger;
        this.mainThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
            thread = new Thread(runnable, "Server thread");
            thread.setDaemon(true);
            return thread;
        });
        mainThread.scheduleAtFixedRate(this::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // In Bukkit a negative period makes the task run only once, but here it is raised to one,
        // so the task repeats every tick.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    /**
     * A delay below one tick still waits for the next tick.
     */
    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        // Bukkit refuses a null task and a task from a disabled plug-in, but this stub schedules
        // either.
        Task task = new Task(plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    boolean isPrimaryThread() {
        return Thread.currentThread() == thread;
    }

    private void tick() {
        currentTick++;
        List<Task> due;
        synchronized (this) {
            due = tasks.stream().filter(task -> task.nextTick <= currentTick).toList();
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error en una tarea de " + task.owner.getName(), e);
            }
            if (task.period > 0) {
                task.nextTick += task.period;
            } else {
                task.cancelled = true;
            }
        }
        synchronized (this) {
            tasks.removeIf(task -> task.cancelled);
        }
    }

    /**
     * Runs the ticks at once on the main thread, as if that much time had passed.
     */
    public void advance(long ticks) {
        call(() -> {
            for (long i = 0; i < ticks; i++) {
                tick();
            }
            return null;
        });
    }

    /**
     * Runs work on the main thread between ticks and waits for its result.
     */
    public <T> T call(Callable<T> work) {
        try {
            if (isPrimaryThread()) {
                return work.call();
            }
            return mainThread.submit(work).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).forEach(Task::cancel);
    }

    void shutdown() {
        mainThread.shutdownNow();
    }

    private static final class Task implements BukkitTask {
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextTick;
        private volatile boolean cancelled;

        private Task(Plugin owner, Runnable runnable, long nextTick, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
