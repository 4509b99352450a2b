/*
 * Runs a player teleport as a chain of checks inside one Bukkit listener: a destination supplier
 * is resolved and its landing spot inspected for hazards, the traveler confirms any hazards, the
 * payer confirms the fee, a per-second countdown runs, and the money is taken just before the
 * teleport. Each confirmation step resolves the destination again and recomputes the cost, so a
 * change in hazards or price sends the flow back to the matching confirmation instead of going on.
 * Three maps keyed by player UUID hold the shared state: open confirmations, running countdowns,
 * and the one teleport call in progress, whose PlayerTeleportEvent is checked once more. Paths
 * that stop the flow report a FailureReason through the caller's callback, while success reports
 * nothing; quits, timeouts and plugin shutdown clear entries from the same maps.
 */
package jp.caltetec.feaberteleport;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;

/**
 * テレポート全体の状態と実行フローを集中管理します。
 *
 * <p>安全確認、危険物確認、料金確認、カウントダウン、最終テレポートを順に処理し、
 * 実際の到着位置を最終テレポート時に再検証します。</p>
 */
public final class TeleportManager implements Listener {
    private final FeaberTeleportPlugin plugin;
    private final CombatManager combatManager;
    private final MessageManager messages;
    private final EconomyManager economyManager;
    private final PendingActionRegistry pendingActions;
    /**
     * Countdowns in progress, keyed by the traveler; an entry exists from beginCountdown until the
     * countdown finishes, is cancelled, or the traveler or payer quits, and while it exists start
     * refuses a new teleport for that traveler.
     */
    private final Map<UUID, ActiveTeleport> activeTeleports = new HashMap<>();
    /**
     * Open confirmations keyed by the player who must answer them: the traveler for a danger
     * confirmation, the payer for a fee confirmation. A player therefore holds at most one at a
     * time, and a new one overwrites the old entry.
     */
    private final Map<UUID, PendingConfirmation> pendingConfirmations = new HashMap<>();
    /**
     * Holds an entry only while complete() is inside its traveler.teleport call, so onTeleport can
     * tell this plugin's teleports from others and record why it rejected one.
     */
    private final Map<UUID, TeleportAttempt> teleportAttempts = new HashMap<>();
    /**
     * Seconds of countdown; 0 skips the countdown and teleports as soon as the fee is accepted.
     */
    private final int countdownSeconds;
    /**
     * Used both as the wall-clock deadline checked in confirm and as the delay of the scheduled
     * expiry task.
     */
    private final int confirmationTimeoutSeconds;
    private final double hostileRadius;
    /**
     * Stored squared so hasMoved can compare squared distances without a square root.
     */
    private final double movementToleranceSquared;

    public TeleportManager(
            FeaberTeleportPlugin plugin,
            CombatManager combatManager,
            MessageManager messages,
            EconomyManager economyManager,
            PendingActionRegistry pendingActions
    ) {
        this.plugin = plugin;
        this.combatManager = combatManager;
        this.messages = messages;
        this.economyManager = economyManager;
        this.pendingActions = pendingActions;
        // Negative settings are clamped: the countdown to 0 and the confirmation timeout to at
        // least 1 second.
        this.countdownSeconds = Math.max(0, plugin.getConfig().getInt("countdown-seconds", 5));
        this.confirmationTimeoutSeconds = Math.max(1, plugin.getConfig().getInt("teleport-confirm-timeout-seconds", 15));

        // Non-finite or negative radii fall back to 8.0; a radius of 0 is kept and turns the
        // hostile-mob check off in isHostileMobNearby.
        double configuredHostileRadius = plugin.getConfig().getDouble("hostile-mob-radius", 8.0D);
        if (!Double.isFinite(configuredHostileRadius) || configuredHostileRadius < 0.0D) {
            plugin.getLogger()
                    .warning("hostile-mob-radius が不正なため、8.0にしました。");
            configuredHostileRadius = 8.0D;
        }
        this.hostileRadius = configuredHostileRadius;

        double movementTolerance = plugin.getConfig()
                .getDouble("movement-tolerance", 0.1D);
        // The square is checked too: a finite tolerance such as 1e200 squares to infinity, and no
        // squared distance could then exceed it, so such a value is replaced by 0.1 as well.
        if (!Double.isFinite(movementTolerance)
                || movementTolerance < 0.0D
                || !Double.isFinite(movementTolerance * movementTolerance)) {
            plugin.getLogger()
                    .warning("movement-tolerance が不正なため、0.1にしました。");
            movementTolerance = 0.1D;
        }
        this.movementToleranceSquared = movementTolerance * movementTolerance;
    }

    /**
     * 旅行者自身が料金を支払うテレポートを開始します。
     */
    public boolean start(
            Player player,
            Supplier<Location> destinationSupplier,
            String destinationName,
            String confirmationKey,
            String confirmationCommand
    ) {
        // The same player travels and pays, and failures go to a callback that does nothing.
        return start(
                player,
                player,
                destinationSupplier,
                destinationName,
                confirmationKey,
                confirmationCommand,
                ignored -> {}
        );
    }

    /**
     * 失敗通知つきのテレポートを開始します。成功時は呼び出しません。
     */
    public boolean start(
            Player player,
            Supplier<Location> destinationSupplier,
            String destinationName,
            String confirmationKey,
            String confirmationCommand,
            Consumer<FailureReason> failureCallback
    ) {
        // Delegates with the player as both traveler and payer.
        return start(
                player,
                player,
                destinationSupplier,
                destinationName,
                confirmationKey,
                confirmationCommand,
                failureCallback
        );
    }

    /**
     * 旅行者と支払い者を分離してテレポートを開始します。戦闘状態と敵対 Mob は旅行者で判定し、料金は支払い者から徴収します。
     */
    public boolean start(
            Player traveler,
            Player payer,
            Supplier<Location> destinationSupplier,
            String destinationName,
            String confirmationKey,
            String confirmationCommand,
            Consumer<FailureReason> failureCallback
    ) {
        // Returns true once a danger or fee confirmation has been opened, not when the teleport
        // happens. Each false return has already messaged the traveler or payer and called
        // failureCallback.
        if (activeTeleports.containsKey(traveler.getUniqueId())) {
            messages.send(traveler, "teleport.already-waiting");
            notifyFailure(failureCallback, FailureReason.ALREADY_WAITING);
            return false;
        }

        BlockedReason blockedReason = getBlockedReason(traveler);
        if (blockedReason != null) {
            messages.send(traveler, blockedReason.blockedPath(), "seconds", Long.toString(blockedReason.seconds()));
            notifyFailure(failureCallback, blockedReason.failureReason());
            return false;
        }

        // The destination is resolved and inspected now so hazards can be shown before any price;
        // it is resolved again at every later step.
        var inspection = resolveDestination(traveler, destinationSupplier, failureCallback);
        if (inspection == null) {
            return false;
        }

        if (!inspection.hazards().isEmpty()) {
            // Hazards go to the traveler first. When someone else pays, the button runs a literal
            // /ok command, and the caller's command is kept as the fee command for the next stage.
            // An open confirmation the player already had is overwritten, not refused.
            createDangerConfirmation(
                    traveler,
                    payer,
                    destinationSupplier,
                    destinationName,
                    confirmationKey,
                    confirmationCommand,
                    traveler.getUniqueId().equals(payer.getUniqueId()) ? confirmationCommand : "/ok",
                    inspection.hazards(),
                    failureCallback
            );
            return true;
        }

        // Cost runs from the traveler's current position to the inspected arrival point, and the
        // payer must already be able to afford it before being asked.
        double cost = economyManager.calculateCost(traveler.getLocation(), inspection.destination());
        if (!checkBalance(payer, cost, failureCallback)) {
            return false;
        }

        // No hazards were found, so the approved set is empty; any hazard that appears later
        // forces a danger confirmation.
        createFeeConfirmation(
                traveler,
                payer,
                destinationSupplier,
                destinationName,
                confirmationKey,
                confirmationCommand,
                cost,
                Set.of(),
                failureCallback
        );
        return true;
    }

    /**
     * 確認キーが保留中の確認と一致する場合に確認を受理します。
     *
     * @return 有効な確認として処理したなら true
     */
    public boolean confirmIfMatches(Player player, String confirmationKey) {
        // Only a confirmation whose key equals the given one is accepted; any other key leaves the
        // pending confirmation untouched and returns false.
        PendingConfirmation confirmation = pendingConfirmations.get(player.getUniqueId());
        if (confirmation == null || !confirmation.confirmationKey().equals(confirmationKey)) {
            return false;
        }

        confirm(player, confirmation);
        return true;
    }

    /**
     * 現在の確認段階に従って安全確認と料金確認を受理します。
     */
    public boolean confirmPending(Player player) {
        // Accepts whatever confirmation the player has open, in either stage.
        PendingConfirmation confirmation = pendingConfirmations.get(player.getUniqueId());
        if (confirmation == null) {
            return false;
        }
        confirm(player, confirmation);
        return true;
    }

    /**
     * Handles an answer for either stage. Expiry is tested against the wall clock because the
     * scheduled expiry task may not have run yet, so a late answer becomes a timeout instead of
     * being accepted.
     */
    private void confirm(Player player, PendingConfirmation confirmation) {
        if (System.currentTimeMillis() >= confirmation.expiresAt()) {
            expireConfirmation(player.getUniqueId(), confirmation);
            return;
        }

        // The confirmation is taken out of the map, its timer cancelled and its registry entry
        // removed before any recheck, so it cannot be answered twice; each branch below then
        // fails, opens a fresh confirmation or starts the countdown.
        Player traveler = plugin.getServer().getPlayer(confirmation.travelerId());
        Player payer = plugin.getServer().getPlayer(confirmation.payerId());
        removeConfirmation(player.getUniqueId(), confirmation);
        if (traveler == null || !traveler.isOnline() || payer == null || !payer.isOnline()) {
            messages.send(player, "teleport.participant-offline");
            notifyFailure(confirmation.failureCallback(), FailureReason.PLAYER_OFFLINE);
            return;
        }

        // The destination is resolved again from the traveler's current position, since the world
        // or the supplier's answer may have changed while waiting.
        var inspection = resolveDestination(traveler, confirmation.destinationSupplier(), confirmation.failureCallback());
        if (inspection == null) {
            return;
        }

        // Danger stage: hazards outside the approved set open a fresh danger prompt listing the
        // current hazards; otherwise the flow moves to the fee stage and carries the approved
        // hazards so later checks accept them.
        if (confirmation.stage() == ConfirmationStage.DANGER) {
            if (!inspection.hazards().isEmpty()
                    && !confirmation.approvedHazards().containsAll(inspection.hazards())) {
                createDangerConfirmation(
                        traveler,
                        payer,
                        confirmation.destinationSupplier(),
                        confirmation.destinationName(),
                        confirmation.confirmationKey(),
                        confirmation.feeConfirmationCommand(),
                        traveler.getUniqueId().equals(payer.getUniqueId())
                                ? confirmation.feeConfirmationCommand()
                                : "/ok",
                        inspection.hazards(),
                        confirmation.failureCallback()
                );
                return;
            }

            double currentCost = economyManager.calculateCost(traveler.getLocation(), inspection.destination());
            if (!checkBalance(payer, currentCost, confirmation.failureCallback())) {
                return;
            }

            createFeeConfirmation(
                    traveler,
                    payer,
                    confirmation.destinationSupplier(),
                    confirmation.destinationName(),
                    confirmation.confirmationKey(),
                    confirmation.feeConfirmationCommand(),
                    currentCost,
                    confirmation.approvedHazards(),
                    confirmation.failureCallback()
            );
            return;
        }

        // Fee stage: hazards are checked again before any money. With {WATER} approved and {WATER,
        // BLOCKED} found now, the set is not contained and the flow returns to the danger stage
        // with both.
        if (!confirmation.approvedHazards().containsAll(inspection.hazards())) {
            createDangerConfirmation(
                    traveler,
                    payer,
                    confirmation.destinationSupplier(),
                    confirmation.destinationName(),
                    confirmation.confirmationKey(),
                    confirmation.feeConfirmationCommand(),
                    traveler.getUniqueId().equals(payer.getUniqueId())
                            ? confirmation.feeConfirmationCommand()
                            : "/ok",
                    inspection.hazards(),
                    confirmation.failureCallback()
            );
            return;
        }

        // Prices are compared exactly with Double.compare; any difference, up or down, tells the
        // payer the new price and asks again instead of charging an amount they did not accept.
        double currentCost = economyManager.calculateCost(traveler.getLocation(), inspection.destination());
        if (Double.compare(currentCost, confirmation.cost()) != 0) {
            messages.send(payer, "economy.confirmation-price-changed", "cost", economyManager.displayAmount(currentCost));
            createFeeConfirmation(
                    traveler,
                    payer,
                    confirmation.destinationSupplier(),
                    confirmation.destinationName(),
                    confirmation.confirmationKey(),
                    confirmation.feeConfirmationCommand(),
                    currentCost,
                    confirmation.approvedHazards(),
                    confirmation.failureCallback()
            );
            return;
        }

        // Only an unchanged price with all hazards approved reaches the countdown.
        beginCountdown(traveler, payer, confirmation);
    }

    /**
     * Opens the fee stage for the payer: records the confirmation, registers it with the
     * pending-action registry, sends a clickable prompt and schedules its expiry. Both command
     * fields get the same command, as no later stage needs a different one.
     */
    private void createFeeConfirmation(
            Player traveler,
            Player payer,
            Supplier<Location> destinationSupplier,
            String destinationName,
            String confirmationKey,
            String confirmationCommand,
            double cost,
            Set<DestinationHazard> approvedHazards,
            Consumer<FailureReason> failureCallback
    ) {
        // The deadline is wall-clock milliseconds; with a 15-second timeout it is now plus 15000.
        var confirmation = new PendingConfirmation(
                ConfirmationStage.FEE,
                traveler.getUniqueId(),
                payer.getUniqueId(),
                destinationSupplier,
                destinationName,
                confirmationKey,
                confirmationCommand,
                confirmationCommand,
                cost,
                approvedHazards,
                failureCallback,
                System.currentTimeMillis() + confirmationTimeoutSeconds * 1000L
        );
        // The registry receives two callbacks: one looks the payer up again and runs confirm,
        // doing nothing if the payer is gone, and the other calls replaceConfirmation. The
        // returned token is kept so the registration can be removed later.
        long token = pendingActions.register(
                payer.getUniqueId(),
                () -> {
                    Player online = plugin.getServer().getPlayer(payer.getUniqueId());
                    if (online != null) {
                        confirm(online, confirmation);
                    }
                },
                () -> replaceConfirmation(payer.getUniqueId(), confirmation)
        );
        confirmation.setActionToken(token);
        // put overwrites any earlier confirmation of the payer; that older one's expiry task later
        // finds no exact match and does nothing, because expireConfirmation removes only by the
        // exact pair.
        pendingConfirmations.put(payer.getUniqueId(), confirmation);

        // The price, destination and timeout fill the prompt's placeholders, and the appended
        // button runs confirmationCommand when clicked.
        Component prompt = messages.component(
                        "economy.confirmation-prompt",
                        "cost", economyManager.displayAmount(cost),
                        "destination", destinationName,
                        "seconds", Integer.toString(confirmationTimeoutSeconds)
                )
                .append(Component.space())
                .append(messages.component("economy.confirmation-button")
                        .clickEvent(ClickEvent.runCommand(confirmationCommand)));
        payer.sendMessage(messages.withPrefix(prompt));
        payer.playSound(payer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.9f, 1.1f);

        // Bukkit runs 20 ticks per second, so a 15-second timeout schedules the task 300 ticks
        // later.
        confirmation.setExpirationTask(plugin.getServer().getScheduler()
                .runTaskLater(
                        plugin,
                        () -> expireConfirmation(payer.getUniqueId(), confirmation),
                        confirmationTimeoutSeconds * 20L
                ));
    }

    /**
     * Opens the danger stage for the traveler. The hazards shown become the approved set, so
     * confirming accepts exactly these and not any hazard that appears later.
     */
    private void createDangerConfirmation(
            Player traveler,
            Player payer,
            Supplier<Location> destinationSupplier,
            String destinationName,
            String confirmationKey,
            String feeConfirmationCommand,
            String dangerConfirmationCommand,
            Set<DestinationHazard> hazards,
            Consumer<FailureReason> failureCallback
    ) {
        // The copy fixes what was approved, whatever later happens to the caller's set.
        Set<DestinationHazard> approvedHazards = Set.copyOf(hazards);
        var confirmation = new PendingConfirmation(
                ConfirmationStage.DANGER,
                traveler.getUniqueId(),
                payer.getUniqueId(),
                destinationSupplier,
                destinationName,
                confirmationKey,
                dangerConfirmationCommand,
                feeConfirmationCommand,
                0.0D,
                approvedHazards,
                failureCallback,
                System.currentTimeMillis() + confirmationTimeoutSeconds * 1000L
        );
        // Registered under the traveler, who answers this stage, with the same confirm and replace
        // callbacks as the fee stage.
        long token = pendingActions.register(
                traveler.getUniqueId(),
                () -> {
                    Player online = plugin.getServer().getPlayer(traveler.getUniqueId());
                    if (online != null) {
                        confirm(online, confirmation);
                    }
                },
                () -> replaceConfirmation(traveler.getUniqueId(), confirmation)
        );
        confirmation.setActionToken(token);
        pendingConfirmations.put(traveler.getUniqueId(), confirmation);

        // Warnings follow enum declaration order by walking DestinationHazard.values(), since the
        // copied set has no fixed iteration order.
        for (DestinationHazard hazard : DestinationHazard.values()) {
            if (approvedHazards.contains(hazard)) {
                messages.send(traveler, hazard.messagePath());
            }
        }
        Component prompt = messages.component(
                        "teleport.danger-confirmation-prompt",
                        "seconds", Integer.toString(confirmationTimeoutSeconds)
                )
                .append(Component.space())
                .append(messages.component("teleport.danger-confirmation-button")
                        .clickEvent(ClickEvent.runCommand(dangerConfirmationCommand)));
        traveler.sendMessage(messages.withPrefix(prompt));
        traveler.playSound(traveler.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.7f);

        // Same expiry scheduling as the fee stage, keyed by the traveler.
        confirmation.setExpirationTask(plugin.getServer().getScheduler()
                .runTaskLater(
                        plugin,
                        () -> expireConfirmation(traveler.getUniqueId(), confirmation),
                        confirmationTimeoutSeconds * 20L
                ));
    }

    /**
     * Final checks right after the fee is accepted: combat and hostile mobs are tested again on
     * the traveler, and the balance again on the payer, since time has passed since the prompts.
     */
    private void beginCountdown(Player traveler, Player payer, PendingConfirmation confirmation) {
        BlockedReason blockedReason = getBlockedReason(traveler);
        if (blockedReason != null) {
            messages.send(traveler, blockedReason.blockedPath(), "seconds", Long.toString(blockedReason.seconds()));
            notifyFailure(confirmation.failureCallback(), blockedReason.failureReason());
            return;
        }

        if (!checkBalance(payer, confirmation.cost(), confirmation.failureCallback())) {
            return;
        }

        // A copy of the position is the fixed reference for the movement and world checks during
        // the countdown.
        Location origin = traveler.getLocation().clone();
        // With a countdown of 0 the teleport runs at once and no activeTeleports entry is created,
        // so movement and combat are not watched.
        if (countdownSeconds == 0) {
            complete(traveler, payer, confirmation.destinationSupplier(), confirmation.destinationName(),
                    confirmation.confirmationKey(), confirmation.confirmationCommand(),
                    confirmation.cost(), confirmation.approvedHazards(), confirmation.failureCallback());
            return;
        }

        // The fee command is stored, so any re-prompt from complete offers the fee-stage command.
        var active = new ActiveTeleport(
                origin,
                confirmation.destinationSupplier(),
                confirmation.destinationName(),
                confirmation.confirmationKey(),
                confirmation.feeConfirmationCommand(),
                payer.getUniqueId(),
                confirmation.cost(),
                countdownSeconds,
                confirmation.approvedHazards(),
                confirmation.failureCallback()
        );
        // From here onMove and the timer watch the traveler, and start refuses another teleport
        // for them.
        activeTeleports.put(traveler.getUniqueId(), active);

        messages.send(
                traveler,
                "teleport.countdown-start",
                "destination", confirmation.destinationName(),
                "seconds", Integer.toString(countdownSeconds)
        );
        traveler.playSound(traveler.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.8f, 1.2f);

        // The timer first runs 20 ticks (one second) after scheduling and then every second. With
        // 5 seconds the start message says 5, the ticks show 4, 3, 2 and 1, and the fifth run
        // teleports, about five seconds after confirming.
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                // The identity check stops this timer when its entry was removed or replaced by a
                // newer countdown for the same traveler.
                ActiveTeleport current = activeTeleports.get(traveler.getUniqueId());
                if (current != active || !traveler.isOnline()) {
                    cancel();
                    return;
                }

                if (!isSameWorld(traveler.getLocation(), active.origin())) {
                    // TeleportManager.this is needed because a bare cancel() here is
                    // BukkitRunnable.cancel, which would stop the timer without the message, sound
                    // or callback.
                    TeleportManager.this.cancel(
                            traveler,
                            FailureReason.DIFFERENT_DIMENSION,
                            "teleport.cancelled-different-dimension"
                    );
                    return;
                }

                // Movement and world are checked every second from the actual position, in
                // addition to the move events seen by onMove.
                if (hasMoved(traveler.getLocation(), active.origin())) {
                    TeleportManager.this.cancel(traveler, FailureReason.MOVED, "teleport.cancelled-moved");
                    return;
                }

                // Combat or a hostile mob appearing mid-countdown cancels with the cancelled-path
                // message, not the blocked one used by start.
                BlockedReason currentBlockedReason = getBlockedReason(traveler);
                if (currentBlockedReason != null) {
                    TeleportManager.this.cancel(
                            traveler,
                            currentBlockedReason.failureReason(),
                            currentBlockedReason.cancelledPath(),
                            "seconds",
                            Long.toString(currentBlockedReason.seconds())
                    );
                    return;
                }

                // Decrementing before the test means the run that brings the count to 0 teleports
                // instead of showing a 0 tick.
                active.decrementRemaining();
                if (active.remainingSeconds() <= 0) {
                    // The entry is removed and the timer stopped before the teleport, so the
                    // countdown is over whatever complete decides.
                    activeTeleports.remove(traveler.getUniqueId());
                    cancel();
                    // The payer is looked up by id because the Player captured earlier may have
                    // left; complete charges the current online instance.
                    Player currentPayer = plugin.getServer().getPlayer(active.payerId());
                    if (currentPayer == null || !currentPayer.isOnline()) {
                        messages.send(traveler, "teleport.payer-offline");
                        notifyFailure(active.failureCallback(), FailureReason.PLAYER_OFFLINE);
                        return;
                    }
                    complete(
                            traveler,
                            currentPayer,
                            active.destinationSupplier(),
                            active.destinationName(),
                            active.confirmationKey(),
                            active.confirmationCommand(),
                            active.cost(),
                            active.approvedHazards(),
                            active.failureCallback()
                    );
                    return;
                }

                messages.send(
                        traveler,
                        "teleport.countdown-tick",
                        "seconds", Integer.toString(active.remainingSeconds())
                );
                traveler.playSound(traveler.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.8f, 1.2f);
            }
        }.runTaskTimer(plugin, 20L, 20L);
        active.setTask(task);
    }

    /**
     * プラグイン終了時に保留中の状態を破棄し、呼び出し元へ利用不可を通知します。
     */
    public void cancelAll() {
        // Shutdown path: each open confirmation has its expiry task stopped and its registry entry
        // removed, and its caller is told PLUGIN_DISABLED; players get no message.
        for (Map.Entry<UUID, PendingConfirmation> entry : pendingConfirmations.entrySet()) {
            PendingConfirmation confirmation = entry.getValue();
            if (confirmation.expirationTask() != null) {
                confirmation.expirationTask().cancel();
            }
            pendingActions.unregister(entry.getKey(), confirmation.actionToken());
            notifyFailure(confirmation.failureCallback(), FailureReason.PLUGIN_DISABLED);
        }
        pendingConfirmations.clear();

        // Countdown timers are stopped and callers told PLUGIN_DISABLED. No money is held here,
        // since payment happens only inside complete.
        for (ActiveTeleport active : activeTeleports.values()) {
            if (active.task() != null) {
                active.task().cancel();
            }
            notifyFailure(active.failureCallback(), FailureReason.PLUGIN_DISABLED);
        }
        activeTeleports.clear();
        // Attempt entries are dropped as well.
        teleportAttempts.clear();
    }

    /**
     * Runs at MONITOR with ignoreCancelled, so only moves that other listeners let through can
     * cancel a countdown.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        ActiveTeleport active = activeTeleports.get(event.getPlayer().getUniqueId());
        if (active == null) {
            return;
        }

        // The player's own location is still the old one here, so the move's target is checked.
        if (!isSameWorld(event.getTo(), active.origin())) {
            // A world change is reported on its own; otherwise hasMoved applies the squared
            // tolerance to the target position.
            cancel(event.getPlayer(), FailureReason.DIFFERENT_DIMENSION, "teleport.cancelled-different-dimension");
        } else if (hasMoved(event.getTo(), active.origin())) {
            cancel(event.getPlayer(), FailureReason.MOVED, "teleport.cancelled-moved");
        }
    }

    /**
     * このプラグインが開始したテレポートだけを検証します。
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTeleport(PlayerTeleportEvent event) {
        // Only teleports started by complete have an attempt entry, and only PLUGIN-cause events
        // are checked. An event already cancelled by another listener is left alone, and complete
        // then reports EXTERNAL_CANCEL.
        TeleportAttempt attempt = teleportAttempts.get(event.getPlayer().getUniqueId());
        if (attempt == null || event.getCause() != PlayerTeleportEvent.TeleportCause.PLUGIN || event.isCancelled()) {
            return;
        }

        // HIGHEST runs after lower-priority listeners, so the location checked is the destination
        // as they may have changed it, not only the one complete asked for.
        FailureReason failureReason = getFinalDestinationFailure(
                event.getPlayer(),
                event.getFrom(),
                event.getTo(),
                attempt.approvedHazards()
        );
        if (failureReason == null) {
            return;
        }

        // The reason is recorded before cancelling so complete can report it once teleport returns
        // false.
        attempt.reject(failureReason);
        event.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // First removes the confirmation the quitting player had to answer, tells the other
        // participant if there is one, and fails it with PLAYER_OFFLINE.
        UUID quittingId = event.getPlayer().getUniqueId();
        PendingConfirmation confirmation = pendingConfirmations.remove(quittingId);
        if (confirmation != null) {
            if (confirmation.expirationTask() != null) {
                confirmation.expirationTask().cancel();
            }
            pendingActions.unregister(quittingId, confirmation.actionToken());
            // When traveler and payer are the same player, participantId equals the quitting id
            // and nobody else is messaged.
            UUID participantId = confirmation.travelerId().equals(quittingId)
                    ? confirmation.payerId()
                    : confirmation.travelerId();
            if (!participantId.equals(quittingId)) {
                Player participant = plugin.getServer().getPlayer(participantId);
                if (participant != null) {
                    messages.send(participant, "teleport.participant-offline");
                }
            }
            notifyFailure(confirmation.failureCallback(), FailureReason.PLAYER_OFFLINE);
        }
        // Next, confirmations held by other players but involving the quitting player are removed,
        // such as a fee confirmation the payer holds for a traveler who left. The map is copied so
        // entries can be removed during the loop, and the two-argument remove drops only the exact
        // entry seen.
        for (Map.Entry<UUID, PendingConfirmation> entry : new HashMap<>(pendingConfirmations).entrySet()) {
            PendingConfirmation other = entry.getValue();
            if ((other.travelerId().equals(quittingId) || other.payerId().equals(quittingId))
                    && pendingConfirmations.remove(entry.getKey(), other)) {
                if (other.expirationTask() != null) {
                    other.expirationTask().cancel();
                }
                pendingActions.unregister(entry.getKey(), other.actionToken());
                Player participant = plugin.getServer().getPlayer(entry.getKey());
                if (participant != null) {
                    messages.send(participant, "teleport.participant-offline");
                }
                notifyFailure(other.failureCallback(), FailureReason.PLAYER_OFFLINE);
            }
        }
        // The quitting player's own countdown is stopped without a message, since they are gone.
        cancelSilently(quittingId, FailureReason.PLAYER_OFFLINE);

        // Last, countdowns of other travelers paid for by the quitting player are cancelled, and
        // each traveler is told the payer left.
        for (Map.Entry<UUID, ActiveTeleport> entry : new HashMap<>(activeTeleports).entrySet()) {
            ActiveTeleport active = entry.getValue();
            if (active.payerId().equals(quittingId)
                    && !entry.getKey().equals(quittingId)
                    && activeTeleports.remove(entry.getKey(), active)) {
                if (active.task() != null) {
                    active.task().cancel();
                }
                Player traveler = plugin.getServer().getPlayer(entry.getKey());
                if (traveler != null) {
                    messages.send(traveler, "teleport.payer-offline");
                }
                notifyFailure(active.failureCallback(), FailureReason.PLAYER_OFFLINE);
            }
        }
    }

    /**
     * 到着先を再検証し、料金を徴収してからテレポートします。テレポートに失敗した場合は返金して失敗理由を通知します。
     *
     * @return 成功時 true
     */
    private boolean complete(
            Player traveler,
            Player payer,
            Supplier<Location> destinationSupplier,
            String destinationName,
            String confirmationKey,
            String confirmationCommand,
            double cost,
            Set<DestinationHazard> approvedHazards,
            Consumer<FailureReason> failureCallback
    ) {
        // Last checks before money: the destination is resolved again, and any hazard outside the
        // approved set reopens the danger stage and returns false without calling the failure
        // callback.
        var inspection = resolveDestination(traveler, destinationSupplier, failureCallback);
        if (inspection == null) {
            return false;
        }
        if (!approvedHazards.containsAll(inspection.hazards())) {
            createDangerConfirmation(
                    traveler,
                    payer,
                    destinationSupplier,
                    destinationName,
                    confirmationKey,
                    confirmationCommand,
                    traveler.getUniqueId().equals(payer.getUniqueId())
                            ? confirmationCommand
                            : "/ok",
                    inspection.hazards(),
                    failureCallback
            );
            return false;
        }

        Location destination = inspection.destination();

        // A price change at this point also reopens the fee prompt instead of charging the new
        // amount.
        double currentCost = economyManager.calculateCost(traveler.getLocation(), destination);
        if (Double.compare(currentCost, cost) != 0) {
            messages.send(
                    payer,
                    "economy.confirmation-price-changed",
                    "cost", economyManager.displayAmount(currentCost)
            );
            createFeeConfirmation(
                    traveler,
                    payer,
                    destinationSupplier,
                    destinationName,
                    confirmationKey,
                    confirmationCommand,
                    currentCost,
                    approvedHazards,
                    failureCallback
            );
            return false;
        }

        // Balance is checked again before withdraw so a shortfall gives the insufficient-funds
        // message instead of a payment error.
        if (!checkBalance(payer, currentCost, failureCallback)) {
            return false;
        }

        // Money is taken before the teleport; if the teleport then fails, the same amount is
        // refunded below.
        var payment = economyManager.withdraw(payer, currentCost);
        if (!payment.successful()) {
            messages.send(
                    payer,
                    "economy.payment-failed",
                    "cost", economyManager.displayAmount(currentCost),
                    "error", payment.errorMessage()
            );
            notifyFailure(failureCallback, FailureReason.PAYMENT_FAILED);
            return false;
        }

        // The attempt is registered just before teleport because PlayerTeleportEvent fires inside
        // that call, and removed in finally so a thrown exception cannot leave it behind; the
        // two-argument remove leaves any different attempt in place.
        var attempt = new TeleportAttempt(approvedHazards);
        teleportAttempts.put(traveler.getUniqueId(), attempt);
        boolean success;
        try {
            success = traveler.teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("テレポート実行中にエラーが発生しました: " + exception.getMessage());
            success = false;
        } finally {
            teleportAttempts.remove(traveler.getUniqueId(), attempt);
        }

        if (!success) {
            refund(payer, currentCost);
            // A null reason means teleport returned false or threw without onTeleport rejecting
            // it, which is reported as EXTERNAL_CANCEL.
            FailureReason failureReason = attempt.failureReason() == null
                    ? FailureReason.EXTERNAL_CANCEL
                    : attempt.failureReason();
            sendTeleportFailureMessage(traveler, failureReason);
            notifyFailure(failureCallback, failureReason);
            return false;
        }

        // The charge message appears only when the amount is not free, and differs when the payer
        // paid for another player.
        if (!economyManager.isFree(currentCost)) {
            messages.send(
                    payer,
                    payer.getUniqueId().equals(traveler.getUniqueId()) ? "economy.charged" : "economy.charged-for-other",
                    "cost", economyManager.displayAmount(currentCost),
                    "name", traveler.getName()
            );
        }
        messages.send(traveler, "teleport.success", "destination", destinationName);
        traveler.playSound(traveler.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.0f);
        return true;
    }

    /**
     * 外部 supplier を防御的に評価し、取得不能な世界、非有限値、別ディメンション、安全確認不能を失敗として扱います。
     */
    private DestinationInspection resolveDestination(
            Player player,
            Supplier<Location> destinationSupplier,
            Consumer<FailureReason> failureCallback
    ) {
        // A null supplier, or one that throws, is handled like a supplier returning null.
        Location suppliedDestination;
        try {
            suppliedDestination = destinationSupplier == null
                    ? null
                    : destinationSupplier.get();
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("テレポート先の取得中にエラーが発生しました: " + exception.getMessage());
            suppliedDestination = null;
        }

        if (suppliedDestination == null
                || suppliedDestination.getWorld() == null
                || !isFinite(suppliedDestination)) {
            messages.send(player, "teleport.destination-unavailable");
            notifyFailure(failureCallback, FailureReason.DESTINATION_UNAVAILABLE);
            return null;
        }

        // The arrival point is one block above the supplied location, so a supplied y of 64.0 puts
        // the feet at 65.0; this raised point is what gets inspected and what complete teleports
        // to.
        Location destination = suppliedDestination.clone().add(0.0D, 1.0D, 0.0D);
        if (!isFinite(destination)) {
            messages.send(player, "teleport.destination-unavailable");
            notifyFailure(failureCallback, FailureReason.DESTINATION_UNAVAILABLE);
            return null;
        }
        // The arrival must be in the traveler's current world; cross-world destinations are
        // refused here.
        if (!checkSameDimension(player, destination, failureCallback)) {
            return null;
        }

        // A null inspection means the spot could not be inspected at all (outside the height range
        // or border, or an error), and it is refused outright instead of offered for confirmation.
        DestinationInspection inspection = inspectDestination(player, destination);
        if (inspection == null) {
            messages.send(player, "teleport.unsafe-destination");
            notifyFailure(failureCallback, FailureReason.UNSAFE_DESTINATION);
            return null;
        }
        return inspection;
    }

    /**
     * Yaw and pitch are checked too, since the whole Location is handed to the teleport.
     */
    private boolean isFinite(Location location) {
        return Double.isFinite(location.getX())
                && Double.isFinite(location.getY())
                && Double.isFinite(location.getZ())
                && Float.isFinite(location.getYaw())
                && Float.isFinite(location.getPitch());
    }

    /**
     * 到着点から 4 ブロック下までの支持床を探し、プレイヤーの当たり判定で危険要素を分類します。
     */
    private DestinationInspection inspectDestination(Player player, Location destination) {
        // Builds a player-sized box at the arrival point, finds the floor it would land on up to 4
        // blocks below, then collects hazards at that floor and along the fall. Hazards gather in
        // an EnumSet and are returned as an unmodifiable copy.
        World world = destination.getWorld();
        if (world == null) {
            return null;
        }

        // The player's current box is used, but never smaller than 0.6 by 1.8, so a small hitbox
        // does not shrink the checked area.
        BoundingBox currentBox = player.getBoundingBox();
        double widthX = Math.max(0.6D, currentBox.getWidthX());
        double widthZ = Math.max(0.6D, currentBox.getWidthZ());
        double height = Math.max(1.8D, currentBox.getHeight());
        var arrivalBody = standingBox(destination, widthX, widthZ, height);
        try {
            // Outside the height range or border the result is null, which callers report as
            // UNSAFE_DESTINATION, not as a confirmable hazard.
            if (!isInsideWorldBounds(world, arrivalBody)) {
                return null;
            }

            EnumSet<DestinationHazard> hazards = EnumSet.noneOf(DestinationHazard.class);
            Double landingY = findHighestSupportY(world, arrivalBody);
            // With no floor, the scanned box is the arrival box stretched down 4 blocks, not below
            // the world minimum: feet at 65.0 with height 1.8 scan 61.0 to 66.8.
            if (landingY == null) {
                hazards.add(DestinationHazard.NO_SUPPORT);
                // 落下先が見つからない場合も、安全範囲までの経路に即死要素がないかを確認します。
                inspectBodyHazards(
                        world,
                        new BoundingBox(
                                arrivalBody.getMinX(), Math.max(world.getMinHeight(), arrivalBody.getMinY() - 4.0D),
                                arrivalBody.getMinZ(), arrivalBody.getMaxX(), arrivalBody.getMaxY(),
                                arrivalBody.getMaxZ()
                        ),
                        hazards
                );
                return new DestinationInspection(destination, Set.copyOf(hazards));
            }

            if (landingY > arrivalBody.getMinY() + 1.0E-7D) {
                hazards.add(DestinationHazard.BLOCKED);
            }

            // The landing body stands on the found floor: feet at 65.0 and a floor top at 62.0
            // give a box from 62.0 to 63.8 with height 1.8.
            var landingBody = new BoundingBox(
                    arrivalBody.getMinX(), landingY, arrivalBody.getMinZ(),
                    arrivalBody.getMaxX(), landingY + height, arrivalBody.getMaxZ()
            );
            if (!isInsideWorldBounds(world, landingBody)) {
                return null;
            }
            // Hazards of the supporting blocks themselves, such as magma under the feet, come from
            // here.
            inspectSupportHazards(world, landingBody, landingY, hazards);
            // The fall path spans from the floor to the top of the arrival box, 62.0 to 66.8 in
            // the same example, covering whatever the player drops through or lands in.
            var fallPath = new BoundingBox(
                    arrivalBody.getMinX(), landingY, arrivalBody.getMinZ(),
                    arrivalBody.getMaxX(), arrivalBody.getMaxY(), arrivalBody.getMaxZ()
            );
            inspectBodyHazards(world, fallPath, hazards);
            return new DestinationInspection(destination, Set.copyOf(hazards));
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("テレポート先の安全確認中にエラーが発生しました: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Centred on x and z with the feet at y: x 10.5 with width 0.6 gives 10.2 to 10.8.
     */
    private BoundingBox standingBox(Location destination, double widthX, double widthZ, double height) {
        double halfWidthX = widthX / 2.0D;
        double halfWidthZ = widthZ / 2.0D;
        return new BoundingBox(
                destination.getX() - halfWidthX,
                destination.getY(),
                destination.getZ() - halfWidthZ,
                destination.getX() + halfWidthX,
                destination.getY() + height,
                destination.getZ() + halfWidthZ
        );
    }

    /**
     * Height limits use the whole box; the world border is tested at the four corners of the box's
     * bottom face.
     */
    private boolean isInsideWorldBounds(World world, BoundingBox body) {
        if (body.getMinY() < world.getMinHeight() || body.getMaxY() > world.getMaxHeight()) {
            return false;
        }

        double checkY = body.getMinY();
        return world.getWorldBorder().isInside(new Location(world, body.getMinX(), checkY, body.getMinZ()))
                && world.getWorldBorder().isInside(new Location(world, body.getMinX(), checkY, body.getMaxZ()))
                && world.getWorldBorder().isInside(new Location(world, body.getMaxX(), checkY, body.getMinZ()))
                && world.getWorldBorder().isInside(new Location(world, body.getMaxX(), checkY, body.getMaxZ()));
    }

    /**
     * Finds the highest collision-shape top from 4 blocks below the feet up to the feet, under the
     * body's footprint. For feet at 65.0 the accepted tops are 61.0 to 65.0 and block rows 60 to
     * 65 are scanned; the extra lower row lets a shape taller than its own block reach the range.
     * Returns null when nothing qualifies.
     */
    private Double findHighestSupportY(World world, BoundingBox body) {
        double minimumSupportY = body.getMinY() - 4.0D;
        double maximumSupportY = body.getMinY();
        int minimumBlockY = Math.max(
                world.getMinHeight(),
                (int) Math.floor(minimumSupportY) - 1
        );
        // maxHeight - 1 is the highest block row the world holds.
        int maximumBlockY = Math.min(
                world.getMaxHeight() - 1,
                (int) Math.floor(maximumSupportY)
        );
        Double highestSupportY = null;

        for (int x = minimumBlock(body.getMinX()); x <= maximumBlock(body.getMaxX()); x++) {
            for (int z = minimumBlock(body.getMinZ()); z <= maximumBlock(body.getMaxZ()); z++) {
                for (int y = minimumBlockY; y <= maximumBlockY; y++) {
                    Block block = world.getBlockAt(x, y, z);
                    // Collision shapes are in block-local coordinates and are shifted to the
                    // block's world position; a block with an empty shape cannot be support.
                    for (BoundingBox localShape : block.getCollisionShape().getBoundingBoxes()) {
                        BoundingBox worldShape = localShape.clone().shift(x, y, z);
                        double supportY = worldShape.getMaxY();
                        // Shapes that only touch the footprint's edge do not count, and tops are
                        // compared with a 1e-7 tolerance at both ends of the range.
                        if (!overlapsHorizontally(body, worldShape)
                                || supportY < minimumSupportY - 1.0E-7D
                                || supportY > maximumSupportY + 1.0E-7D) {
                            continue;
                        }
                        if (highestSupportY == null || supportY > highestSupportY) {
                            highestSupportY = supportY;
                        }
                    }
                }
            }
        }
        return highestSupportY;
    }

    /**
     * Scans the block row holding feetY and the one below: a full-block top at 62.0 belongs to row
     * 61, while a half-height top at 62.5 belongs to row 62. A shape under the footprint with its
     * top within 1e-7 of feetY is support, and only supporting blocks add environmental hazards.
     */
    private void inspectSupportHazards(
            World world,
            BoundingBox body,
            double feetY,
            EnumSet<DestinationHazard> hazards
    ) {
        boolean foundSupport = false;
        int minimumY = Math.max(world.getMinHeight(), (int) Math.floor(feetY) - 1);
        int maximumY = Math.min(world.getMaxHeight() - 1, (int) Math.floor(feetY));

        for (int x = minimumBlock(body.getMinX()); x <= maximumBlock(body.getMaxX()); x++) {
            for (int z = minimumBlock(body.getMinZ()); z <= maximumBlock(body.getMaxZ()); z++) {
                for (int y = minimumY; y <= maximumY; y++) {
                    Block block = world.getBlockAt(x, y, z);
                    for (BoundingBox localShape : block.getCollisionShape().getBoundingBoxes()) {
                        BoundingBox worldShape = localShape.clone().shift(x, y, z);
                        if (overlapsHorizontally(body, worldShape)
                                && !(Math.abs(worldShape.getMaxY() - feetY) > 1.0E-7D)) {
                            foundSupport = true;
                            addEnvironmentalHazards(block, hazards);
                        }
                    }
                }
            }
        }

        // No matching shape adds NO_SUPPORT even though a landing height was passed in.
        if (!foundSupport) {
            hazards.add(DestinationHazard.NO_SUPPORT);
        }
    }

    /**
     * Each block cell the box touches adds its environmental hazards whether or not it has
     * collision, while BLOCKED needs a collision box overlapping the body. A box from 62.0 to 66.8
     * covers rows 62 to 66 and leaves the supporting row 61 out.
     */
    private void inspectBodyHazards(
            World world,
            BoundingBox body,
            EnumSet<DestinationHazard> hazards
    ) {
        for (int x = minimumBlock(body.getMinX()); x <= maximumBlock(body.getMaxX()); x++) {
            for (int y = minimumBlock(body.getMinY()); y <= maximumBlock(body.getMaxY()); y++) {
                for (int z = minimumBlock(body.getMinZ()); z <= maximumBlock(body.getMaxZ()); z++) {
                    Block block = world.getBlockAt(x, y, z);
                    addEnvironmentalHazards(block, hazards);
                    for (BoundingBox localShape : block.getCollisionShape().getBoundingBoxes()) {
                        BoundingBox worldShape = localShape.clone().shift(x, y, z);
                        if (body.overlaps(worldShape)) {
                            hazards.add(DestinationHazard.BLOCKED);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives each block at most one hazard, tested as magma, then water, then other: LAVA becomes
     * MAGMA, KELP becomes WATER, and only materials caught by neither, such as CACTUS or FIRE,
     * become OTHER_DANGER.
     */
    private void addEnvironmentalHazards(Block block, EnumSet<DestinationHazard> hazards) {
        Material material = block.getType();
        if (isMagmaHazard(material)) {
            hazards.add(DestinationHazard.MAGMA);
        } else if (isWaterHazard(block)) {
            hazards.add(DestinationHazard.WATER);
        } else if (isDangerous(material)) {
            hazards.add(DestinationHazard.OTHER_DANGER);
        }
    }

    /**
     * Any liquid other than lava counts, as do waterlogged blocks and the listed water materials;
     * the pattern variable lives in one || term, so isWaterlogged is asked only when the block
     * data is Waterlogged.
     */
    private boolean isWaterHazard(Block block) {
        Material material = block.getType();
        return (block.isLiquid() && material != Material.LAVA)
                || block.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged()
                || material == Material.WATER_CAULDRON
                || material == Material.BUBBLE_COLUMN
                || material == Material.KELP
                || material == Material.KELP_PLANT
                || material == Material.SEAGRASS
                || material == Material.TALL_SEAGRASS;
    }

    private boolean isMagmaHazard(Material material) {
        return material == Material.LAVA
                || material == Material.LAVA_CAULDRON
                || material == Material.MAGMA_BLOCK;
    }

    /**
     * Strict comparisons on x and z only: boxes that just share a face do not overlap, and height
     * is ignored.
     */
    private boolean overlapsHorizontally(BoundingBox first, BoundingBox second) {
        return first.getMinX() < second.getMaxX()
                && first.getMaxX() > second.getMinX()
                && first.getMinZ() < second.getMaxZ()
                && first.getMaxZ() > second.getMinZ();
    }

    private int minimumBlock(double minimumCoordinate) {
        return floorToBlock(minimumCoordinate);
    }

    /**
     * nextDown keeps a maximum lying exactly on a block boundary out of the next block: 11.0 gives
     * block 10, as does 10.8.
     */
    private int maximumBlock(double maximumCoordinate) {
        return floorToBlock(Math.nextDown(maximumCoordinate));
    }

    /**
     * Math.floor rounds toward negative infinity, so -0.5 gives block -1, where a plain int cast
     * would give 0.
     */
    private int floorToBlock(double coordinate) {
        return (int) Math.floor(coordinate);
    }

    /**
     * イベントで確定した最終位置を検査し、別世界や未承認の危険がある到着を拒否します。
     *
     * @return 安全に到着した場合は null、それ以外は失敗理由
     */
    private FailureReason getFinalDestinationFailure(
            Player player,
            Location from,
            Location destination,
            Set<DestinationHazard> approvedHazards
    ) {
        // Tests in order: an unusable location, a world change from the event's from point, then
        // an inspection of the exact final point with no one-block raise, because the event
        // location already holds the feet. Hazards are compared with the approved set, so an
        // approved hazard does not stop the arrival.
        if (destination == null
                || destination.getWorld() == null
                || !isFinite(destination)) {
            return FailureReason.DESTINATION_UNAVAILABLE;
        }
        // A null from counts as a world change as well.
        if (from == null || !isSameWorld(from, destination)) {
            return FailureReason.DIFFERENT_DIMENSION;
        }

        DestinationInspection inspection = inspectDestination(player, destination);
        if (inspection == null || !approvedHazards.containsAll(inspection.hazards())) {
            return FailureReason.UNSAFE_DESTINATION;
        }
        return null;
    }

    private void sendTeleportFailureMessage(Player player, FailureReason failureReason) {
        // Three reasons have their own text; every other one, EXTERNAL_CANCEL included, gets the
        // generic external-cancel message.
        switch (failureReason) {
            case DESTINATION_UNAVAILABLE -> messages.send(player, "teleport.destination-unavailable");
            case UNSAFE_DESTINATION -> messages.send(player, "teleport.unsafe-destination");
            case DIFFERENT_DIMENSION -> messages.send(player, "teleport.different-dimension");
            default -> messages.send(player, "teleport.cancelled-external");
        }
    }

    /**
     * Called from addEnvironmentalHazards only after the magma and water tests have failed for the
     * block.
     */
    private boolean isDangerous(Material material) {
        return switch (material) {
            case LAVA, WATER_CAULDRON, LAVA_CAULDRON, POWDER_SNOW_CAULDRON, BUBBLE_COLUMN, KELP,
                    KELP_PLANT, SEAGRASS, TALL_SEAGRASS, FIRE, SOUL_FIRE, CAMPFIRE, SOUL_CAMPFIRE,
                    MAGMA_BLOCK, CACTUS, SWEET_BERRY_BUSH, WITHER_ROSE, POWDER_SNOW, POINTED_DRIPSTONE,
                    COBWEB, END_PORTAL, END_GATEWAY, NETHER_PORTAL -> true;
            default -> false;
        };
    }

    /**
     * canAfford decides; on failure the payer sees the cost and their formatted balance, and the
     * callback gets INSUFFICIENT_FUNDS.
     */
    private boolean checkBalance(Player player, double cost, Consumer<FailureReason> failureCallback) {
        if (economyManager.canAfford(player, cost)) {
            return true;
        }
        messages.send(
                player,
                "economy.insufficient-funds",
                "cost", economyManager.displayAmount(cost),
                "balance", economyManager.formattedBalance(player)
        );
        notifyFailure(failureCallback, FailureReason.INSUFFICIENT_FUNDS);
        return false;
    }

    private boolean checkSameDimension(
            Player player,
            Location destination,
            Consumer<FailureReason> failureCallback
    ) {
        if (isSameWorld(player.getLocation(), destination)) {
            return true;
        }
        messages.send(player, "teleport.different-dimension");
        notifyFailure(failureCallback, FailureReason.DIFFERENT_DIMENSION);
        return false;
    }

    /**
     * Worlds are compared by UID, and a null world on either side counts as different.
     */
    private boolean isSameWorld(Location first, Location second) {
        return first.getWorld() != null
                && second.getWorld() != null
                && first.getWorld().getUID().equals(second.getWorld().getUID());
    }

    /**
     * Called only after a successful withdraw. A failed refund is logged at severe level and shown
     * to the player with the error text.
     */
    private void refund(Player player, double cost) {
        var refund = economyManager.refund(player, cost);
        if (refund.successful()) {
            if (!economyManager.isFree(cost)) {
                messages.send(
                        player,
                        "economy.refunded",
                        "cost", economyManager.displayAmount(cost)
                );
            }
            return;
        }

        plugin.getLogger().severe(
                player.getName() + " へのテレポート料金返金に失敗しました: " + refund.errorMessage()
        );
        messages.send(
                player,
                "economy.refund-failed",
                "cost", economyManager.displayAmount(cost),
                "error", refund.errorMessage()
        );
    }

    /**
     * Removes only when the map still holds this exact confirmation, so an entry replaced by a
     * newer one is left alone; then its expiry task is stopped and its registry entry removed.
     */
    private void removeConfirmation(UUID playerId, PendingConfirmation confirmation) {
        if (!pendingConfirmations.remove(playerId, confirmation)) {
            return;
        }
        if (confirmation.expirationTask() != null) {
            confirmation.expirationTask().cancel();
        }
        pendingActions.unregister(playerId, confirmation.actionToken());
    }

    /**
     * Used by the scheduled task and by confirm's wall-clock check. The exact-pair remove makes it
     * do nothing if the confirmation was already answered, replaced or cleared, so a stale timer
     * has no effect.
     */
    private void expireConfirmation(UUID playerId, PendingConfirmation confirmation) {
        if (!pendingConfirmations.remove(playerId, confirmation)) {
            return;
        }
        pendingActions.unregister(playerId, confirmation.actionToken());

        Player player = plugin.getServer().getPlayer(playerId);
        if (player != null) {
            messages.send(
                    player,
                    confirmation.stage() == ConfirmationStage.DANGER
                            ? "teleport.danger-confirmation-timeout"
                            : "economy.confirmation-timeout"
            );
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.7f);
        }
        notifyFailure(confirmation.failureCallback(), FailureReason.CONFIRMATION_TIMEOUT);
    }

    /**
     * Runs from the callback handed to the registry; it stops the expiry task, tells the player
     * which stage was replaced and fails with CONFIRMATION_REPLACED.
     */
    private void replaceConfirmation(UUID playerId, PendingConfirmation confirmation) {
        if (!pendingConfirmations.remove(playerId, confirmation)) {
            return;
        }
        if (confirmation.expirationTask() != null) {
            confirmation.expirationTask().cancel();
        }

        Player player = plugin.getServer().getPlayer(playerId);
        if (player != null) {
            messages.send(
                    player,
                    confirmation.stage() == ConfirmationStage.DANGER
                            ? "teleport.danger-confirmation-replaced"
                            : "economy.confirmation-replaced"
            );
        }
        notifyFailure(confirmation.failureCallback(), FailureReason.CONFIRMATION_REPLACED);
    }

    /**
     * Combat is checked before mobs, so a player in combat near a mob gets the combat reason with
     * its remaining seconds; the mob reason carries 0 seconds.
     */
    private BlockedReason getBlockedReason(Player player) {
        long combatSeconds = combatManager.getRemainingSeconds(player);
        if (combatSeconds > 0L) {
            return new BlockedReason(
                    "teleport.blocked-pvp",
                    "teleport.cancelled-pvp",
                    FailureReason.PVP,
                    combatSeconds
            );
        }

        if (isHostileMobNearby(player)) {
            return new BlockedReason(
                    "teleport.blocked-hostile",
                    "teleport.cancelled-hostile",
                    FailureReason.HOSTILE_MOB,
                    0L
            );
        }

        return null;
    }

    /**
     * 設定された半径内に生存中の敵対 Mob がいるかを判定します。
     */
    private boolean isHostileMobNearby(Player player) {
        // A radius of 0 turns the check off.
        if (hostileRadius <= 0.0D) {
            return false;
        }
        // getNearbyEntities takes half-sizes per axis, so the searched area is a box 16 blocks
        // across for radius 8, not a sphere; only valid, living Enemy entities count.
        for (Entity entity : player.getNearbyEntities(hostileRadius, hostileRadius, hostileRadius)) {
            if (entity instanceof Enemy && entity.isValid() && !entity.isDead()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A different World object counts as moved; otherwise the squared straight-line distance,
     * vertical included, is compared with the squared tolerance. With tolerance 0.1 the limit is
     * 0.01, so 0.08 on both x and z (0.0128) cancels while 0.05 on both (0.005) does not.
     */
    private boolean hasMoved(Location current, Location origin) {
        if (current.getWorld() != origin.getWorld()) {
            return true;
        }

        double dx = current.getX() - origin.getX();
        double dy = current.getY() - origin.getY();
        double dz = current.getZ() - origin.getZ();
        return dx * dx + dy * dy + dz * dz > movementToleranceSquared;
    }

    /**
     * Does nothing when no countdown is running for the player, so cancels from onMove and the
     * timer fail the callback only once.
     */
    private void cancel(Player player, FailureReason failureReason, String messagePath, String... replacements) {
        ActiveTeleport active = activeTeleports.remove(player.getUniqueId());
        if (active == null) {
            return;
        }

        if (active.task() != null) {
            active.task().cancel();
        }
        messages.send(player, messagePath, replacements);
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.7f);
        notifyFailure(active.failureCallback(), failureReason);
    }

    /**
     * Same cleanup as cancel without message or sound, for a traveler who has left.
     */
    private void cancelSilently(UUID playerId, FailureReason failureReason) {
        ActiveTeleport active = activeTeleports.remove(playerId);
        if (active != null) {
            if (active.task() != null) {
                active.task().cancel();
            }
            notifyFailure(active.failureCallback(), failureReason);
        }
    }

    /**
     * Callback errors are logged, not thrown, so a failing callback cannot interrupt the cleanup
     * around it; a null callback throws NullPointerException here and is logged the same way.
     */
    private void notifyFailure(Consumer<FailureReason> callback, FailureReason failureReason) {
        try {
            callback.accept(failureReason);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning(
                    "テレポート失敗通知の処理中にエラーが発生しました: " + exception.getMessage()
            );
        }
    }

    /**
     * @param seconds PvP 残り秒。危険 Mob の場合は 0。
     */
    private record BlockedReason(
            String blockedPath,
            String cancelledPath,
            FailureReason failureReason,
            long seconds
    ) {
    }

    /**
     * The compact constructor clones the location and copies the set, so later changes to the
     * caller's objects do not reach the inspection.
     */
    private record DestinationInspection(
            Location destination,
            Set<DestinationHazard> hazards
    ) {
        private DestinationInspection {
            destination = destination.clone();
            hazards = Set.copyOf(hazards);
        }
    }

    /**
     * 失敗通知で渡されるテレポート失敗理由です。
     */
    public enum FailureReason {
        ALREADY_WAITING("already-waiting"),
        PVP("pvp"),
        HOSTILE_MOB("hostile-mob"),
        MOVED("moved"),
        DESTINATION_UNAVAILABLE("destination-unavailable"),
        UNSAFE_DESTINATION("unsafe-destination"),
        DIFFERENT_DIMENSION("different-dimension"),
        EXTERNAL_CANCEL("external-cancel"),
        INSUFFICIENT_FUNDS("insufficient-funds"),
        PAYMENT_FAILED("payment-failed"),
        CONFIRMATION_TIMEOUT("confirmation-timeout"),
        CONFIRMATION_REPLACED("confirmation-replaced"),
        PLAYER_OFFLINE("player-offline"),
        PLUGIN_DISABLED("plugin-disabled");

        private final String messageKey;

        FailureReason(String messageKey) {
            this.messageKey = messageKey;
        }

        public String messageKey() {
            return messageKey;
        }
    }

    /**
     * DANGER is answered by the traveler and approves hazards; FEE is answered by the payer and
     * approves the cost.
     */
    private enum ConfirmationStage {
        DANGER,
        FEE
    }

    /**
     * 到着先の現在状態を安全性確認と開始後の再確認で共通分類します。
     */
    private enum DestinationHazard {
        /**
         * Declaration order is the order in which createDangerConfirmation sends the warnings;
         * each value names the message it sends.
         */
        WATER("teleport.danger-water"),
        MAGMA("teleport.danger-magma"),
        BLOCKED("teleport.danger-blocked"),
        NO_SUPPORT("teleport.danger-no-support"),
        OTHER_DANGER("teleport.danger-other");

        private final String messagePath;

        DestinationHazard(String messagePath) {
            this.messagePath = messagePath;
        }

        public String messagePath() {
            return messagePath;
        }
    }

    /**
     * 実行中のテレポートと PlayerTeleportEvent を対応付け、最初の拒否理由を記録します。
     */
    private static final class TeleportAttempt {
        /**
         * Copied when created, so the approved set stays fixed during the teleport call.
         */
        private final Set<DestinationHazard> approvedHazards;
        private FailureReason failureReason;

        private TeleportAttempt(Set<DestinationHazard> approvedHazards) {
            this.approvedHazards = Set.copyOf(approvedHazards);
        }

        public Set<DestinationHazard> approvedHazards() {
            return approvedHazards;
        }

        public FailureReason failureReason() {
            return failureReason;
        }

        /**
         * Keeps only the first reason if the event is rejected more than once.
         */
        public void reject(FailureReason failureReason) {
            if (this.failureReason == null) {
                this.failureReason = failureReason;
            }
        }
    }

    /**
     * One open confirmation. All fields but the registry token and the expiry task are fixed at
     * creation; those two are set right after, since the token comes from registering callbacks
     * that already refer to this object.
     */
    private static final class PendingConfirmation {
        private final ConfirmationStage stage;
        private final UUID travelerId;
        private final UUID payerId;
        private final Supplier<Location> destinationSupplier;
        private final String destinationName;
        private final String confirmationKey;
        /**
         * Command on this stage's button: /ok or the caller's command in the danger stage, the
         * caller's command in the fee stage.
         */
        private final String confirmationCommand;
        /**
         * The caller's command, carried into the fee stage and any re-prompt.
         */
        private final String feeConfirmationCommand;
        /**
         * Accepted price in the fee stage; 0.0 in the danger stage, where no price has been shown.
         */
        private final double cost;
        private final Set<DestinationHazard> approvedHazards;
        private final Consumer<FailureReason> failureCallback;
        /**
         * Deadline in epoch milliseconds, compared with System.currentTimeMillis.
         */
        private final long expiresAt;
        private long actionToken;
        private BukkitTask expirationTask;

        private PendingConfirmation(
                ConfirmationStage stage,
                UUID travelerId,
                UUID payerId,
                Supplier<Location> destinationSupplier,
                String destinationName,
                String confirmationKey,
                String confirmationCommand,
                String feeConfirmationCommand,
                double cost,
                Set<DestinationHazard> approvedHazards,
                Consumer<FailureReason> failureCallback,
                long expiresAt
        ) {
            this.stage = stage;
            this.travelerId = travelerId;
            this.payerId = payerId;
            this.destinationSupplier = destinationSupplier;
            this.destinationName = destinationName;
            this.confirmationKey = confirmationKey;
            this.confirmationCommand = confirmationCommand;
            this.feeConfirmationCommand = feeConfirmationCommand;
            this.cost = cost;
            this.approvedHazards = Set.copyOf(approvedHazards);
            this.failureCallback = failureCallback;
            this.expiresAt = expiresAt;
        }

        public ConfirmationStage stage() {
            return stage;
        }

        public UUID travelerId() {
            return travelerId;
        }

        public UUID payerId() {
            return payerId;
        }

        public Supplier<Location> destinationSupplier() {
            return destinationSupplier;
        }

        public String destinationName() {
            return destinationName;
        }

        public String confirmationKey() {
            return confirmationKey;
        }

        public String confirmationCommand() {
            return confirmationCommand;
        }

        public String feeConfirmationCommand() {
            return feeConfirmationCommand;
        }

        public double cost() {
            return cost;
        }

        public Set<DestinationHazard> approvedHazards() {
            return approvedHazards;
        }

        public Consumer<FailureReason> failureCallback() {
            return failureCallback;
        }

        public long expiresAt() {
            return expiresAt;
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

    /**
     * One running countdown, stored under the traveler's id in activeTeleports; only the payer's
     * id is kept inside.
     */
    private static final class ActiveTeleport {
        /**
         * Position at countdown start, shared by onMove and the timer.
         */
        private final Location origin;
        private final Supplier<Location> destinationSupplier;
        private final String destinationName;
        private final String confirmationKey;
        private final String confirmationCommand;
        private final UUID payerId;
        private final double cost;
        private final Set<DestinationHazard> approvedHazards;
        private final Consumer<FailureReason> failureCallback;
        /**
         * Lowered once per timer run; the teleport happens when it reaches 0.
         */
        private int remainingSeconds;
        /**
         * Set just after scheduling; stopped by cancel, cancelSilently, onQuit and cancelAll.
         */
        private BukkitTask task;

        private ActiveTeleport(
                Location origin,
                Supplier<Location> destinationSupplier,
                String destinationName,
                String confirmationKey,
                String confirmationCommand,
                UUID payerId,
                double cost,
                int remainingSeconds,
                Set<DestinationHazard> approvedHazards,
                Consumer<FailureReason> failureCallback
        ) {
            this.origin = origin;
            this.destinationSupplier = destinationSupplier;
            this.destinationName = destinationName;
            this.confirmationKey = confirmationKey;
            this.confirmationCommand = confirmationCommand;
            this.payerId = payerId;
            this.cost = cost;
            this.remainingSeconds = remainingSeconds;
            this.approvedHazards = Set.copyOf(approvedHazards);
            this.failureCallback = failureCallback;
        }

        public Location origin() {
            return origin;
        }

        public Supplier<Location> destinationSupplier() {
            return destinationSupplier;
        }

        public String destinationName() {
            return destinationName;
        }

        public String confirmationKey() {
            return confirmationKey;
        }

        public String confirmationCommand() {
            return confirmationCommand;
        }

        public UUID payerId() {
            return payerId;
        }

        public double cost() {
            return cost;
        }

        public Set<DestinationHazard> approvedHazards() {
            return approvedHazards;
        }

        public Consumer<FailureReason> failureCallback() {
            return failureCallback;
        }

        public int remainingSeconds() {
            return remainingSeconds;
        }

        public void decrementRemaining() {
            remainingSeconds--;
        }

        public BukkitTask task() {
            return task;
        }

        public void setTask(BukkitTask task) {
            this.task = task;
        }
    }
}
