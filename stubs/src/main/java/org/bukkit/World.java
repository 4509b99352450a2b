// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.Block;

public interface World {
    String getName();

    UUID getUID();

    Location getSpawnLocation();

    int getMinHeight();

    int getMaxHeight();

    WorldBorder getWorldBorder();

    Block getBlockAt(int x, int y, int z);
}
