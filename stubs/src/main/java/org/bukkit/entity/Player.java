// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.projectiles.ProjectileSource;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer, ProjectileSource {
    @Override
    UUID getUniqueId();

    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Fires PlayerTeleportEvent; false when a listener cancelled it. */
    boolean teleport(Location destination, PlayerTeleportEvent.TeleportCause cause);
}
