// Stand-in Paper server (stubs/, not part of the plugin): runs FeaberTeleport here.
package jp.caltetec.standin;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.BoundingBox;

/**
 * What players, mobs and arrows share: a position with a 0.6 x 1.8 x 0.6 box standing at the feet.
 */
public abstract class StandinEntity implements Entity {
    protected final StandinServer server;
    private final UUID id;
    protected Location location;
    protected boolean dead;

    protected StandinEntity(StandinServer server, UUID id, Location location) {
        this.server = server;
        this.id = id;
        this.location = location.clone();
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public BoundingBox getBoundingBox() {
        // Every entity here, whether player, cow, zombie or arrow, gets this player-sized box,
        // while in Bukkit the box follows the entity's type, so checks that depend on size can
        // give other results than on a real server.
        return new BoundingBox(location.getX() - 0.3D, location.getY(), location.getZ() - 0.3D,
                location.getX() + 0.3D, location.getY() + 1.8D, location.getZ() + 0.3D);
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        BoundingBox area = getBoundingBox().expand(x, y, z);
        return server.entities().stream()
                .filter(entity -> entity != this)
                .filter(entity -> entity.location.getWorld() == location.getWorld())
                .filter(entity -> entity.getBoundingBox().overlaps(area))
                .map(Entity.class::cast)
                .toList();
    }

    @Override
    public boolean isValid() {
        return !dead;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    /** A mob, alive until killed; "zombie" is hostile, "cow" is not. */
    public static class Mob extends StandinEntity {
        private final int number;
        private final String kind;

        Mob(StandinServer server, int number, String kind, Location location) {
            super(server, UUID.randomUUID(), location);
            this.number = number;
            this.kind = kind;
        }

        int number() {
            return number;
        }

        void kill() {
            dead = true;
        }

        @Override
        public String toString() {
            return kind + " #" + number;
        }
    }

    public static final class HostileMob extends Mob implements Enemy {
        HostileMob(StandinServer server, int number, String kind, Location location) {
            super(server, number, kind, location);
        }
    }

    public static final class Arrow extends StandinEntity implements Projectile {
        private final ProjectileSource shooter;

        Arrow(StandinServer server, ProjectileSource shooter, Location location) {
            super(server, UUID.randomUUID(), location);
            this.shooter = shooter;
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }
    }
}
