// Stand-in Paper server (stubs/, not part of the plugin): runs FeaberTeleport here.
package jp.caltetec.standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/**
 * A flat world: STONE up to y 63, air from y 64, with single blocks set on top. The border is
 * centred on 0, 0.
 */
public final class StandinWorld implements World, WorldBorder {
    private static final int GROUND_TOP = 63;
    private static final double BORDER_RADIUS = 29_999_984D;
    private static final VoxelShape FULL_CUBE = new VoxelShape(List.of(new BoundingBox(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    private final String name;
    private final UUID uid;
    private final Map<List<Integer>, Material> placed = new HashMap<>();

    StandinWorld(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5D, GROUND_TOP + 1, 0.5D);
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return this;
    }

    @Override
    public boolean isInside(Location location) {
        return Math.abs(location.getX()) <= BORDER_RADIUS && Math.abs(location.getZ()) <= BORDER_RADIUS;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandinBlock(typeAt(x, y, z));
    }

    public void setType(int x, int y, int z, Material type) {
        placed.put(List.of(x, y, z), type);
    }

    Material typeAt(int x, int y, int z) {
        Material type = placed.get(List.of(x, y, z));
        if (type != null) {
            return type;
        }
        return y >= getMinHeight() && y <= GROUND_TOP ? Material.STONE : Material.AIR;
    }

    private record StandinBlock(Material type) implements Block, BlockData {
        @Override
        public Material getType() {
            return type;
        }

        @Override
        public Material getMaterial() {
            return type;
        }

        @Override
        public boolean isLiquid() {
            return type == Material.WATER || type == Material.LAVA;
        }

        @Override
        public BlockData getBlockData() {
            return this;
        }

        @Override
        public VoxelShape getCollisionShape() {
            // Every SOLID material gets a full-cube shape here, unlike Paper, where glass panes,
            // cactus, campfires, cauldrons and pointed dripstone have smaller or hollow collision
            // shapes.
            return type.isSolid() ? FULL_CUBE : EMPTY;
        }
    }
}
