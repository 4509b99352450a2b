// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.BoundingBox;

public interface Entity {
    UUID getUniqueId();

    /** A copy of the entity's position. */
    Location getLocation();

    BoundingBox getBoundingBox();

    /** Entities whose boxes overlap this one's box grown by x, y and z. */
    List<Entity> getNearbyEntities(double x, double y, double z);

    boolean isValid();

    boolean isDead();
}
