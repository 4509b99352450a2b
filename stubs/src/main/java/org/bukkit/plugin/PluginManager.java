// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, JavaPlugin plugin);

    /** Runs onDisable once and drops the plugin's listeners, commands and tasks. */
    void disablePlugin(JavaPlugin plugin);
}
