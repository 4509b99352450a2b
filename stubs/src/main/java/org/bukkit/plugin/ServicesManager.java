// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit.plugin;

public interface ServicesManager {
    /** Null when nothing provides the service. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
