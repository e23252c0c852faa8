// Stand-in for the Bukkit API: a scheduled task, which can be cancelled.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
