/*
 * Records when players last fought each other and reports how many seconds remain before that
 * combat cooldown runs out. The damage handler writes one timestamp per player into a map keyed by
 * UUID, for both the attacker and the victim. getRemainingSeconds reads that map and removes an
 * entry once it finds it expired. A cooldown of zero or less turns off both recording and lookup.
 */
package jp.caltetec.feaberteleport;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.projectiles.ProjectileSource;

public final class CombatManager implements Listener {

    /**
     * Read from pvp-cooldown-seconds, default 20; a value of zero or less disables the whole
     * feature.
     */
    private final long cooldownMillis;
    /**
     * Entries are removed only when getRemainingSeconds finds them expired or the cooldown
     * disabled, so players who are never queried keep their entry.
     */
    private final Map<UUID, Long> lastPvpAt = new HashMap<>();

    public CombatManager(FeaberTeleportPlugin plugin) {
        this.cooldownMillis = TimeMath.nonNegativeSecondsToMillis(
                plugin.getConfig().getLong("pvp-cooldown-seconds", 20));
    }

    /**
     * MONITOR priority with ignoreCancelled means only hits that survived every other listener
     * start a cooldown.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageByEntityEvent event) {
        if (cooldownMillis <= 0) {
            return;
        }

        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        Player attacker = findAttackingPlayer(event.getDamager());
        // Damage from non-players, and self-hits such as shooting your own arrow, do not count as
        // combat.
        if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }

        long now = System.currentTimeMillis();
        // Both sides get the same timestamp, so their cooldowns end together.
        lastPvpAt.put(attacker.getUniqueId(), now);
        lastPvpAt.put(victim.getUniqueId(), now);
    }

    public long getRemainingSeconds(Player player) {
        Long lastAttack = lastPvpAt.get(player.getUniqueId());
        if (lastAttack == null) {
            return 0;
        }

        if (cooldownMillis <= 0) {
            lastPvpAt.remove(player.getUniqueId());
            return 0;
        }

        long now = System.currentTimeMillis();
        // Clamps at zero if the clock moved backwards, so remaining never exceeds the full
        // cooldown.
        long elapsed = now <= lastAttack ? 0 : now - lastAttack;
        if (elapsed >= cooldownMillis) {
            lastPvpAt.remove(player.getUniqueId());
            return 0;
        }

        // Example: cooldown 20000 ms, elapsed 5500 ms, remaining 14500 ms, handed to TimeMath for
        // whole seconds.
        long remaining = cooldownMillis - elapsed;
        return TimeMath.ceilMillisToSeconds(remaining);
    }

    /**
     * Returns a player for a direct hit or for a projectile shot by a player; mobs, or projectiles
     * from non-player shooters such as blocks, give null.
     */
    private Player findAttackingPlayer(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }

        if (damager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Player shootingPlayer) {
                return shootingPlayer;
            }
        }

        return null;
    }
}
