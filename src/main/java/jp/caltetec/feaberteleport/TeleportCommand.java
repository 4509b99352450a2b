/*
 * Handles the home, spawn, teleport-request and reply commands for players, plus their tab
 * completion. onCommand rejects non-players, checks the permission from commandPermission and
 * dispatches on the lower-cased command name to a handler. Each handler checks its argument count
 * and hands the work to HomeManager, TeleportManager, TpaManager or PendingActionRegistry,
 * answering through MessageManager keys. Teleporting handlers first pass a confirmation key to
 * TeleportManager.confirmIfMatches and stop if it returns true. Tab completion uses the same
 * permission table.
 */
package jp.caltetec.feaberteleport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TeleportCommand implements CommandExecutor, TabCompleter {

    private final FeaberTeleportPlugin plugin;
    private final HomeManager homeManager;
    private final TeleportManager teleportManager;
    private final TpaManager tpaManager;
    private final DeliveryManager deliveryManager;
    private final MessageManager messages;
    private final PendingActionRegistry pendingActions;

    public TeleportCommand(
        FeaberTeleportPlugin plugin,
        HomeManager homeManager,
        TeleportManager teleportManager,
        TpaManager tpaManager,
        DeliveryManager deliveryManager,
        MessageManager messages,
        PendingActionRegistry pendingActions
    ) {
        this.plugin = plugin;
        this.homeManager = homeManager;
        this.teleportManager = teleportManager;
        this.tpaManager = tpaManager;
        this.deliveryManager = deliveryManager;
        this.messages = messages;
        this.pendingActions = pendingActions;
    }

    @Override
    public boolean onCommand(
        @NotNull CommandSender sender,
        @NotNull Command command,
        @NotNull String label,
        String @NotNull [] args
    ) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return true;
        }
        // Locale.ROOT keeps the case mapping independent of the server locale, so names like
        // "tphere" always match the switch labels.
        String commandName = command.getName().toLowerCase(Locale.ROOT);
        String requiredPermission = commandPermission(commandName);
        if (requiredPermission != null && !player.hasPermission(requiredPermission)) {
            messages.send(player, "general.no-permission");
            return true;
        }

        // Known commands always return true, even on bad input, because they send their own usage
        // message. An unknown name returns false, which Bukkit answers with the command's usage
        // text.
        return switch (commandName) {
            case "sethome" -> setHome(player, args);
            case "home" -> home(player, args);
            case "homelist" -> homeList(player, args);
            case "delhome" -> deleteHome(player, args);
            case "spawn" -> spawn(player, args);
            case "tpa" -> tpa(player, args, TpaManager.RequestType.TO_TARGET);
            case "tphere" -> tpa(player, args, TpaManager.RequestType.TARGET_TO_REQUESTER);
            case "ok" -> respond(player, args, true);
            case "deny" -> respond(player, args, false);
            default -> false;
        };
    }

    // "ok" has no fixed permission; the pending action checks its own permission on confirm.
    private String commandPermission(String commandName) {
        return switch (commandName) {
            case "sethome" -> "feaberteleport.home.set";
            case "home" -> "feaberteleport.home.use";
            case "homelist" -> "feaberteleport.home.list";
            case "delhome" -> "feaberteleport.home.delete";
            case "spawn" -> "feaberteleport.spawn";
            case "tpa", "tphere" -> "feaberteleport.tpa";
            case "deny" -> "feaberteleport.tpa.respond";
            default -> null;
        };
    }

    private boolean setHome(Player player, String[] args) {
        if (args.length != 1) {
            messages.send(player, "usage.sethome");
            return true;
        }
        String name = args[0];
        if (!homeManager.isValidName(name)) {
            messages.send(player, "home.invalid-name");
            return true;
        }
        // A missing max-homes setting is passed as 0. HomeManager decides what that limit means.
        homeManager.requestSetHome(player, name, plugin.getConfig().getInt("max-homes", 0));
        return true;
    }

    private boolean home(Player player, String[] args) {
        if (args.length != 1) {
            messages.send(player, "usage.home");
            return true;
        }
        // Only the key is lower-cased, so "/home Base" and "/home base" share a confirmation key,
        // while the lookup below still uses the name as typed.
        String confirmationKey = "home:" + args[0].toLowerCase(Locale.ROOT);
        // A true result ends the command here, before any home lookup or new teleport.
        if (teleportManager.confirmIfMatches(player, confirmationKey)) {
            return true;
        }
        Location destination = homeManager.getHome(player.getUniqueId(), args[0]);
        if (destination == null) {
            messages.send(player, "home.not-found", "name", args[0]);
            return true;
        }
        // Passing destination::clone gives the teleport a fresh copy of the home Location each
        // time it is asked, rather than the stored object itself.
        teleportManager.start(
            player,
            destination::clone,
            messages.text("destination.home", "name", args[0]),
            confirmationKey,
            "/home " + args[0]
        );
        return true;
    }

    private boolean homeList(Player player, String[] args) {
        if (args.length != 0) {
            messages.send(player, "usage.homelist");
            return true;
        }
        List<String> names = homeManager.getHomeNames(player.getUniqueId());
        if (names.isEmpty()) {
            messages.send(player, "home.list-empty");
        } else {
            messages.send(
                player,
                "home.list",
                "count",
                Integer.toString(names.size()),
                "homes",
                String.join(", ", names)
            );
        }
        return true;
    }

    private boolean deleteHome(Player player, String[] args) {
        if (args.length != 1) {
            messages.send(player, "usage.delhome");
            return true;
        }
        // NOT_FOUND and SAVE_FAILED get their own messages; any other result is reported as
        // deleted.
        HomeManager.DeleteResult result = homeManager.deleteHome(player.getUniqueId(), args[0]);
        if (result == HomeManager.DeleteResult.NOT_FOUND) {
            messages.send(player, "home.not-found", "name", args[0]);
        } else if (result == HomeManager.DeleteResult.SAVE_FAILED) {
            messages.send(player, "home.delete-save-failed", "name", args[0]);
        } else {
            messages.send(player, "home.deleted", "name", args[0]);
        }
        return true;
    }

    private boolean spawn(Player player, String[] args) {
        if (args.length != 0) {
            messages.send(player, "usage.spawn");
            return true;
        }
        if (teleportManager.confirmIfMatches(player, "spawn")) {
            return true;
        }
        // Checked up front so the player gets a message. The supplier below reads the world list
        // again when it is called, and takes the first world's spawn.
        if (Bukkit.getWorlds().isEmpty()) {
            messages.send(player, "spawn.world-unavailable");
            return true;
        }
        teleportManager.start(
            player,
            () -> Bukkit.getWorlds().getFirst().getSpawnLocation(),
            messages.text("destination.spawn"),
            "spawn",
            "/spawn"
        );
        return true;
    }

    private boolean tpa(Player player, String[] args, TpaManager.RequestType type) {
        if (args.length != 1) {
            messages.send(player, type == TpaManager.RequestType.TO_TARGET ? "usage.tpa" : "usage.tphere");
            return true;
        }
        // For example, "/tpa Steve" gives "tpa:steve" and "/tphere Steve" gives "tphere:steve".
        // The prefixes keep the two kinds of pending confirmation apart.
        String confirmationKey = (type == TpaManager.RequestType.TO_TARGET ? "tpa:" : "tphere:")
            + args[0].toLowerCase(Locale.ROOT);
        if (teleportManager.confirmIfMatches(player, confirmationKey)) {
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        // Both a null lookup and an offline result are reported as the player being offline. No
        // request is made in either case.
        if (target == null || !target.isOnline()) {
            messages.send(player, "tpa.player-offline", "name", args[0]);
            return true;
        }
        tpaManager.request(player, target, type);
        return true;
    }

    private boolean respond(Player player, String[] args, boolean accept) {
        if (args.length != 0) {
            messages.send(player, accept ? "usage.ok" : "usage.deny");
            return true;
        }
        if (accept) {
            // On CONFIRMED nothing is sent from here; only the two failure results produce a
            // message.
            PendingActionRegistry.ConfirmResult result = pendingActions.confirmWithResult(player);
            if (result == PendingActionRegistry.ConfirmResult.NO_PERMISSION) {
                messages.send(player, "general.no-permission");
            } else if (result == PendingActionRegistry.ConfirmResult.NO_ACTION) {
                messages.send(player, "general.no-pending-action");
            }
        } else {
            // Denial does not go through the registry; TpaManager handles it directly.
            tpaManager.deny(player);
        }
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(
        @NotNull CommandSender sender,
        @NotNull Command command,
        @NotNull String alias,
        String @NotNull [] args
    ) {
        // Suggestions are given only for the first argument; any other position gets an empty
        // list.
        if (!(sender instanceof Player player) || args.length != 1) {
            return Collections.emptyList();
        }
        // Uses the same permission table as onCommand, so players never see suggestions for
        // commands they can't run.
        String requiredPermission = commandPermission(command.getName().toLowerCase(Locale.ROOT));
        if (requiredPermission != null && !player.hasPermission(requiredPermission)) {
            return Collections.emptyList();
        }

        List<String> candidates = switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "home", "delhome" -> homeManager.getHomeNames(player.getUniqueId());
            // Online player names, leaving out the sender.
            case "tpa", "tphere" -> Bukkit.getOnlinePlayers().stream()
                .filter(other -> !other.getUniqueId().equals(player.getUniqueId()))
                .map(Player::getName)
                .collect(Collectors.toCollection(ArrayList::new));
            // Returns an empty list instead of null, which stops Bukkit from filling in its
            // default online-player names for commands such as ok or sethome.
            default -> Collections.emptyList();
        };
        // The match ignores case. For example, "Ba" becomes "ba" and matches both "base" and
        // "Barn", which are then sorted case-insensitively.
        String prefix = args[0].toLowerCase(Locale.ROOT);
        return candidates.stream()
            .filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(prefix))
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .toList();
    }
}
