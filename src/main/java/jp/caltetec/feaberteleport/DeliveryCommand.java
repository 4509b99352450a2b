/*
 * Routes the /delivery and /checkitem commands to DeliveryManager and offers tab completion for
 * them. onCommand handles the admin form first, then requires a Player sender with the delivery
 * permission, and splits the remaining input into the checkitem forms, the denylist forms or a
 * single recipient name. Each outcome either calls one DeliveryManager method or sends one
 * MessageManager key. onTabComplete builds candidates from the same argument shapes and the
 * sender's permissions, then filters them by what has been typed. onCommand always returns true,
 * so the server never prints its own usage text.
 */
package jp.caltetec.feaberteleport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles /delivery and /checkitem, plus tab completion for them. The admin forms may also be run
 * from the console; every other form is for players only.
 */
public final class DeliveryCommand implements CommandExecutor, TabCompleter {

    /**
     * Checked for every player form, including /checkitem; the admin form checks only
     * ADMIN_PERMISSION, so it does not also need this one.
     */
    private static final String PERMISSION = "feaberteleport.delivery";
    private static final String ADMIN_PERMISSION = "feaberteleport.delivery.admin";
    /**
     * Used only for suggestions: the switch in admin is what accepts these words, so the two lists
     * must be changed together.
     */
    private static final List<String> RESOLUTIONS = List.of("complete", "refund", "return", "refund-and-return");

    private final DeliveryManager deliveryManager;
    private final MessageManager messages;

    public DeliveryCommand(DeliveryManager deliveryManager, MessageManager messages) {
        this.deliveryManager = deliveryManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            String @NotNull [] args
    ) {
        // The registered command name is compared, not the typed label, so aliases are routed the
        // same way.
        boolean checkItem = command.getName().toLowerCase(Locale.ROOT).equals("checkitem");
        // Admin is handled before the Player check so the console can use it; /checkitem admin
        // never reaches here and is treated as a malformed id instead.
        if (!checkItem && args.length > 0 && args[0].equalsIgnoreCase("admin")) {
            admin(sender, args);
            return true;
        }
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return true;
        }
        if (!player.hasPermission(PERMISSION)) {
            messages.send(player, "general.no-permission");
            return true;
        }
        if (checkItem) {
            checkItem(player, args);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("denylist")) {
            denylist(player, args);
        } else if (args.length == 1) {
            Player recipient = Bukkit.getPlayerExact(args[0]);
            // Only presence is checked here; everything else about the send is left to
            // DeliveryManager.send.
            if (recipient == null || !recipient.isOnline()) {
                messages.send(player, "delivery.player-offline", "name", args[0]);
            } else {
                deliveryManager.send(player, recipient);
            }
        } else {
            // Reached with no arguments, or with two or more that are not a denylist form.
            messages.send(player, "usage.delivery");
        }
        return true;
    }

    /**
     * With no argument this lists the player's deliveries; exactly one well-formed UUID opens that
     * delivery; anything else, including a second word, gets the usage message.
     */
    private void checkItem(Player player, String[] args) {
        if (args.length == 0) {
            deliveryManager.listDeliveries(player);
            return;
        }
        UUID deliveryId = args.length == 1 ? parseId(args[0]) : null;
        if (deliveryId == null) {
            messages.send(player, "usage.checkitem");
            return;
        }
        deliveryManager.open(player, deliveryId);
    }

    /**
     * One word shows the list; a second word is passed unchanged to removeFromDenylist, which
     * decides how to match it; more words get the usage message.
     */
    private void denylist(Player player, String[] args) {
        if (args.length == 1) {
            deliveryManager.showDenylist(player);
        } else if (args.length == 2) {
            deliveryManager.removeFromDenylist(player, args[1]);
        } else {
            messages.send(player, "usage.delivery");
        }
    }

    /**
     * Reached only for /delivery admin, from any kind of sender, and checks the admin permission
     * before reading any further argument.
     */
    private void admin(CommandSender sender, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            messages.send(sender, "general.no-permission");
            return;
        }
        if (args.length == 2 && args[1].equalsIgnoreCase("list")) {
            deliveryManager.showAdminReviewList(sender);
            return;
        }
        // Needs exactly four words: admin resolve <id> <resolution>. A bad id or an unknown
        // resolution falls through to the usage message without saying which one was wrong.
        if (args.length == 4 && args[1].equalsIgnoreCase("resolve")) {
            UUID recordId = parseId(args[2]);
            // The word is lower-cased first, so REFUND and Refund also match; the word return maps
            // to RETURN_ITEM.
            DeliveryManager.AdminResolution resolution = switch (args[3].toLowerCase(Locale.ROOT)) {
                case "complete" -> DeliveryManager.AdminResolution.COMPLETE;
                case "refund" -> DeliveryManager.AdminResolution.REFUND;
                case "return" -> DeliveryManager.AdminResolution.RETURN_ITEM;
                case "refund-and-return" -> DeliveryManager.AdminResolution.REFUND_AND_RETURN;
                default -> null;
            };
            if (recordId != null && resolution != null) {
                deliveryManager.resolveAdminReview(sender, recordId, resolution);
                return;
            }
        }
        messages.send(sender, "usage.delivery");
    }

    /**
     * Returns null instead of throwing for text that is not a UUID, so callers treat it like a
     * missing argument.
     */
    private UUID parseId(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    @Override
    public @Nullable List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            String @NotNull [] args
    ) {
        // /checkitem ids are never suggested, and an empty argument array has nothing to complete.
        if (command.getName().toLowerCase(Locale.ROOT).equals("checkitem") || args.length == 0) {
            return Collections.emptyList();
        }
        boolean admin = sender.hasPermission(ADMIN_PERMISSION);
        // True only for a Player sender, which is what makes the later (Player) casts hold.
        boolean player = sender instanceof Player && sender.hasPermission(PERMISSION);
        List<String> candidates = new ArrayList<>();
        String first = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            if (player) {
                // The sender is left out of the list of possible recipients.
                Bukkit.getOnlinePlayers().stream()
                        .filter(other -> !other.getUniqueId().equals(((Player) sender).getUniqueId()))
                        .map(Player::getName)
                        .forEach(candidates::add);
                candidates.add("denylist");
            }
            // A sender with both permissions gets both groups mixed together before sorting.
            if (admin) {
                candidates.add("admin");
            }
        } else if (args.length == 2 && first.equals("denylist") && player) {
            candidates.addAll(deliveryManager.denylistSuggestions((Player) sender));
        } else if (args.length == 2 && first.equals("admin") && admin) {
            candidates.addAll(List.of("list", "resolve"));
        } else if (args.length == 3 && first.equals("admin") && admin && args[1].equalsIgnoreCase("resolve")) {
            // Ids of the records waiting for admin review; empty when none are waiting.
            candidates.addAll(deliveryManager.adminReviewIds());
        } else if (args.length == 4 && first.equals("admin") && admin && args[1].equalsIgnoreCase("resolve")) {
            candidates.addAll(RESOLUTIONS);
        }
        // Matching is a case-insensitive prefix test on the last argument.
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        // For example, with args [admin, resolve, x, re] the candidates are the four RESOLUTIONS,
        // and the prefix re keeps refund, refund-and-return and return in that sorted order.
        return candidates.stream()
                .filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }
}
