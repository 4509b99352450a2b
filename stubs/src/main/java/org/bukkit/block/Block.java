// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.VoxelShape;

public interface Block {
    Material getType();

    boolean isLiquid();

    BlockData getBlockData();

    VoxelShape getCollisionShape();
}
