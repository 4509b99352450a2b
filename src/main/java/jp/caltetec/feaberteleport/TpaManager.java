/*
 * Handles player-to-player teleport requests, where a requester asks to travel to a target or asks
 * the target to come to them. A target holds at most one pending request, stored by target UUID,
 * which is also registered with the shared pending-action registry so the target's accept and deny
 * callbacks can reach it. Acceptance hands the resolved traveler and destination to the teleport
 * manager. Expiry comes from a scheduled task, rechecked against the wall clock. Quitting,
 * replacement, acceptance or denial removes the request and cancels its timer and registry entry,
 * so no stale callback acts on it later.
 */
package jp.caltetec.feaberteleport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

public final class TpaManager implements Listener {
  public enum RequestType {
    TO_TARGET,
    TARGET_TO_REQUESTER
  }

  private final FeaberTeleportPlugin plugin;
  private final TeleportManager teleportManager;
  private final MessageManager messages;
  private final IgnoreManager ignoreManager;
  private final PendingActionRegistry pendingActions;
  /**
   * Only one request per target is kept, so a newer request for the same target overwrites the
   * older one in this map.
   */
  private final Map<UUID, PendingRequest> requestsByTarget = new HashMap<>();
  /**
   * Time of each requester's last request that was actually sent, used for the cooldown. Refused
   * or busy attempts do not update it, so they do not restart the cooldown.
   */
  private final Map<UUID, Long> lastRequestAtByRequester = new HashMap<>();
  private final long timeoutSeconds;
  private final long timeoutMillis;
  private final long requestCooldownMillis;
  private final int maxPendingPerRequester;

  public TpaManager(
      FeaberTeleportPlugin plugin,
      TeleportManager teleportManager,
      MessageManager messages,
      IgnoreManager ignoreManager,
      PendingActionRegistry pendingActions) {
    this.plugin = plugin;
    this.teleportManager = teleportManager;
    this.messages = messages;
    this.ignoreManager = ignoreManager;
    this.pendingActions = pendingActions;
    this.timeoutMillis =
        TimeMath.positiveSecondsToMillis(plugin.getConfig().getLong("tpa-request-timeout-seconds", 60L));
    // Integer division truncates, so this value is only used for the seconds shown in messages,
    // while all timing uses the millisecond value.
    this.timeoutSeconds = this.timeoutMillis / 1_000L;
    this.requestCooldownMillis =
        TimeMath.nonNegativeSecondsToMillis(
            plugin.getConfig().getLong("tpa-request-cooldown-seconds", 5L));
    // Negative config values are clamped to 0, which turns the per-requester limit off in
    // request().
    this.maxPendingPerRequester = Math.max(0, plugin.getConfig().getInt("tpa-max-pending-per-requester", 3));
  }

  public void request(Player requester, Player target, RequestType type) {
    if (requester.getUniqueId().equals(target.getUniqueId())) {
      messages.send(requester, "tpa.self-request");
      return;
    }
    if (ignoreManager.isIgnored(target.getUniqueId(), requester.getUniqueId())) {
      messages.send(requester, "tpa.ignored-by-target", "name", target.getName());
      return;
    }
    long now = System.currentTimeMillis();
    Long lastRequestAt = lastRequestAtByRequester.get(requester.getUniqueId());
    // A cooldown of 0 skips the check entirely, and the max guards against a clock that moved
    // backwards since the last request.
    if (lastRequestAt != null && requestCooldownMillis > 0L) {
      long elapsed = Math.max(0L, now - lastRequestAt);
      if (elapsed < requestCooldownMillis) {
        long remainingMillis = requestCooldownMillis - elapsed;
        // With a 5000 ms cooldown and 3200 ms elapsed, 1800 ms remain and round up to 2 seconds.
        // The max keeps the shown value at least 1.
        long remainingSeconds = Math.max(1L, TimeMath.ceilMillisToSeconds(remainingMillis));
        messages.send(requester, "tpa.cooldown", "seconds", Long.toString(remainingSeconds));
        return;
      }
    }
    PendingRequest existingForTarget = requestsByTarget.get(target.getUniqueId());
    // Re-sending to a target that already holds this requester's request only overwrites it, so it
    // is not counted against the limit. With a max of 3 and live requests to A, B and C, a new
    // request to A passes but one to D is refused.
    boolean replacesOwnRequest =
        existingForTarget != null && existingForTarget.requesterId().equals(requester.getUniqueId());
    if (maxPendingPerRequester > 0
        && !replacesOwnRequest
        && countPendingRequests(requester.getUniqueId()) >= maxPendingPerRequester) {
      messages.send(requester, "tpa.too-many-pending", "max", Integer.toString(maxPendingPerRequester));
      return;
    }

    PendingRequest request =
        new PendingRequest(requester.getUniqueId(), target.getUniqueId(), type, now);
    // The registry is given two callbacks. One accepts for the target if they are still online
    // when it runs. The other drops this exact request through replaceRequest, which does nothing
    // if the request is no longer mapped.
    long actionToken =
        pendingActions.registerRequest(
            target.getUniqueId(),
            () -> {
              Player online = Bukkit.getPlayer(target.getUniqueId());
              if (online != null) {
                accept(online);
              }
            },
            () -> {
              replaceRequest(request);
            });
    // A negative token means the target is busy with another pending action.
    if (actionToken < 0) {
      messages.send(requester, "tpa.target-busy", "name", target.getName());
      return;
    }
    // The token only exists after registration, and the callbacks above already capture the
    // request, so it is set afterwards.
    request.setActionToken(actionToken);
    requestsByTarget.put(target.getUniqueId(), request);
    lastRequestAtByRequester.put(requester.getUniqueId(), now);
    messages.send(
        requester,
        type == RequestType.TO_TARGET ? "tpa.sent-to-target" : "tpa.sent-here",
        "name",
        target.getName(),
        "seconds",
        Long.toString(timeoutSeconds));
    messages.send(
        target,
        type == RequestType.TO_TARGET ? "tpa.received-to-target" : "tpa.received-here",
        "name",
        requester.getName(),
        "seconds",
        Long.toString(timeoutSeconds));
    Component actions =
        messages
            .component("tpa.action-accept")
            .clickEvent(ClickEvent.runCommand("/ok"))
            .append(Component.space())
            .append(messages.component("tpa.action-deny").clickEvent(ClickEvent.runCommand("/deny")));
    target.sendMessage(messages.withPrefix(actions));
    target.playSound(target.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1F, 1.2F);
    // The timer is rounded up to whole ticks so it does not fire before the timeout. expire()
    // still rechecks the wall clock.
    request.setExpirationTask(Bukkit.getScheduler()
        .runTaskLater(plugin, () -> expire(request), TimeMath.ceilMillisToTicks(timeoutMillis)));
  }

  public void accept(Player target) {
    // The request is removed before the checks below, so a request whose requester went offline or
    // is now ignored is used up instead of staying pending.
    PendingRequest request = takeCurrentRequest(target);
    if (request == null) {
      return;
    }
    Player requester = Bukkit.getPlayer(request.requesterId());
    if (requester == null || !requester.isOnline()) {
      messages.send(target, "tpa.requester-offline");
      return;
    }
    // The ignore state is checked again because the target may have started ignoring the requester
    // after the request was sent.
    if (ignoreManager.isIgnored(target.getUniqueId(), requester.getUniqueId())) {
      messages.send(target, "tpa.ignored-request-removed", "name", requester.getName());
      messages.send(requester, "tpa.ignored-by-target", "name", target.getName());
      return;
    }

    Player traveler;
    Player destinationPlayer;
    // TO_TARGET moves the requester to the target. TARGET_TO_REQUESTER moves the target to the
    // requester.
    if (request.type() == RequestType.TO_TARGET) {
      traveler = requester;
      destinationPlayer = target;
    } else {
      traveler = target;
      destinationPlayer = requester;
    }
    // IDs and names are captured now because the callbacks below may run later, after these Player
    // objects have gone offline.
    UUID travelerId = traveler.getUniqueId();
    String travelerName = traveler.getName();
    UUID destinationPlayerId = destinationPlayer.getUniqueId();
    String destinationPlayerName = destinationPlayer.getName();
    messages.send(target, "tpa.accepted-target", "name", requester.getName());
    messages.send(requester, "tpa.accepted-requester", "name", target.getName());
    String confirmationKey;
    String confirmationCommand;
    if (request.type() == RequestType.TO_TARGET) {
      // Lowercasing with Locale.ROOT keeps the key's casing the same on any server locale.
      confirmationKey = "tpa:" + destinationPlayerName.toLowerCase(Locale.ROOT);
      confirmationCommand = "/tpa " + destinationPlayerName;
    } else {
      confirmationKey = "tphere:" + travelerName.toLowerCase(Locale.ROOT);
      confirmationCommand = "/tphere " + travelerName;
    }
    teleportManager.start(
        traveler,
        requester,
        () -> {
          // The destination is looked up again by UUID when the callback runs, giving null if that
          // player has left. It returns a clone of their location at that moment.
          Player currentDestinationPlayer = Bukkit.getPlayer(destinationPlayerId);
          return currentDestinationPlayer == null || !currentDestinationPlayer.isOnline()
              ? null
              : currentDestinationPlayer.getLocation().clone();
        },
        messages.text(
            "destination.player-location", "name", destinationPlayerName),
        confirmationKey,
        confirmationCommand,
        failureReason -> notifyTeleportFailure(
            request.requesterId(), travelerId, travelerName, failureReason));
  }

  public void deny(Player target) {
    PendingRequest request = takeCurrentRequest(target);
    if (request == null) {
      return;
    }
    Player requester = Bukkit.getPlayer(request.requesterId());
    messages.send(target, "tpa.denied-target");
    // The target is told about the denial even when the requester is offline.
    if (requester != null) {
      messages.send(requester, "tpa.denied-requester", "name", target.getName());
    }
  }

  /**
   * Timers and registry entries are released before the maps are emptied, so no expiry task or
   * accept/deny callback is left acting on a dropped request. Cooldowns are reset too.
   */
  public void clear() {
    for (PendingRequest request : requestsByTarget.values()) {
      cancelExpiration(request);
      pendingActions.unregister(request.targetId(), request.actionToken());
    }
    requestsByTarget.clear();
    lastRequestAtByRequester.clear();
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent event) {
    UUID playerId = event.getPlayer().getUniqueId();
    // First handles a request the quitter had received. Then the loop below handles requests the
    // quitter had sent to others.
    PendingRequest received = requestsByTarget.remove(playerId);
    if (received != null) {
      cancelExpiration(received);
      pendingActions.unregister(received.targetId(), received.actionToken());
      notifyCancelledRequester(received, event.getPlayer().getName());
    }
    // Iterates over a copy because entries are removed during the loop. The two-argument remove
    // only succeeds if that exact request is still mapped.
    for (PendingRequest request : new ArrayList<>(requestsByTarget.values())) {
      if (request.requesterId().equals(playerId)
          && requestsByTarget.remove(request.targetId(), request)) {
        cancelExpiration(request);
        pendingActions.unregister(request.targetId(), request.actionToken());
        Player target = Bukkit.getPlayer(request.targetId());
        if (target != null) {
          messages.send(target, "tpa.requester-cancelled", "name", event.getPlayer().getName());
        }
      }
    }
    // Dropping the cooldown entry means a player who rejoins is not rate-limited by requests from
    // before they left.
    lastRequestAtByRequester.remove(playerId);
  }

  private PendingRequest takeCurrentRequest(Player target) {
    PendingRequest request = requestsByTarget.remove(target.getUniqueId());
    if (request == null) {
      messages.send(target, "tpa.no-pending");
      return null;
    }
    cancelExpiration(request);
    pendingActions.unregister(request.targetId(), request.actionToken());
    // The timer may not have fired yet even though the timeout has passed. In that case the
    // request is reported as expired to both sides and treated as absent.
    if (isExpired(request)) {
      messages.send(target, "tpa.expired");
      notifyExpiredRequester(request, target.getName());
      return null;
    }
    return request;
  }

  private void expire(PendingRequest request) {
    // Rechecks the wall clock, since tick timing can differ from it: a task that ran early for a
    // request still mapped is scheduled again for the time left. The conditional remove makes a
    // task for an already replaced or taken request do nothing.
    if (!isExpired(request) && requestsByTarget.get(request.targetId()) == request) {
      long remainingMillis = timeoutMillis - (System.currentTimeMillis() - request.createdAt());
      request.setExpirationTask(Bukkit.getScheduler()
          .runTaskLater(plugin, () -> expire(request), TimeMath.ceilMillisToTicks(remainingMillis)));
      return;
    }
    if (!isExpired(request) || !requestsByTarget.remove(request.targetId(), request)) {
      return;
    }
    request.setExpirationTask(null);
    pendingActions.unregister(request.targetId(), request.actionToken());
    Player target = Bukkit.getPlayer(request.targetId());
    if (target != null) {
      messages.send(target, "tpa.expired-notice");
    }
    // The target may be offline, so a generic name from the messages is used instead.
    notifyExpiredRequester(request, target == null ? messages.text("tpa.unknown-player-name") : target.getName());
  }

  private void notifyExpiredRequester(PendingRequest request, String targetName) {
    Player requester = Bukkit.getPlayer(request.requesterId());
    if (requester != null) {
      messages.send(requester, "tpa.expired-requester", "name", targetName);
    }
  }

  private void notifyTeleportFailure(
      UUID requesterId,
      UUID travelerId,
      String travelerName,
      TeleportManager.FailureReason failureReason) {
    // When the requester is also the traveler, they are not sent this extra notice. It only
    // reaches a requester who waited for the target to come.
    if (requesterId.equals(travelerId)) {
      return;
    }
    Player requester = Bukkit.getPlayer(requesterId);
    if (requester == null || !requester.isOnline()) {
      return;
    }
    messages.send(
        requester,
        "tpa.teleport-failed-requester",
        "name",
        travelerName,
        "reason",
        messages.text("tpa.failure-reason." + failureReason.messageKey()));
  }

  private void notifyCancelledRequester(PendingRequest request, String targetName) {
    Player requester = Bukkit.getPlayer(request.requesterId());
    if (requester != null) {
      messages.send(requester, "tpa.request-cancelled", "name", targetName);
    }
  }

  private boolean isExpired(PendingRequest request) {
    // Uses >=, so a request is expired at exactly the timeout. For example, with 60000 ms, created
    // at 1000 and checked at 61000, it is expired.
    return System.currentTimeMillis() - request.createdAt() >= timeoutMillis;
  }

  private int countPendingRequests(UUID requesterId) {
    int count = 0;
    for (PendingRequest request : requestsByTarget.values()) {
      // Entries that are past their timeout but not yet removed by their task do not count toward
      // the limit.
      if (request.requesterId().equals(requesterId) && !isExpired(request)) {
        count++;
      }
    }
    return count;
  }

  private void cancelExpiration(PendingRequest request) {
    BukkitTask expirationTask = request.expirationTask();
    if (expirationTask != null) {
      expirationTask.cancel();
      // The field is cleared so a second call cancels nothing.
      request.setExpirationTask(null);
    }
  }

  private void replaceRequest(PendingRequest request) {
    // Does nothing unless this exact request is still mapped, so a request that was already taken,
    // expired or overwritten is left alone.
    if (!requestsByTarget.remove(request.targetId(), request)) {
      return;
    }
    cancelExpiration(request);
    Player requester = Bukkit.getPlayer(request.requesterId());
    Player target = Bukkit.getPlayer(request.targetId());
    if (requester != null) {
      messages.send(
          requester,
          "tpa.previous-replaced",
          "name",
          target == null ? messages.text("tpa.unknown-player-name") : target.getName());
    }
  }

  /**
   * Holds the fixed data of a request plus the two handles that are set after construction: the
   * registry token and the current expiry task, which is swapped whenever the task is rescheduled.
   */
  private static final class PendingRequest {
    private final UUID requesterId;
    private final UUID targetId;
    private final RequestType type;
    private final long createdAt;
    private long actionToken;
    private BukkitTask expirationTask;

    private PendingRequest(UUID requesterId, UUID targetId, RequestType type, long createdAt) {
      this.requesterId = requesterId;
      this.targetId = targetId;
      this.type = type;
      this.createdAt = createdAt;
    }

    public UUID requesterId() {
      return requesterId;
    }

    public UUID targetId() {
      return targetId;
    }

    public RequestType type() {
      return type;
    }

    public long createdAt() {
      return createdAt;
    }

    public long actionToken() {
      return actionToken;
    }

    public void setActionToken(long actionToken) {
      this.actionToken = actionToken;
    }

    public BukkitTask expirationTask() {
      return expirationTask;
    }

    public void setExpirationTask(BukkitTask expirationTask) {
      this.expirationTask = expirationTask;
    }
  }
}
