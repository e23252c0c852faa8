// Stand-in for the Bukkit API: a scheduled task, which can be cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    Plugin getOwner();

    void cancel();
}
