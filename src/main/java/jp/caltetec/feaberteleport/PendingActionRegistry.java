/*
 * Keeps at most one pending action per player, keyed by UUID. Each action is tagged with an
 * increasing token and a kind, and the kind decides which permission is needed to confirm it.
 * Registering runs the displaced action's replacement handler, except that a request refuses to
 * displace an action of another kind. Confirming runs the confirmer but leaves the entry in place,
 * so the owner must call unregister with its token.
 */
package jp.caltetec.feaberteleport;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class PendingActionRegistry {

    private final Map<UUID, PendingAction> actions = new HashMap<>();
    private long nextToken;

    public long register(UUID playerId, Runnable confirmer, Runnable replacementHandler) {
        return register(playerId, ActionKind.CONFIRMATION, confirmer, replacementHandler, true);
    }

    public long registerRequest(UUID playerId, Runnable confirmer, Runnable replacementHandler) {
        return register(playerId, ActionKind.REQUEST, confirmer, replacementHandler, false);
    }

    private long register(
        UUID playerId,
        ActionKind kind,
        Runnable confirmer,
        Runnable replacementHandler,
        boolean replaceOtherKinds
    ) {
        // Removed first so the old action is out of the map when its handler runs; it is put back
        // only if the replacement is refused.
        PendingAction previous = actions.remove(playerId);
        if (previous != null) {
            // Only requests pass false here, so a request never displaces a confirmation, while a
            // confirmation displaces anything; -1 tells the caller nothing was stored.
            if (!replaceOtherKinds && previous.kind() != kind) {
                actions.put(playerId, previous);
                return -1;
            }
            previous.replacementHandler().run();
        }
        // Starts at 1 and is not reset by clear, so a valid token is never -1 and never repeats.
        long token = ++nextToken;
        actions.put(playerId, new PendingAction(token, kind, confirmer, replacementHandler));
        return token;
    }

    public boolean confirm(Player player) {
        return confirmWithResult(player) == ConfirmResult.CONFIRMED;
    }

    public ConfirmResult confirmWithResult(Player player) {
        PendingAction action = actions.get(player.getUniqueId());
        if (action == null) {
            return ConfirmResult.NO_ACTION;
        }
        if (!player.hasPermission(action.kind().permission())) {
            return ConfirmResult.NO_PERMISSION;
        }
        action.confirmer().run();
        return ConfirmResult.CONFIRMED;
    }

    public void unregister(UUID playerId, long token) {
        PendingAction action = actions.get(playerId);
        // The token check stops an owner whose action was already replaced from removing the newer
        // action.
        if (action != null && action.token() == token) {
            actions.remove(playerId);
        }
    }

    public void clear() {
        actions.clear();
    }

    private enum ActionKind {
        CONFIRMATION("feaberteleport.confirm"),
        REQUEST("feaberteleport.tpa.respond");

        private final String permission;

        ActionKind(String permission) {
            this.permission = permission;
        }

        private String permission() {
            return permission;
        }
    }

    private record PendingAction(
        long token,
        ActionKind kind,
        Runnable confirmer,
        Runnable replacementHandler
    ) {
    }

    public enum ConfirmResult {
        CONFIRMED,
        NO_ACTION,
        NO_PERMISSION
    }
}
