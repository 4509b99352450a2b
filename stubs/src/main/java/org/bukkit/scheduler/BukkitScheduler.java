// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    /** Runs once on the main thread after delay ticks. */
    BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay);

    /** Runs after delay ticks, then every period ticks until cancelled. */
    BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period);
}
