// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit;

public interface WorldBorder {
    boolean isInside(Location location);
}
