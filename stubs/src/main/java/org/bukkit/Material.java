// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit;

import java.util.Locale;

/**
 * Block kinds: SOLID has a full-cube collision shape, OPEN has none; ITEM is not a block.
 */
public enum Material {
    AIR(Kind.OPEN, 64),
    STONE(Kind.SOLID, 64),
    DIRT(Kind.SOLID, 64),
    GRASS_BLOCK(Kind.SOLID, 64),
    COBBLESTONE(Kind.SOLID, 64),
    OAK_PLANKS(Kind.SOLID, 64),
    OAK_LOG(Kind.SOLID, 64),
    SAND(Kind.SOLID, 64),
    GLASS(Kind.SOLID, 64),
    BEDROCK(Kind.SOLID, 64),
    BARRIER(Kind.SOLID, 64),
    LIME_STAINED_GLASS_PANE(Kind.SOLID, 64),
    RED_STAINED_GLASS_PANE(Kind.SOLID, 64),
    MAGMA_BLOCK(Kind.SOLID, 64),
    CACTUS(Kind.SOLID, 64),
    CAMPFIRE(Kind.SOLID, 64),
    SOUL_CAMPFIRE(Kind.SOLID, 64),
    WATER_CAULDRON(Kind.SOLID, 64),
    LAVA_CAULDRON(Kind.SOLID, 64),
    POWDER_SNOW_CAULDRON(Kind.SOLID, 64),
    POINTED_DRIPSTONE(Kind.SOLID, 64),
    WATER(Kind.OPEN, 64),
    LAVA(Kind.OPEN, 64),
    BUBBLE_COLUMN(Kind.OPEN, 64),
    KELP(Kind.OPEN, 64),
    KELP_PLANT(Kind.OPEN, 64),
    SEAGRASS(Kind.OPEN, 64),
    TALL_SEAGRASS(Kind.OPEN, 64),
    SHORT_GRASS(Kind.OPEN, 64),
    TORCH(Kind.OPEN, 64),
    FIRE(Kind.OPEN, 64),
    SOUL_FIRE(Kind.OPEN, 64),
    SWEET_BERRY_BUSH(Kind.OPEN, 64),
    WITHER_ROSE(Kind.OPEN, 64),
    POWDER_SNOW(Kind.OPEN, 64),
    COBWEB(Kind.OPEN, 64),
    END_PORTAL(Kind.OPEN, 64),
    END_GATEWAY(Kind.OPEN, 64),
    NETHER_PORTAL(Kind.OPEN, 64),
    DIAMOND(Kind.ITEM, 64),
    IRON_INGOT(Kind.ITEM, 64),
    BREAD(Kind.ITEM, 64),
    ENDER_PEARL(Kind.ITEM, 16),
    EGG(Kind.ITEM, 16),
    DIAMOND_SWORD(Kind.ITEM, 1),
    ARROW(Kind.ITEM, 64);

    private enum Kind { SOLID, OPEN, ITEM }

    private final Kind kind;
    private final int maxStackSize;

    Material(Kind kind, int maxStackSize) {
        this.kind = kind;
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isBlock() {
        return kind != Kind.ITEM;
    }

    /** True when the block has a full-cube collision shape. */
    public boolean isSolid() {
        // Here solid and full-cube collision coincide; in Paper isSolid is also true for some
        // blocks, such as glass panes, whose collision shape is not a full cube.
        return kind == Kind.SOLID;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public String translationKey() {
        return (isBlock() ? "block.minecraft." : "item.minecraft.") + name().toLowerCase(Locale.ROOT);
    }
}
