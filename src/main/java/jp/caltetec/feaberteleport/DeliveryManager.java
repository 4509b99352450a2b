/*
 * Runs paid item deliveries between players. A sender's main-hand item and a distance-based fee go
 * through a click-to-confirm prompt, then the fee is charged, the item is recorded in a ledger
 * file and queued for the recipient, who accepts, rejects or blocks the sender from a chest menu.
 * Each state change is written to the ledger around the money or item movement, with payment and
 * refund progress kept as separate steps, so that a restart can tell finished work from work whose
 * outcome is unknown. Construction replays the ledger: clear cases resume, unknown ones are logged
 * and listed for administrators to settle. Failed writes are retried on scheduler tasks, and
 * rejected or expired items become stored returns handed to the sender when they are online and
 * have room.
 */
package jp.caltetec.feaberteleport;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

public final class DeliveryManager implements Listener {

    /**
     * Raw slot numbers in the 27-slot menu built by open; onInventoryClick compares clicked raw
     * slots with these, so the buttons only work while both places use the same constants.
     * ITEM_SLOT is display only, because every click in the menu is cancelled.
     */
    private static final int ACCEPT_SLOT = 11;
    private static final int ITEM_SLOT = 13;
    private static final int DENY_SLOT = 15;
    private static final int IGNORE_SLOT = 16;

    /**
     * Delay for every storage retry task; at the standard 20 ticks per second this is 30 seconds
     * between attempts.
     */
    private static final long STORAGE_RETRY_TICKS = 600L;

    private final FeaberTeleportPlugin plugin;
    private final EconomyManager economyManager;
    private final MessageManager messages;
    private final IgnoreManager ignoreManager;
    private final PendingActionRegistry pendingActions;
    private final DeliveryStore store;

    /**
     * Durations are kept in milliseconds after converting the configured seconds, so they can be
     * compared with System.currentTimeMillis directly.
     */
    private final long timeoutMillis;
    private final long confirmationTimeoutMillis;
    private final long sendCooldownMillis;
    /**
     * Count limits are clamped to at least 1, so a zero or negative config value cannot block
     * every send.
     */
    private final int maxPendingPerSender;
    private final int maxPendingPerRecipient;
    private final int maxPendingTotal;
    private final int globalSendRatePerSecond;

    /**
     * Every delivery held in memory, in any state, including CREATING, RETURNING and ones waiting
     * for administrator review; the pending limits in checkSendLimits count all of them. Several
     * methods compare the stored object by identity to detect stale references.
     */
    private final Map<UUID, Delivery> deliveriesById = new HashMap<>();
    /**
     * Per-recipient arrival order of delivery ids. It may still hold ids of deliveries that left
     * PENDING; nextDelivery prunes them from the head and pendingDeliveries skips them.
     */
    private final Map<UUID, Deque<UUID>> queuesByRecipient = new HashMap<>();
    /**
     * At most one open confirmation per sender; a new prompt overwrites the entry, and conditional
     * removal by value keeps stale callbacks from removing a newer one.
     */
    private final Map<UUID, PendingDeliveryConfirmation> pendingConfirmations = new HashMap<>();
    /**
     * Time each sender's last delivery was activated; checkSendLimits measures the cooldown from
     * it, so failed or cancelled sends do not start a cooldown.
     */
    private final Map<UUID, Long> lastSuccessfulSendAt = new HashMap<>();
    /**
     * Timestamps of global send slots granted within the last second, oldest first;
     * acquireGlobalSendSlot trims expired ones from the front and appends to the back.
     */
    private final Deque<Long> globalSendAttempts = new ArrayDeque<>();

    /**
     * Set by shutdown; the schedule methods check it so no new scheduler tasks are created while
     * the plugin is closing.
     */
    private boolean shuttingDown;

    /**
     * Reads and clamps configuration, opens the ledger, then replays it. If replay throws, the
     * store is closed before the failure is rethrown as IllegalStateException, so a failed start
     * does not leave it open.
     */
    public DeliveryManager(
            FeaberTeleportPlugin plugin,
            EconomyManager economyManager,
            MessageManager messages,
            IgnoreManager ignoreManager,
            PendingActionRegistry pendingActions) {

        this.plugin = plugin;
        this.economyManager = economyManager;
        this.messages = messages;
        this.ignoreManager = ignoreManager;
        this.pendingActions = pendingActions;

        // Both timeouts are forced to at least one second; the cooldown may be zero, which
        // disables it because the remaining time in checkSendLimits can then never be positive.
        this.timeoutMillis = positiveSecondsToMillis(
                plugin.getConfig().getLong("delivery-timeout-seconds", 60L));
        this.confirmationTimeoutMillis = positiveSecondsToMillis(
                plugin.getConfig().getLong("delivery-confirm-timeout-seconds", 15L));
        this.sendCooldownMillis = nonNegativeSecondsToMillis(
                plugin.getConfig().getLong("delivery-send-cooldown-seconds", 5L));
        this.maxPendingPerSender = Math.max(
                1,
                plugin.getConfig().getInt("delivery-max-pending-per-sender", 5));
        this.maxPendingPerRecipient = Math.max(
                1,
                plugin.getConfig().getInt("delivery-max-pending-per-recipient", 20));
        this.maxPendingTotal = Math.max(
                1,
                plugin.getConfig().getInt("delivery-max-pending-total", 500));
        this.globalSendRatePerSecond = Math.max(
                1,
                plugin.getConfig().getInt("delivery-global-send-rate-per-second", 5));
        // The ledger lives in the plugin's data folder; every persist, delete and return operation
        // in this class goes through this one store.
        this.store = new DeliveryStore(
                plugin,
                new File(plugin.getDataFolder(), "delivery-data.yml"));

        // Deliveries are recovered before stored returns are audited; recovery can itself create
        // new returns, which are then part of the audit.
        try {
            recoverInterruptedDeliveries();
            auditInterruptedStoredReturns();
        } catch (RuntimeException exception) {
            store.close();
            throw new IllegalStateException("配送台帳の復旧処理に失敗しました。", exception);
        }

    }

    /**
     * Entry point of the delivery command. Cheap checks run first; nothing is charged or moved
     * here, only in completeSend after confirmation. A second call naming the same recipient while
     * a prompt is open acts as the confirmation, which is how the prompt's clickable button works.
     */
    public void send(Player sender, Player recipient) {
        if (sender.getUniqueId().equals(recipient.getUniqueId())) {
            messages.send(sender, "delivery.self");
            return;
        }

        // A recipient can go offline between the command being parsed and this check, so the name
        // is still shown from the Player object.
        if (!recipient.isOnline()) {
            messages.send(sender, "delivery.player-offline", "name", recipient.getName());
            return;
        }

        if (ignoreManager.isIgnored(recipient.getUniqueId(), sender.getUniqueId())) {
            messages.send(
                    sender,
                    "delivery.ignored-by-target",
                    "name", recipient.getName());
            return;
        }

        // Limits are checked here to fail before a prompt is shown and checked again in
        // completeSend, since they can change during the confirmation window.
        if (!checkSendLimits(sender, recipient, true)) {
            return;
        }

        ItemStack item = sender.getInventory().getItemInMainHand();
        // An empty hand is read as an air stack, so both the air type and a non-positive amount
        // are rejected.
        if (item.getType().isAir() || item.getAmount() <= 0) {
            messages.send(sender, "delivery.no-item");
            return;
        }

        double cost = economyManager.calculateDeliveryCost(
                sender.getLocation(),
                recipient.getLocation());

        // Affordability is only a pre-check; the actual withdrawal result in completeSend decides
        // whether money moved.
        if (!economyManager.canAfford(sender, cost)) {
            messages.send(
                    sender,
                    "delivery.insufficient-funds",
                    "cost", economyManager.displayAmount(cost),
                    "balance", economyManager.formattedBalance(sender));
            return;
        }

        // Same recipient confirms the open prompt; a different recipient falls through and
        // createConfirmation overwrites the old entry.
        PendingDeliveryConfirmation existingConfirmation =
                pendingConfirmations.get(sender.getUniqueId());
        if (existingConfirmation != null
                && existingConfirmation.recipientId().equals(recipient.getUniqueId())) {
            confirm(sender, existingConfirmation);
            return;
        }

        createConfirmation(sender, recipient, item, cost);
    }

    /**
     * Returns false when the sender has no open prompt so the caller can show its own message;
     * otherwise the confirmation is revalidated and possibly sent.
     */
    public boolean confirmPending(Player sender) {
        PendingDeliveryConfirmation confirmation = pendingConfirmations.get(sender.getUniqueId());
        if (confirmation == null) {
            return false;
        }
        confirm(sender, confirmation);
        return true;
    }

    /**
     * Snapshots the recipient, a cloned item and the fee, registers a pending action for the
     * sender and schedules an expiry task. The action token and task are stored on the
     * confirmation so removeConfirmation, replaceConfirmation and shutdown can undo them.
     */
    private void createConfirmation(
            Player sender,
            Player recipient,
            ItemStack item,
            double cost) {

        // The deadline is also checked inside confirm, so a confirmation arriving after the
        // deadline but before the expiry task runs still fails.
        long expiresAt = safeDeadline(confirmationTimeoutMillis);
        PendingDeliveryConfirmation confirmation = new PendingDeliveryConfirmation(
                recipient.getUniqueId(),
                recipient.getName(),
                item.clone(),
                cost,
                expiresAt);
        // The run callback resolves the sender again by UUID and does nothing if they are no
        // longer online, since the captured Player may be stale by then.
        long actionToken = pendingActions.register(
                sender.getUniqueId(),
                () -> {
                    Player onlineSender = Bukkit.getPlayer(sender.getUniqueId());
                    if (onlineSender != null) {
                        confirm(onlineSender, confirmation);
                    }
                },
                () -> replaceConfirmation(sender.getUniqueId(), confirmation));
        // The token is set before the confirmation is published in the map, so any later
        // unregister uses the right value.
        confirmation.setActionToken(actionToken);
        pendingConfirmations.put(sender.getUniqueId(), confirmation);

        // The seconds shown come from integer division, e.g. 15000 ms gives 15.
        Component prompt = messages
                .component(
                        "delivery.confirmation-prompt",
                        "name", recipient.getName(),
                        "cost", economyManager.displayAmount(cost),
                        "seconds", Long.toString(confirmationTimeoutMillis / 1000L))
                .append(Component.space())
                .append(messages
                        .component("delivery.confirmation-button")
                        .clickEvent(ClickEvent.runCommand("/delivery " + recipient.getName())));

        sender.sendMessage(messages.withPrefix(prompt));

        // With the default 15 seconds, millisToTicks(15000) gives 300 ticks.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(
                plugin,
                () -> expireConfirmation(sender.getUniqueId(), confirmation),
                millisToTicks(confirmationTimeoutMillis));
        confirmation.setExpirationTask(task);
    }

    /**
     * Revalidates everything that may have changed since the prompt. If the item or fee changed,
     * the old prompt is removed and send starts over, which finds no prompt and issues a fresh
     * one; only when everything matches is the prompt removed and completeSend called.
     */
    private void confirm(Player sender, PendingDeliveryConfirmation confirmation) {
        // Expired prompts are dropped through expireConfirmation so the sender gets the timeout
        // message even if the expiry task has not run yet.
        if (System.currentTimeMillis() >= confirmation.expiresAt()) {
            expireConfirmation(sender.getUniqueId(), confirmation);
            return;
        }

        Player recipient = Bukkit.getPlayer(confirmation.recipientId());
        if (recipient == null || !recipient.isOnline()) {
            removeConfirmation(sender.getUniqueId(), confirmation);
            messages.send(
                    sender,
                    "delivery.player-offline",
                    "name", confirmation.recipientName());
            return;
        }

        if (ignoreManager.isIgnored(recipient.getUniqueId(), sender.getUniqueId())) {
            removeConfirmation(sender.getUniqueId(), confirmation);
            messages.send(
                    sender,
                    "delivery.ignored-by-target",
                    "name", recipient.getName());
            return;
        }

        ItemStack currentItem = sender.getInventory().getItemInMainHand();
        // ItemStack.equals compares type, amount and metadata, so even a different stack size in
        // the hand counts as a changed item.
        if (!currentItem.equals(confirmation.item())) {
            removeConfirmation(sender.getUniqueId(), confirmation);
            messages.send(sender, "delivery.confirmation-item-changed");
            // The prompt was removed first, so this send call cannot loop back into confirm and
            // instead creates a new prompt.
            send(sender, recipient);
            return;
        }

        double currentCost = economyManager.calculateDeliveryCost(
                sender.getLocation(),
                recipient.getLocation());
        // Exact comparison: any change in computed cost, for example after either player moved,
        // forces a new prompt with the new price.
        if (Double.compare(currentCost, confirmation.cost()) != 0) {
            removeConfirmation(sender.getUniqueId(), confirmation);
            messages.send(
                    sender,
                    "delivery.confirmation-price-changed",
                    "cost", economyManager.displayAmount(currentCost));
            send(sender, recipient);
            return;
        }

        // Removed before sending so the expiry task and the registered action cannot act on a
        // prompt already being processed.
        removeConfirmation(sender.getUniqueId(), confirmation);
        completeSend(sender, recipient, currentItem, currentCost);
    }

    /**
     * Creates the delivery, writing the ledger at each step: a CREATING record with payment
     * PENDING, then payment IN_PROGRESS before the withdrawal, then PENDING with payment DONE
     * after it. A restart between writes leaves a record recovery can classify: payment PENDING
     * means no money was taken, IN_PROGRESS means the outcome is unknown.
     */
    private void completeSend(
            Player sender,
            Player recipient,
            ItemStack item,
            double cost) {

        // Limits are checked again because other deliveries may have been created or finished
        // while the prompt was open.
        if (!checkSendLimits(sender, recipient, true)) {
            return;
        }

        if (!economyManager.canAfford(sender, cost)) {
            messages.send(
                    sender,
                    "delivery.insufficient-funds",
                    "cost", economyManager.displayAmount(cost),
                    "balance", economyManager.formattedBalance(sender));
            return;
        }

        // The global slot is taken only after the per-player checks pass, but it stays used even
        // if a later step fails.
        if (!acquireGlobalSendSlot()) {
            messages.send(
                    sender,
                    "delivery.global-rate-limit",
                    "limit", Integer.toString(globalSendRatePerSecond));
            return;
        }

        long now = System.currentTimeMillis();
        // The expiry deadline is fixed at creation, so time spent in a paid-creation retry
        // shortens the recipient's window.
        Delivery delivery = new Delivery(
                UUID.randomUUID(),
                sender.getUniqueId(),
                sender.getName(),
                recipient.getUniqueId(),
                recipient.getName(),
                item.clone(),
                cost,
                safeDeadline(timeoutMillis),
                DeliveryState.CREATING,
                OperationStep.PENDING,
                OperationStep.PENDING);
        // Added to the map before the first write so pending limits already count it; it is
        // removed again if that write fails.
        deliveriesById.put(delivery.id(), delivery);

        if (!persistDelivery(delivery)) {
            deliveriesById.remove(delivery.id(), delivery);
            messages.send(sender, "delivery.internal-error");
            return;
        }

        // IN_PROGRESS is recorded before money moves, so a crash during the withdrawal leaves a
        // record that recovery treats as uncertain instead of deleting it.
        delivery.setPaymentStep(OperationStep.IN_PROGRESS);
        if (!persistDelivery(delivery)) {
            // This write failed before any withdrawal, so the delivery is cancelled with payment
            // back at PENDING and finishCancelledCreation removes it.
            delivery.setState(DeliveryState.CANCELLED);
            delivery.setPaymentStep(OperationStep.PENDING);
            finishCancelledCreation(delivery);
            messages.send(sender, "delivery.internal-error");
            return;
        }

        EconomyManager.PaymentResult payment = economyManager.withdraw(sender, cost);
        // The withdrawal failed, so no money moved; the same cancellation path runs and the sender
        // sees the economy error.
        if (!payment.successful()) {
            delivery.setState(DeliveryState.CANCELLED);
            delivery.setPaymentStep(OperationStep.PENDING);
            finishCancelledCreation(delivery);
            messages.send(
                    sender,
                    "delivery.payment-failed",
                    "cost", economyManager.displayAmount(cost),
                    "error", payment.errorMessage());
            return;
        }
        delivery.setPaymentStep(OperationStep.DONE);
        delivery.setState(DeliveryState.PENDING);
        // The whole main-hand stack is cleared; confirm has already checked that it equals the
        // snapshot now held by the delivery.
        sender.getInventory().setItemInMainHand(null);

        // Money is taken and the item gone but PENDING could not be written, so the delivery stays
        // in memory as CREATING with payment DONE and a retry task keeps trying to write PENDING.
        // The stored record still says payment IN_PROGRESS, so a restart lists it for review.
        if (!persistDelivery(delivery)) {
            delivery.setState(DeliveryState.CREATING);
            delivery.setPaymentStep(OperationStep.DONE);
            schedulePaidCreationRetry(delivery);
            messages.send(sender, "delivery.creation-processing");
            return;
        }
        // The cooldown starts from the time captured before the ledger writes.
        activatePaidDelivery(delivery, now);
    }

    /**
     * Makes a paid, stored delivery visible: queued for the recipient, expiry timer started,
     * cooldown started and both players told if online. Shared by completeSend and the
     * paid-creation retry task.
     */
    private void activatePaidDelivery(Delivery delivery, long activatedAt) {
        enqueueDelivery(delivery);
        scheduleExpiration(delivery);
        lastSuccessfulSendAt.put(delivery.senderId(), activatedAt);

        Player sender = Bukkit.getPlayer(delivery.senderId());
        if (sender != null) {
            messages.send(
                    sender,
                    "delivery.sent",
                    "name", delivery.recipientName(),
                    "cost", economyManager.displayAmount(delivery.cost()),
                    "amount", Integer.toString(delivery.item().getAmount()));
        }

        // An offline recipient gets no message now; the delivery waits in the queue until it is
        // listed, opened or expires.
        Player recipient = Bukkit.getPlayer(delivery.recipientId());
        if (recipient == null) {
            return;
        }

        messages.send(
                recipient,
                "delivery.received",
                "name", delivery.senderName(),
                "seconds", Long.toString(timeoutMillis / 1000L));

        Component action = messages
                .component("delivery.check-button")
                .clickEvent(ClickEvent.runCommand("/checkitem"));

        recipient.sendMessage(messages.withPrefix(action));
        recipient.playSound(
                recipient.getLocation(),
                Sound.ENTITY_ITEM_PICKUP,
                1.0f,
                1.2f);
    }

    /**
     * Cooldown is measured from the last activated delivery; the count limits cover every delivery
     * in memory regardless of state. Example: cooldown 5000 ms, last send 1200 ms ago, remaining
     * 3800 ms, shown as 4 seconds.
     */
    private boolean checkSendLimits(Player sender, Player recipient, boolean checkCooldown) {
        long now = System.currentTimeMillis();
        if (checkCooldown) {
            Long lastSentAt = lastSuccessfulSendAt.get(sender.getUniqueId());
            if (lastSentAt != null) {
                // Clamping the elapsed time at zero keeps a clock moving backwards from making the
                // remaining time longer than the cooldown itself.
                long remaining = sendCooldownMillis - Math.max(0L, now - lastSentAt);
                if (remaining > 0L) {
                    messages.send(
                            sender,
                            "delivery.cooldown",
                            "seconds", Long.toString(Math.max(1L, ceilMillisToSeconds(remaining))));
                    return false;
                }
            }
        }

        // Both counts scan every delivery in memory, so the cost of a send check grows with the
        // ledger size.
        long senderPending = deliveriesById.values().stream()
                .filter(delivery -> delivery.senderId().equals(sender.getUniqueId()))
                .count();
        if (senderPending >= maxPendingPerSender) {
            messages.send(
                    sender,
                    "delivery.pending-limit-sender",
                    "limit", Integer.toString(maxPendingPerSender));
            return false;
        }

        long recipientPending = deliveriesById.values().stream()
                .filter(delivery -> delivery.recipientId().equals(recipient.getUniqueId()))
                .count();
        if (recipientPending >= maxPendingPerRecipient) {
            messages.send(
                    sender,
                    "delivery.pending-limit-recipient",
                    "name", recipient.getName(),
                    "limit", Integer.toString(maxPendingPerRecipient));
            return false;
        }

        // The total limit includes deliveries in every state, so ones stuck awaiting administrator
        // review also take capacity.
        if (deliveriesById.size() >= maxPendingTotal) {
            messages.send(
                    sender,
                    "delivery.pending-limit-total",
                    "limit", Integer.toString(maxPendingTotal));
            return false;
        }
        return true;
    }

    /**
     * Sliding one-second window. Example with a limit of 5 and slots at 100, 300, 500, 700 and 900
     * ms: at 1050 the cutoff is 50, nothing is trimmed and the request is refused; at 1100 the
     * cutoff is 100, the first slot is trimmed and the request is granted.
     */
    private boolean acquireGlobalSendSlot() {
        long now = System.currentTimeMillis();
        long cutoff = now - 1000L;
        while (!globalSendAttempts.isEmpty() && globalSendAttempts.peekFirst() <= cutoff) {
            globalSendAttempts.removeFirst();
        }
        if (globalSendAttempts.size() >= globalSendRatePerSecond) {
            return false;
        }
        globalSendAttempts.addLast(now);
        return true;
    }

    /**
     * remove(key, value) only succeeds for this exact confirmation, so a stale call cannot remove
     * a newer prompt. On success the expiry task is cancelled and the pending action unregistered.
     */
    private void removeConfirmation(
            UUID senderId,
            PendingDeliveryConfirmation confirmation) {

        if (!pendingConfirmations.remove(senderId, confirmation)) {
            return;
        }
        if (confirmation.expirationTask() != null) {
            confirmation.expirationTask().cancel();
        }
        pendingActions.unregister(senderId, confirmation.actionToken());
    }

    /**
     * Called by the expiry task or by confirm after the deadline. The task is not cancelled here:
     * when the task calls this it has already run, and when confirm calls it the later task run
     * finds nothing in the map and returns.
     */
    private void expireConfirmation(
            UUID senderId,
            PendingDeliveryConfirmation confirmation) {

        if (!pendingConfirmations.remove(senderId, confirmation)) {
            return;
        }
        pendingActions.unregister(senderId, confirmation.actionToken());

        Player sender = Bukkit.getPlayer(senderId);
        if (sender != null) {
            messages.send(sender, "delivery.confirmation-timeout");
        }
    }

    /**
     * Passed to the action registry as its second callback; cancels the expiry task and tells the
     * sender, but only if this exact confirmation is still the open one.
     */
    private void replaceConfirmation(
            UUID senderId,
            PendingDeliveryConfirmation confirmation) {

        if (!pendingConfirmations.remove(senderId, confirmation)) {
            return;
        }
        if (confirmation.expirationTask() != null) {
            confirmation.expirationTask().cancel();
        }

        Player sender = Bukkit.getPlayer(senderId);
        if (sender != null) {
            messages.send(sender, "delivery.confirmation-replaced");
        }
    }

    /**
     * Lists the recipient's deliveries that are still PENDING, in arrival order; each entry has a
     * button that runs /checkitem with the delivery id.
     */
    public void listDeliveries(Player recipient) {
        List<Delivery> pending = pendingDeliveries(recipient.getUniqueId());

        if (pending.isEmpty()) {
            messages.send(recipient, "delivery.none");
            return;
        }

        messages.send(
                recipient,
                "delivery.list-header",
                "count", Integer.toString(pending.size()));

        for (Delivery delivery : pending) {
            Component entry = messages
                    .component(
                            "delivery.list-entry",
                            "name", delivery.senderName(),
                            "amount", Integer.toString(delivery.item().getAmount()))
                    .append(itemName(delivery.item()))
                    .append(Component.space())
                    .append(messages
                            .component("delivery.list-open")
                            .clickEvent(ClickEvent.runCommand(
                                    "/checkitem " + delivery.id())));

            recipient.sendMessage(messages.withPrefix(entry));
        }
    }

    /**
     * The id may come from old clickable text, so the delivery is checked again for existence,
     * PENDING state and ownership. The menu's holder carries the id so onInventoryClick can find
     * the delivery, and the item slot shows a clone so the ledger's stack is never placed in the
     * menu.
     */
    public void open(Player recipient, UUID deliveryId) {
        Delivery delivery = deliveriesById.get(deliveryId);

        if (delivery == null
                || delivery.state() != DeliveryState.PENDING
                || !delivery.recipientId().equals(recipient.getUniqueId())) {

            messages.send(recipient, "delivery.no-longer-available");
            return;
        }

        // The holder is created before the inventory because createInventory needs it, and then
        // receives the inventory so getInventory can return it.
        DeliveryMenu holder = new DeliveryMenu(delivery.id());
        Inventory inventory = Bukkit.createInventory(
                holder,
                27,
                messages.component("delivery.gui-title", "name", delivery.senderName()));
        holder.setInventory(inventory);

        inventory.setItem(
                ACCEPT_SLOT,
                menuItem(Material.LIME_STAINED_GLASS_PANE, "delivery.gui-accept"));

        inventory.setItem(ITEM_SLOT, delivery.item().clone());

        inventory.setItem(
                DENY_SLOT,
                menuItem(Material.RED_STAINED_GLASS_PANE, "delivery.gui-deny"));

        inventory.setItem(
                IGNORE_SLOT,
                menuItem(Material.BARRIER, "delivery.gui-ignore"));

        recipient.openInventory(inventory);
    }

    /**
     * Each row has a remove button that runs the denylist command with the blocked player's UUID,
     * which removeFromDenylist accepts as well as a name.
     */
    public void showDenylist(Player player) {
        List<IgnoreManager.IgnoreEntry> denylist =
                ignoreManager.list(player.getUniqueId());

        if (denylist.isEmpty()) {
            messages.send(player, "delivery.denylist-empty");
            return;
        }

        messages.send(
                player,
                "delivery.denylist-header",
                "count", Integer.toString(denylist.size()));

        for (IgnoreManager.IgnoreEntry entry : denylist) {
            Component row = messages
                    .component("delivery.denylist-entry", "name", entry.name())
                    .append(Component.space())
                    .append(messages
                            .component("delivery.denylist-remove")
                            .clickEvent(ClickEvent.runCommand(
                                    "/delivery denylist " + entry.playerId())));

            player.sendMessage(messages.withPrefix(row));
        }
    }

    /**
     * Removal reports three outcomes: not found, found but not saved, and removed, where the
     * stored name from the removed entry is shown.
     */
    public void removeFromDenylist(Player player, String nameOrUuid) {
        IgnoreManager.RemoveResult result =
                ignoreManager.removeSafely(player.getUniqueId(), nameOrUuid);

        if (result.status() == IgnoreManager.RemoveStatus.NOT_FOUND) {
            messages.send(
                    player,
                    "delivery.denylist-not-found",
                    "name", nameOrUuid);
            return;
        }

        if (result.status() == IgnoreManager.RemoveStatus.SAVE_FAILED) {
            messages.send(player, "delivery.denylist-save-failed");
            return;
        }

        messages.send(
                player,
                "delivery.denylist-removed",
                "name", result.entry().name());
    }

    /**
     * Suggestions are names only, even though removal also accepts UUIDs.
     */
    public List<String> denylistSuggestions(Player player) {
        return ignoreManager.list(player.getUniqueId()).stream()
                .map(IgnoreManager.IgnoreEntry::name)
                .toList();
    }

    /**
     * Shows in-memory deliveries that isUncertain flags, sorted by id text, followed by stored
     * returns left in DELIVERING. A return whose state text cannot be parsed falls back to
     * DELIVERING, so unknown values are listed too. Returns are reloaded from the store on each
     * call.
     */
    public void showAdminReviewList(CommandSender admin) {
        List<Delivery> uncertainDeliveries = deliveriesById.values().stream()
                .filter(this::isUncertain)
                .sorted(Comparator.comparing(delivery -> delivery.id().toString()))
                .toList();
        List<DeliveryStore.OwnedStoredReturn> uncertainReturns = store.loadAllReturns().stream()
                .filter(owned -> parseEnum(
                        ReturnState.class,
                        owned.record().state(),
                        ReturnState.DELIVERING) == ReturnState.DELIVERING)
                .toList();
        int total = uncertainDeliveries.size() + uncertainReturns.size();
        if (total == 0) {
            messages.send(admin, "delivery.admin-none");
            return;
        }

        messages.send(
                admin,
                "delivery.admin-list-header",
                "count", Integer.toString(total));
        for (Delivery delivery : uncertainDeliveries) {
            messages.send(
                    admin,
                    "delivery.admin-list-delivery",
                    "id", delivery.id().toString(),
                    "state", delivery.state().name() + "/"
                            + delivery.paymentStep().name() + "/"
                            + delivery.refundStep().name(),
                    "sender", delivery.senderName(),
                    "recipient", delivery.recipientName(),
                    "cost", economyManager.displayAmount(delivery.cost()));
        }
        for (DeliveryStore.OwnedStoredReturn owned : uncertainReturns) {
            messages.send(
                    admin,
                    "delivery.admin-list-return",
                    "id", owned.record().id().toString(),
                    "player", owned.playerId().toString());
        }
        messages.send(admin, "delivery.admin-list-help");
    }

    /**
     * Same two sets as showAdminReviewList, as id strings sorted case-insensitively, for command
     * completion.
     */
    public List<String> adminReviewIds() {
        List<String> ids = new ArrayList<>();
        deliveriesById.values().stream()
                .filter(this::isUncertain)
                .map(delivery -> delivery.id().toString())
                .forEach(ids::add);
        store.loadAllReturns().stream()
                .filter(owned -> parseEnum(
                        ReturnState.class,
                        owned.record().state(),
                        ReturnState.DELIVERING) == ReturnState.DELIVERING)
                .map(owned -> owned.record().id().toString())
                .forEach(ids::add);
        ids.sort(String.CASE_INSENSITIVE_ORDER);
        return ids;
    }

    /**
     * An id is first looked up among in-memory deliveries, which must be uncertain; otherwise it
     * is looked up among stored returns, which must be in DELIVERING. For a return only COMPLETE,
     * which deletes it, and RETURN_ITEM, which resets it to PENDING, apply, since a return carries
     * no payment.
     */
    public void resolveAdminReview(
            CommandSender admin,
            UUID recordId,
            AdminResolution resolution) {
        Delivery delivery = deliveriesById.get(recordId);
        if (delivery != null) {
            if (!isUncertain(delivery)) {
                messages.send(
                        admin,
                        "delivery.admin-not-uncertain",
                        "id", recordId.toString());
                return;
            }
            resolveUncertainDelivery(admin, delivery, resolution);
            return;
        }

        DeliveryStore.OwnedStoredReturn storedReturn = store.loadAllReturns().stream()
                .filter(owned -> owned.record().id().equals(recordId))
                .findFirst()
                .orElse(null);
        // Returns that are still PENDING are treated as not found, since deliverStoredReturns
        // handles them on its own.
        if (storedReturn == null || parseEnum(
                ReturnState.class,
                storedReturn.record().state(),
                ReturnState.DELIVERING) != ReturnState.DELIVERING) {
            messages.send(
                    admin,
                    "delivery.admin-not-found",
                    "id", recordId.toString());
            return;
        }

        if (resolution == AdminResolution.COMPLETE) {
            if (store.deleteReturn(recordId)) {
                messages.send(
                        admin,
                        "delivery.admin-resolved",
                        "id", recordId.toString());
            } else {
                messages.send(admin, "delivery.internal-error");
            }
            return;
        }
        if (resolution == AdminResolution.RETURN_ITEM) {
            if (!store.updateReturnState(recordId, ReturnState.PENDING.name())) {
                messages.send(admin, "delivery.internal-error");
                return;
            }
            // The owner only receives the item now if online; otherwise the PENDING return is
            // delivered on their next join.
            Player owner = Bukkit.getPlayer(storedReturn.playerId());
            if (owner != null) {
                deliverStoredReturns(owner, true);
            }
            messages.send(
                    admin,
                    "delivery.admin-resolved",
                    "id", recordId.toString());
            return;
        }

        messages.send(admin, "delivery.admin-return-action-invalid");
    }

    /**
     * If an administrator refund already finished, only cleanup is allowed. Otherwise COMPLETE
     * deletes the record with no money or item moved, RETURN_ITEM swaps the record for a pending
     * return without refunding, and the two refund options go through resolveWithRefund.
     */
    private void resolveUncertainDelivery(
            CommandSender admin,
            Delivery delivery,
            AdminResolution resolution) {

        if (isAdminRefundState(delivery.state()) && delivery.refundStep() == OperationStep.DONE) {
            resolveRefundedDelivery(admin, delivery, resolution);
            return;
        }

        switch (resolution) {
            case COMPLETE -> {
                if (!deleteDeliveryData(delivery)) {
                    messages.send(admin, "delivery.internal-error");
                    return;
                }
                removeDeliveryFromMemory(delivery);
                messages.send(
                        admin,
                        "delivery.admin-resolved",
                        "id", delivery.id().toString());
            }
            case REFUND -> resolveWithRefund(admin, delivery, false);
            case RETURN_ITEM -> {
                // The delivery record and the new return are changed in one store call, so a
                // failure leaves the delivery record as it was and nothing is removed from memory.
                if (!store.replaceDeliveryWithReturn(
                        delivery.id(),
                        new DeliveryStore.StoredReturn(
                                delivery.id(),
                                delivery.item().clone(),
                                ReturnState.PENDING.name()),
                        delivery.senderId())) {
                    messages.send(admin, "delivery.internal-error");
                    return;
                }
                removeDeliveryFromMemory(delivery);
                Player sender = Bukkit.getPlayer(delivery.senderId());
                if (sender != null) {
                    deliverStoredReturns(sender, true);
                }
                messages.send(
                        admin,
                        "delivery.admin-resolved",
                        "id", delivery.id().toString());
            }
            case REFUND_AND_RETURN -> resolveWithRefund(admin, delivery, true);
        }
    }

    /**
     * The refund was already paid, so refunding again is refused. RETURN_ITEM queues the item for
     * the sender, anything else deletes the record; if the write fails a cleanup retry is
     * scheduled.
     */
    private void resolveRefundedDelivery(
            CommandSender admin,
            Delivery delivery,
            AdminResolution resolution) {

        if (resolution == AdminResolution.REFUND
                || resolution == AdminResolution.REFUND_AND_RETURN) {
            messages.send(admin, "delivery.admin-refund-already-complete");
            return;
        }

        boolean saved = resolution == AdminResolution.RETURN_ITEM
                ? store.replaceDeliveryWithReturn(
                        delivery.id(),
                        new DeliveryStore.StoredReturn(
                                delivery.id(),
                                delivery.item().clone(),
                                ReturnState.PENDING.name()),
                        delivery.senderId())
                : deleteDeliveryData(delivery);
        if (!saved) {
            messages.send(
                    admin,
                    "delivery.admin-cleanup-failed",
                    "id", delivery.id().toString());
            scheduleAdminCleanupRetry(delivery);
            return;
        }

        removeDeliveryFromMemory(delivery);
        if (resolution == AdminResolution.RETURN_ITEM) {
            Player sender = Bukkit.getPlayer(delivery.senderId());
            if (sender != null) {
                deliverStoredReturns(sender, true);
            }
        }
        messages.send(
                admin,
                "delivery.admin-resolved",
                "id", delivery.id().toString());
    }

    /**
     * Records an administrator refund state with refund IN_PROGRESS before paying, so a crash
     * during the refund leaves an uncertain record instead of one that would be refunded again. On
     * refund failure the previous state is restored; after success, DONE is written and the record
     * is cleaned up.
     */
    private void resolveWithRefund(
            CommandSender admin,
            Delivery delivery,
            boolean returnItem) {

        // Kept so the in-memory record can be rolled back when the first write or the refund
        // fails.
        DeliveryState previousState = delivery.state();
        OperationStep previousRefundStep = delivery.refundStep();
        delivery.setState(returnItem
                ? DeliveryState.ADMIN_REFUNDING_AND_RETURNING
                : DeliveryState.ADMIN_REFUNDING);
        delivery.setRefundStep(OperationStep.IN_PROGRESS);
        if (!persistDelivery(delivery)) {
            delivery.setState(previousState);
            delivery.setRefundStep(previousRefundStep);
            messages.send(admin, "delivery.internal-error");
            return;
        }

        // The refund goes to the sender's UUID as an offline player, so the sender does not need
        // to be online.
        EconomyManager.PaymentResult refund = economyManager.refund(
                Bukkit.getOfflinePlayer(delivery.senderId()),
                delivery.cost());
        if (!refund.successful()) {
            delivery.setState(previousState);
            delivery.setRefundStep(previousRefundStep);
            // Rolling back the ledger failed, so memory is set back to the refund-in-progress
            // values that are still stored, keeping both in agreement.
            if (!persistDelivery(delivery)) {
                delivery.setState(returnItem
                        ? DeliveryState.ADMIN_REFUNDING_AND_RETURNING
                        : DeliveryState.ADMIN_REFUNDING);
                delivery.setRefundStep(OperationStep.IN_PROGRESS);
                logUncertain(
                        delivery,
                        "管理者による返金失敗後に台帳を元へ戻せません");
            }
            messages.send(
                    admin,
                    "delivery.admin-refund-failed",
                    "error", refund.errorMessage());
            return;
        }
        delivery.setRefundStep(OperationStep.DONE);

        // Cleanup continues even if DONE could not be written, because completeAdminRefundCleanup
        // checks the in-memory step; if cleanup also fails, the stored record still says
        // IN_PROGRESS and a restart lists it for review instead of refunding again.
        if (!persistDelivery(delivery)) {
            logUncertain(
                    delivery,
                    "管理者による返金は完了しましたが、返金済み状態を保存できません");
        }

        if (!completeAdminRefundCleanup(delivery)) {
            logUncertain(
                    delivery,
                    "管理者による返金は完了しましたが台帳の後処理に失敗しました");
            messages.send(
                    admin,
                    "delivery.admin-cleanup-failed",
                    "id", delivery.id().toString());
            scheduleAdminCleanupRetry(delivery);
            return;
        }
        messages.send(
                admin,
                "delivery.admin-resolved",
                "id", delivery.id().toString());
    }

    /**
     * Choices an administrator can apply to an uncertain delivery or a stuck return; for stored
     * returns only COMPLETE and RETURN_ITEM are accepted.
     */
    public enum AdminResolution {
        COMPLETE,
        REFUND,
        RETURN_ITEM,
        REFUND_AND_RETURN
    }

    /**
     * Runs only when an administrator refund state has its refund step DONE; the state alone
     * decides whether the record is deleted or turned into a pending return. Returns false when it
     * does nothing or the store write fails.
     */
    private boolean completeAdminRefundCleanup(Delivery delivery) {
        if (!isAdminRefundState(delivery.state())
                || delivery.refundStep() != OperationStep.DONE) {
            return false;
        }

        boolean wantsReturn =
                delivery.state() == DeliveryState.ADMIN_REFUNDING_AND_RETURNING;
        boolean saved = wantsReturn
                ? store.replaceDeliveryWithReturn(
                        delivery.id(),
                        new DeliveryStore.StoredReturn(
                                delivery.id(),
                                delivery.item().clone(),
                                ReturnState.PENDING.name()),
                        delivery.senderId())
                : deleteDeliveryData(delivery);
        if (!saved) {
            return false;
        }

        removeDeliveryFromMemory(delivery);
        if (wantsReturn) {
            Player sender = Bukkit.getPlayer(delivery.senderId());
            if (sender != null) {
                deliverStoredReturns(sender, true);
            }
        }
        return true;
    }

    /**
     * Writes CANCELLED before deleting, so if the delete fails the stored record says CANCELLED
     * and recovery routes it back here instead of treating it as an uncertain payment. Any failure
     * schedules another attempt.
     */
    private void finishCancelledCreation(Delivery delivery) {
        if (delivery.state() != DeliveryState.CANCELLED) {
            return;
        }

        if (persistDelivery(delivery) && deleteDeliveryData(delivery)) {
            removeDeliveryFromMemory(delivery);
            return;
        }

        scheduleCancelledCleanupRetry(delivery);
    }

    /**
     * Order: cancel the timer, drop the id from the recipient queue, then remove from the map;
     * remove(key, value) only removes this exact object.
     */
    private void removeDeliveryFromMemory(Delivery delivery) {
        cancelDeliveryTask(delivery);
        dequeueDelivery(delivery);
        deliveriesById.remove(delivery.id(), delivery);
    }

    /**
     * Cancels every open confirmation and delivery timer, then closes the store. Deliveries stay
     * in the ledger and are replayed on the next construction; shuttingDown stops the schedule
     * methods from starting new tasks.
     */
    public void shutdown() {
        shuttingDown = true;
        for (Map.Entry<UUID, PendingDeliveryConfirmation> entry
                : pendingConfirmations.entrySet()) {
            PendingDeliveryConfirmation confirmation = entry.getValue();
            if (confirmation.expirationTask() != null) {
                confirmation.expirationTask().cancel();
            }
            pendingActions.unregister(entry.getKey(), confirmation.actionToken());
        }
        pendingConfirmations.clear();
        // A copy of the values is iterated so the loop does not depend on the map staying
        // unchanged while timers are cancelled.
        for (Delivery delivery : new ArrayList<>(deliveriesById.values())) {
            cancelDeliveryTask(delivery);
        }
        store.close();
    }

    /**
     * The holder type identifies the delivery menu. Every click in the view is cancelled,
     * including in the player's own inventory while the menu is open, so nothing can be taken or
     * inserted. The delivery is checked again because it may have expired or been handled while
     * the menu was open.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();

        if (!(top.getHolder() instanceof DeliveryMenu holder)) {
            return;
        }

        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player recipient)) {
            return;
        }

        Delivery delivery = deliveriesById.get(holder.deliveryId());

        if (delivery == null
                || delivery.state() != DeliveryState.PENDING
                || !delivery.recipientId().equals(recipient.getUniqueId())) {

            recipient.closeInventory();
            messages.send(recipient, "delivery.no-longer-available");
            return;
        }

        // Only the three button slots act; the menu is closed before each action so a stale menu
        // cannot be clicked again.
        if (event.getRawSlot() == ACCEPT_SLOT) {
            recipient.closeInventory();
            accept(recipient, delivery);
        } else if (event.getRawSlot() == DENY_SLOT) {
            recipient.closeInventory();
            reject(recipient, delivery);
        } else if (event.getRawSlot() == IGNORE_SLOT) {
            recipient.closeInventory();
            ignoreSender(recipient, delivery);
        }
    }

    /**
     * Drags are cancelled for the same reason as clicks, since they bypass the click event.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof DeliveryMenu) {
            event.setCancelled(true);
        }
    }

    /**
     * On join, pending stored returns are handed over first with a count message; then uncertain
     * deliveries involving the player and their returns stuck in DELIVERING are counted, and the
     * player is told if any await review.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        deliverStoredReturns(event.getPlayer(), false);
        long uncertainCount = deliveriesById.values().stream()
                .filter(this::isUncertain)
                .filter(delivery -> delivery.senderId()
                        .equals(event.getPlayer().getUniqueId())
                        || delivery.recipientId()
                        .equals(event.getPlayer().getUniqueId()))
                .count();
        uncertainCount += store.loadReturns(event.getPlayer().getUniqueId()).stream()
                .filter(record -> parseEnum(
                        ReturnState.class,
                        record.state(),
                        ReturnState.DELIVERING) == ReturnState.DELIVERING)
                .count();
        if (uncertainCount > 0L) {
            messages.send(
                    event.getPlayer(),
                    "delivery.admin-review-player",
                    "count", Long.toString(uncertainCount));
        }
    }

    /**
     * Checks space, then writes ACCEPTING before giving the item, so a crash after giving leaves
     * an uncertain record instead of one that could be accepted again. If giving fails the
     * delivery goes back to PENDING with its queue entry and timer restored, since the transition
     * removed both.
     */
    private void accept(Player recipient, Delivery delivery) {
        if (!canFitItem(recipient, delivery.item())) {
            messages.send(recipient, "delivery.inventory-full");
            return;
        }

        if (!transitionFromPending(delivery, DeliveryState.ACCEPTING)) {
            // After a failed transition the state tells the cause: still PENDING means the write
            // failed, anything else means the delivery was already handled.
            if (delivery.state() == DeliveryState.PENDING) {
                messages.send(recipient, "delivery.internal-error");
            } else {
                messages.send(recipient, "delivery.no-longer-available");
            }
            return;
        }

        // canFitItem is an estimate, so giving can still fail; giveItem then restores the
        // inventory, which makes returning to PENDING consistent.
        if (!giveItem(recipient, delivery.item())) {
            delivery.setState(DeliveryState.PENDING);
            if (persistDelivery(delivery)) {
                enqueueDelivery(delivery);
                scheduleExpiration(delivery);
                messages.send(recipient, "delivery.inventory-full");
            } else {
                // The ledger still says ACCEPTING, so memory is set back to match and the delivery
                // is logged for review.
                delivery.setState(DeliveryState.ACCEPTING);
                logUncertain(
                        delivery,
                        "インベントリへの追加結果は戻しましたが台帳を受取待ちへ戻せません");
                messages.send(recipient, "delivery.internal-error");
            }
            return;
        }

        // The map entry is removed only after the ledger record is deleted; otherwise the delivery
        // stays ACCEPTING in memory and in the file, and the recipient is told one item awaits
        // review.
        if (deleteDeliveryData(delivery)) {
            deliveriesById.remove(delivery.id(), delivery);
        } else {
            plugin.getLogger().severe(
                    "受取済み配送 " + delivery.id()
                            + " のレコードを削除できませんでした。ACCEPTINGのまま保持します。");
            messages.send(
                    recipient,
                    "delivery.admin-review-player",
                    "count", "1");
        }
        messages.send(
                recipient,
                "delivery.accepted-recipient",
                "name", delivery.senderName());

        Player sender = Bukkit.getPlayer(delivery.senderId());
        if (sender != null) {
            messages.send(
                    sender,
                    "delivery.accepted-sender",
                    "name", recipient.getName());
        }

        notifyMore(recipient);
    }

    /**
     * beginReturn does the refund and return queueing; the recipient sees the rejection and the
     * sender gets a message matching how far the return got.
     */
    private void reject(Player recipient, Delivery delivery) {
        ReturnResult returnResult = beginReturn(delivery);
        if (returnResult == ReturnResult.NOT_AVAILABLE) {
            if (delivery.state() == DeliveryState.PENDING) {
                messages.send(recipient, "delivery.internal-error");
            } else {
                messages.send(recipient, "delivery.no-longer-available");
            }
            return;
        }

        messages.send(
                recipient,
                "delivery.rejected-recipient",
                "name", delivery.senderName());

        Player sender = Bukkit.getPlayer(delivery.senderId());
        if (sender != null) {
            notifyReturnStatus(
                    sender,
                    returnResult,
                    "delivery.rejected-sender",
                    recipient.getName());
        }

        notifyMore(recipient);
    }

    /**
     * The sender is blocked first; if that cannot be saved nothing else happens. Then every
     * PENDING delivery from that sender to this recipient is returned, not just the selected one,
     * and any result other than COMPLETED adds an error message, while those deliveries continue
     * by retry or review.
     */
    private void ignoreSender(Player recipient, Delivery selected) {
        if (!ignoreManager.addSafely(
                recipient.getUniqueId(),
                selected.senderId(),
                selected.senderName())) {
            messages.send(recipient, "delivery.ignore-save-failed");
            return;
        }

        List<Delivery> toRefund = deliveriesById.values().stream()
                .filter(delivery -> delivery.state() == DeliveryState.PENDING)
                .filter(delivery -> delivery.recipientId().equals(recipient.getUniqueId()))
                .filter(delivery -> delivery.senderId().equals(selected.senderId()))
                .toList();

        boolean storageFailure = false;
        for (Delivery delivery : toRefund) {
            ReturnResult result = beginReturn(delivery);
            if (result != ReturnResult.COMPLETED) {
                storageFailure = true;
            }
        }

        messages.send(
                recipient,
                "delivery.ignored-added",
                "name", selected.senderName());
        if (storageFailure) {
            messages.send(recipient, "delivery.internal-error");
        }

        Player sender = Bukkit.getPlayer(selected.senderId());
        if (sender != null) {
            messages.send(
                    sender,
                    "delivery.ignored-sender",
                    "name", recipient.getName());
        }

        notifyMore(recipient);
    }

    /**
     * Timer callback. If the transition failed and the delivery is still PENDING, the write failed
     * and expiry is retried after STORAGE_RETRY_TICKS; if it is in any other state it was already
     * handled and nothing happens.
     */
    private void expire(Delivery delivery) {
        ReturnResult returnResult = beginReturn(delivery);
        if (returnResult == ReturnResult.NOT_AVAILABLE) {
            if (delivery.state() == DeliveryState.PENDING) {
                scheduleExpirationRetry(delivery);
            }
            return;
        }

        Player recipient = Bukkit.getPlayer(delivery.recipientId());
        if (recipient != null) {
            messages.send(
                    recipient,
                    "delivery.expired-recipient",
                    "name", delivery.senderName());
        }

        Player sender = Bukkit.getPlayer(delivery.senderId());
        if (sender != null) {
            notifyReturnStatus(
                    sender,
                    returnResult,
                    "delivery.expired-sender",
                    delivery.recipientName());
        }
    }

    /**
     * Maps a return result to the sender's message: the normal text only when the item is queued,
     * a processing notice while a retry is pending, and a review notice when the refund outcome is
     * unknown.
     */
    private void notifyReturnStatus(
            Player sender,
            ReturnResult returnResult,
            String completedMessage,
            String otherPlayerName) {

        switch (returnResult) {
            case COMPLETED -> messages.send(
                    sender,
                    completedMessage,
                    "name", otherPlayerName);
            case RETRYING -> messages.send(sender, "delivery.return-processing");
            case UNCERTAIN -> messages.send(sender, "delivery.admin-review-sender");
            case NOT_AVAILABLE -> messages.send(sender, "delivery.internal-error");
        }
    }

    /**
     * Uncertain means the outcome of an external step is unknown: ACCEPTING, as the item may have
     * been given; CREATING once payment left PENDING, as money may have been taken; RETURNING with
     * refund IN_PROGRESS; and any administrator refund state, until its cleanup removes the
     * record.
     */
    private boolean isUncertain(Delivery delivery) {
        return delivery.state() == DeliveryState.ACCEPTING
                || (delivery.state() == DeliveryState.CREATING
                        && delivery.paymentStep() != OperationStep.PENDING)
                || (delivery.state() == DeliveryState.RETURNING
                        && delivery.refundStep() == OperationStep.IN_PROGRESS)
                || isAdminRefundState(delivery.state());
    }

    private boolean isAdminRefundState(DeliveryState state) {
        return state == DeliveryState.ADMIN_REFUNDING
                || state == DeliveryState.ADMIN_REFUNDING_AND_RETURNING;
    }

    /**
     * The identity check rejects a stale object from a menu or timer whose delivery is no longer
     * the one in the map. The new state is written before the queue entry and timer are dropped,
     * and a failed write rolls memory back to PENDING, which callers read to tell the causes
     * apart.
     */
    private boolean transitionFromPending(Delivery delivery, DeliveryState target) {
        if (delivery.state() != DeliveryState.PENDING
                || deliveriesById.get(delivery.id()) != delivery) {
            return false;
        }
        delivery.setState(target);
        if (!persistDelivery(delivery)) {
            delivery.setState(DeliveryState.PENDING);
            return false;
        }
        dequeueDelivery(delivery);
        cancelDeliveryTask(delivery);
        return true;
    }

    private ReturnResult beginReturn(Delivery delivery) {
        if (!transitionFromPending(delivery, DeliveryState.RETURNING)) {
            return ReturnResult.NOT_AVAILABLE;
        }
        // Reset in memory only; processReturn writes the next step before refunding.
        delivery.setRefundStep(OperationStep.PENDING);
        return processReturn(delivery);
    }

    /**
     * Step machine for a RETURNING delivery: refund PENDING writes IN_PROGRESS, refunds, then
     * marks DONE; DONE skips the refund, which is how retries after a failed return write resume;
     * IN_PROGRESS means the refund may already have happened, so it is never repeated
     * automatically.
     */
    private ReturnResult processReturn(Delivery delivery) {
        if (delivery.state() != DeliveryState.RETURNING
                || deliveriesById.get(delivery.id()) != delivery) {
            return ReturnResult.NOT_AVAILABLE;
        }

        if (delivery.refundStep() == OperationStep.IN_PROGRESS) {
            logUncertain(delivery, "返金結果が不明なため自動再試行しません");
            return ReturnResult.UNCERTAIN;
        }

        if (delivery.refundStep() == OperationStep.PENDING) {
            delivery.setRefundStep(OperationStep.IN_PROGRESS);
            // The step could not be recorded, so no refund is attempted and the whole step is
            // retried later.
            if (!persistDelivery(delivery)) {
                delivery.setRefundStep(OperationStep.PENDING);
                scheduleReturnRetry(delivery);
                return ReturnResult.RETRYING;
            }

            OfflinePlayer sender = Bukkit.getOfflinePlayer(delivery.senderId());
            EconomyManager.PaymentResult refund =
                    economyManager.refund(sender, delivery.cost());
            // After a failed refund the step goes back to PENDING and is retried; if that cannot
            // be written the stored record still says IN_PROGRESS, so memory is set to match and
            // the result is UNCERTAIN.
            if (!refund.successful()) {
                delivery.setRefundStep(OperationStep.PENDING);
                if (!persistDelivery(delivery)) {
                    delivery.setRefundStep(OperationStep.IN_PROGRESS);
                } else {
                    scheduleReturnRetry(delivery);
                }
                plugin.getLogger().severe(
                        delivery.senderName()
                                + " への配送料金返金に失敗しました: "
                                + refund.errorMessage());

                Player online = sender.getPlayer();
                if (online != null) {
                    messages.send(
                            online,
                            "delivery.refund-failed",
                            "cost", economyManager.displayAmount(delivery.cost()),
                            "error", refund.errorMessage());
                }
                return delivery.refundStep() == OperationStep.IN_PROGRESS
                        ? ReturnResult.UNCERTAIN
                        : ReturnResult.RETRYING;
            }
            // DONE is not written on its own; it is captured when queueReturnAndComplete replaces
            // the record. Until then the stored record says IN_PROGRESS, so a restart lists it for
            // review rather than refunding twice.
            delivery.setRefundStep(OperationStep.DONE);
        }

        return queueReturnAndComplete(delivery);
    }

    /**
     * Replaces the delivery record with a pending return in one store call; only on success is the
     * delivery dropped from memory, and the item is handed to the sender right away when they are
     * online. On failure processReturn is scheduled again.
     */
    private ReturnResult queueReturnAndComplete(Delivery delivery) {
        boolean saved = store.replaceDeliveryWithReturn(
                delivery.id(),
                new DeliveryStore.StoredReturn(
                        delivery.id(),
                        delivery.item().clone(),
                        ReturnState.PENDING.name()),
                delivery.senderId());
        if (!saved) {
            scheduleReturnRetry(delivery);
            return ReturnResult.RETRYING;
        }
        cancelDeliveryTask(delivery);
        dequeueDelivery(delivery);
        deliveriesById.remove(delivery.id(), delivery);

        Player sender = Bukkit.getPlayer(delivery.senderId());
        if (sender != null && sender.isOnline()) {
            deliverStoredReturns(sender, true);
        }
        return ReturnResult.COMPLETED;
    }

    /**
     * Hands over PENDING returns in stored order and stops at the first that does not fit. Each is
     * marked DELIVERING before the item is given, so a crash mid-give leaves a record that is
     * audited instead of given again. immediate picks a single notice instead of a count.
     */
    private void deliverStoredReturns(Player player, boolean immediate) {
        List<StoredReturn> returns = loadStoredReturns(player.getUniqueId());
        int delivered = 0;

        for (StoredReturn stored : returns) {
            // DELIVERING records are skipped; they are settled only by an administrator.
            if (stored.state() != ReturnState.PENDING) {
                continue;
            }
            if (!canFitItem(player, stored.item())) {
                messages.send(player, "delivery.stored-return-inventory-full");
                break;
            }
            if (!store.updateReturnState(
                    stored.id(),
                    ReturnState.DELIVERING.name())) {
                break;
            }
            if (giveItem(player, stored.item())) {
                delivered++;
                if (!store.deleteReturn(stored.id())) {
                    plugin.getLogger().severe(
                            player.getName() + " へ返却済みのアイテム "
                                    + stored.id()
                                    + " を台帳から削除できませんでした。DELIVERINGのまま保持します。");
                    messages.send(player, "delivery.admin-review-player", "count", "1");
                }
            } else {
                // giveItem already restored the inventory, so the return is put back to PENDING to
                // be offered again later.
                if (!store.updateReturnState(
                        stored.id(),
                        ReturnState.PENDING.name())) {
                    plugin.getLogger().severe(
                            "返却アイテム " + stored.id()
                                    + " のインベントリ変更を戻しましたが、台帳状態を戻せませんでした。");
                }
                messages.send(player, "delivery.stored-return-inventory-full");
                break;
            }
        }

        if (delivered > 0) {
            if (immediate) {
                messages.send(player, "delivery.item-returned");
            } else {
                messages.send(
                        player,
                        "delivery.stored-returns",
                        "count", Integer.toString(delivered));
            }
        }
    }

    /**
     * Converts stored returns, mapping a missing or unknown state to DELIVERING so such records
     * are skipped by deliverStoredReturns and appear in the review list.
     */
    private List<StoredReturn> loadStoredReturns(UUID playerId) {
        List<StoredReturn> returns = new ArrayList<>();
        for (DeliveryStore.StoredReturn stored : store.loadReturns(playerId)) {
            ReturnState state = parseEnum(
                    ReturnState.class,
                    stored.state(),
                    ReturnState.DELIVERING);
            returns.add(new StoredReturn(
                    stored.id(),
                    stored.item().clone(),
                    state));
        }
        return returns;
    }

    /**
     * Only logs returns left in DELIVERING; they are not redistributed, and they appear in the
     * administrator list.
     */
    private void auditInterruptedStoredReturns() {
        for (DeliveryStore.OwnedStoredReturn owned : store.loadAllReturns()) {
            ReturnState state = parseEnum(
                    ReturnState.class,
                    owned.record().state(),
                    ReturnState.DELIVERING);
            if (state == ReturnState.DELIVERING) {
                plugin.getLogger().severe(
                        "返却アイテム " + owned.record().id()
                                + " (プレイヤー: " + owned.playerId()
                                + ") は配布結果が不明です。複製防止のため自動再配布しません。");
            }
        }
    }

    /**
     * Estimates space from storage slots: an empty slot counts as a full stack of the item, a
     * similar stack counts its free room. Example: 100 items with stack size 64, a similar stack
     * of 40 frees 24 leaving 76, one empty slot leaves 12, a second empty slot returns true.
     */
    private boolean canFitItem(Player player, ItemStack item) {
        int remaining = item.getAmount();

        for (ItemStack slot : player.getInventory().getStorageContents()) {
            if (slot == null || slot.getType().isAir()) {
                remaining -= item.getMaxStackSize();
            } else if (slot.isSimilar(item)) {
                remaining -= Math.max(0, slot.getMaxStackSize() - slot.getAmount());
            }

            if (remaining <= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Snapshots cloned storage contents, then adds a clone of the item. If any leftover remains or
     * adding throws, the snapshot is restored so partial additions are undone; returns true only
     * when everything fit.
     */
    private boolean giveItem(Player player, ItemStack item) {
        ItemStack[] previousContents = Arrays.stream(player.getInventory().getStorageContents())
                .map(stack -> stack == null ? null : stack.clone())
                .toArray(ItemStack[]::new);
        try {
            Map<Integer, ItemStack> leftover = player.getInventory()
                    .addItem(item.clone());
            if (leftover.isEmpty()) {
                return true;
            }
        } catch (RuntimeException exception) {
            plugin.getLogger().warning(
                    player.getName()
                            + " への配送アイテム追加に失敗しました: "
                            + exception.getMessage());
        }
        player.getInventory().setStorageContents(previousContents);
        return false;
    }

    /**
     * Builds a menu button whose name comes from the message key.
     */
    private ItemStack menuItem(Material material, String key) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.customName(messages.component(key));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Uses the item's custom name when present, otherwise a translatable name from the material,
     * so each viewer sees their own language.
     */
    private Component itemName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();

        if (meta.hasCustomName() && meta.customName() != null) {
            return meta.customName();
        }

        return Component.translatable(item.getType().translationKey());
    }

    /**
     * nextDelivery also prunes stale ids from the front of the queue as a side effect.
     */
    private void notifyMore(Player recipient) {
        if (nextDelivery(recipient.getUniqueId()) != null) {
            messages.send(recipient, "delivery.more-pending");
        }
    }

    private void enqueueDelivery(Delivery delivery) {
        queuesByRecipient
                .computeIfAbsent(delivery.recipientId(), ignored -> new ArrayDeque<>())
                .addLast(delivery.id());
    }

    /**
     * Drops the queue itself when it becomes empty so queuesByRecipient only holds recipients with
     * entries.
     */
    private void dequeueDelivery(Delivery delivery) {
        Deque<UUID> queue = queuesByRecipient.get(delivery.recipientId());
        if (queue == null) {
            return;
        }

        queue.remove(delivery.id());
        if (queue.isEmpty()) {
            queuesByRecipient.remove(delivery.recipientId());
        }
    }

    /**
     * A delivery has one task slot, holding whichever timer or retry task is active, so cancelling
     * here also stops pending retries.
     */
    private void cancelDeliveryTask(Delivery delivery) {
        if (delivery.expirationTask() != null) {
            delivery.expirationTask().cancel();
            delivery.setExpirationTask(null);
        }
    }

    /**
     * Drops ids at the head that are gone or no longer PENDING and returns the first valid one;
     * stale ids behind it stay until they reach the head. The queue is removed once emptied.
     */
    private Delivery nextDelivery(UUID recipientId) {
        Deque<UUID> queue = queuesByRecipient.get(recipientId);

        if (queue == null) {
            return null;
        }

        while (!queue.isEmpty()) {
            Delivery delivery = deliveriesById.get(queue.peekFirst());

            if (delivery != null && delivery.state() == DeliveryState.PENDING) {
                return delivery;
            }

            queue.removeFirst();
        }

        queuesByRecipient.remove(recipientId);
        return null;
    }

    /**
     * Read-only view that skips stale ids without removing them.
     */
    private List<Delivery> pendingDeliveries(UUID recipientId) {
        Deque<UUID> queue = queuesByRecipient.get(recipientId);

        if (queue == null) {
            return List.of();
        }

        List<Delivery> deliveries = new ArrayList<>();

        for (UUID deliveryId : queue) {
            Delivery delivery = deliveriesById.get(deliveryId);

            if (delivery != null && delivery.state() == DeliveryState.PENDING) {
                deliveries.add(delivery);
            }
        }

        return deliveries;
    }

    /**
     * A deadline already in the past gives zero, which millisToTicks raises to 1 tick, so expiry
     * runs on the next tick.
     */
    private void scheduleExpiration(Delivery delivery) {
        if (shuttingDown) {
            return;
        }

        long remainingMillis = Math.max(0, delivery.expiresAt() - System.currentTimeMillis());
        BukkitTask task = Bukkit.getScheduler().runTaskLater(
                plugin,
                () -> expire(delivery),
                millisToTicks(remainingMillis));
        delivery.setExpirationTask(task);
    }

    /**
     * Replaces whatever task the delivery holds with a delayed expiry attempt, only while the
     * delivery is still PENDING.
     */
    private void scheduleExpirationRetry(Delivery delivery) {
        if (shuttingDown || delivery.state() != DeliveryState.PENDING) {
            return;
        }

        cancelDeliveryTask(delivery);
        BukkitTask task = Bukkit.getScheduler().runTaskLater(
                plugin,
                () -> expire(delivery),
                STORAGE_RETRY_TICKS);
        delivery.setExpirationTask(task);
    }

    /**
     * Retries processReturn after STORAGE_RETRY_TICKS, only while the delivery is RETURNING.
     */
    private void scheduleReturnRetry(Delivery delivery) {
        if (shuttingDown || delivery.state() != DeliveryState.RETURNING) {
            return;
        }

        cancelDeliveryTask(delivery);
        BukkitTask task = Bukkit.getScheduler().runTaskLater(
                plugin,
                () -> processReturn(delivery),
                STORAGE_RETRY_TICKS);
        delivery.setExpirationTask(task);
    }

    /**
     * Applies only to administrator refunds whose refund is DONE; each failed cleanup run
     * schedules the next one.
     */
    private void scheduleAdminCleanupRetry(Delivery delivery) {
        if (shuttingDown || !isAdminRefundState(delivery.state())
                || delivery.refundStep() != OperationStep.DONE) {
            return;
        }

        cancelDeliveryTask(delivery);
        BukkitTask task = Bukkit.getScheduler().runTaskLater(
                plugin,
                () -> {
                    if (!completeAdminRefundCleanup(delivery)) {
                        // 後処理が失敗したら再度予約する。
                        scheduleAdminCleanupRetry(delivery);
                    }
                },
                STORAGE_RETRY_TICKS);
        delivery.setExpirationTask(task);
    }

    /**
     * Retries finishCancelledCreation until the record is stored as CANCELLED and deleted.
     */
    private void scheduleCancelledCleanupRetry(Delivery delivery) {
        if (shuttingDown || delivery.state() != DeliveryState.CANCELLED) {
            return;
        }
        cancelDeliveryTask(delivery);
        BukkitTask task = Bukkit.getScheduler().runTaskLater(
                plugin,
                () -> finishCancelledCreation(delivery),
                STORAGE_RETRY_TICKS);
        delivery.setExpirationTask(task);
    }

    /**
     * The state is checked when scheduling and again when the task runs, since an administrator
     * may have resolved the delivery meanwhile. The task writes PENDING and activates the
     * delivery, or rolls back to CREATING and reschedules.
     */
    private void schedulePaidCreationRetry(Delivery delivery) {
        if (shuttingDown || delivery.state() != DeliveryState.CREATING
                || delivery.paymentStep() != OperationStep.DONE
                || deliveriesById.get(delivery.id()) != delivery) {
            return;
        }
        cancelDeliveryTask(delivery);
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (delivery.state() != DeliveryState.CREATING
                    || delivery.paymentStep() != OperationStep.DONE
                    || deliveriesById.get(delivery.id()) != delivery) {
                return;
            }
            delivery.setState(DeliveryState.PENDING);
            if (persistDelivery(delivery)) {
                // The field still points at this finished task; it is cleared before activation
                // schedules the expiry timer.
                delivery.setExpirationTask(null);
                activatePaidDelivery(delivery, System.currentTimeMillis());
            } else {
                delivery.setState(DeliveryState.CREATING);
                schedulePaidCreationRetry(delivery);
            }
        }, STORAGE_RETRY_TICKS);
        delivery.setExpirationTask(task);
    }

    /**
     * Writes a snapshot of every field with enums as their names, and returns the store's success
     * flag, which every caller checks before moving on.
     */
    private boolean persistDelivery(Delivery delivery) {
        return store.saveDelivery(new DeliveryStore.StoredDelivery(
                delivery.id(),
                delivery.senderId(),
                delivery.senderName(),
                delivery.recipientId(),
                delivery.recipientName(),
                delivery.item().clone(),
                delivery.cost(),
                delivery.expiresAt(),
                delivery.state().name(),
                delivery.paymentStep().name(),
                delivery.refundStep().name()));
    }

    private boolean deleteDeliveryData(Delivery delivery) {
        return store.deleteDelivery(delivery.id());
    }

    /**
     * Two passes: the first builds every record into the map so limits and identity checks see all
     * of them, the second acts per state. Unparseable state becomes ACCEPTING and unparseable
     * steps IN_PROGRESS, which isUncertain flags for review. A record that throws while building
     * is only logged and stays in the file unloaded.
     */
    private void recoverInterruptedDeliveries() {
        List<Delivery> recovered = new ArrayList<>();
        for (DeliveryStore.StoredDelivery stored : store.loadDeliveries()) {
            try {
                DeliveryState state = parseEnum(
                        DeliveryState.class,
                        stored.state(),
                        DeliveryState.ACCEPTING);
                OperationStep paymentStep = parseEnum(
                        OperationStep.class,
                        stored.paymentStep(),
                        OperationStep.IN_PROGRESS);
                OperationStep refundStep = parseEnum(
                        OperationStep.class,
                        stored.refundStep(),
                        OperationStep.IN_PROGRESS);
                // Invalid combinations are forced to the same uncertain values as unparseable
                // ones.
                if (!isValidRecoveredCombination(state, paymentStep, refundStep)) {
                    // 不正な組合せは自動処理せず、管理者確認の対象として扱う。
                    plugin.getLogger().severe(
                            "配送 " + stored.id()
                                    + " の状態組合せが不正です ("
                                    + stored.state() + "/"
                                    + stored.paymentStep() + "/"
                                    + stored.refundStep()
                                    + ")。自動処理せず管理者確認へ隔離します。");
                    state = DeliveryState.ACCEPTING;
                    paymentStep = OperationStep.IN_PROGRESS;
                    refundStep = OperationStep.IN_PROGRESS;
                }
                Delivery delivery = new Delivery(
                        stored.id(),
                        stored.senderId(),
                        stored.senderName(),
                        stored.recipientId(),
                        stored.recipientName(),
                        stored.item().clone(),
                        stored.cost(),
                        stored.expiresAt(),
                        state,
                        paymentStep,
                        refundStep);
                deliveriesById.put(delivery.id(), delivery);
                recovered.add(delivery);
            } catch (RuntimeException exception) {
                plugin.getLogger().severe(
                        "配送 " + stored.id()
                                + " を復元できないため台帳に隔離しています: "
                                + exception.getMessage());
            }
        }

        for (Delivery delivery : recovered) {
            switch (delivery.state()) {
                case CREATING -> recoverCreating(delivery);
                case PENDING -> {
                    // Enqueued before beginReturn because the transition removes the id from the
                    // queue.
                    enqueueDelivery(delivery);
                    if (delivery.expiresAt() <= System.currentTimeMillis()) {
                        beginReturn(delivery);
                    } else {
                        scheduleExpiration(delivery);
                    }
                }
                // Refund PENDING or DONE resumes in processReturn, with DONE skipping the refund;
                // IN_PROGRESS may already have refunded, so it is left for review.
                case RETURNING -> {
                    if (delivery.refundStep() == OperationStep.IN_PROGRESS) {
                        logUncertain(delivery, "返金の成否が不明なため自動処理しません");
                    } else {
                        processReturn(delivery);
                    }
                }
                case ACCEPTING -> logUncertain(
                        delivery,
                        "受取人へアイテムを渡したか不明なため自動処理しません");
                case ADMIN_REFUNDING, ADMIN_REFUNDING_AND_RETURNING -> {
                    if (delivery.refundStep() == OperationStep.DONE) {
                        if (!completeAdminRefundCleanup(delivery)) {
                            scheduleAdminCleanupRetry(delivery);
                        }
                    } else {
                        logUncertain(
                                delivery,
                                "管理者による返金の成否が不明なため自動処理しません");
                    }
                }
                case CANCELLED -> finishCancelledCreation(delivery);
            }
        }
    }

    /**
     * Allowed combinations: CREATING with no refund; PENDING and ACCEPTING paid with no refund;
     * RETURNING paid; administrator refunds in progress or done; CANCELLED either unpaid and
     * unrefunded, or paid and refunded.
     */
    private boolean isValidRecoveredCombination(
            DeliveryState state,
            OperationStep paymentStep,
            OperationStep refundStep) {

        return switch (state) {
            case CREATING -> refundStep == OperationStep.PENDING;
            case PENDING, ACCEPTING -> paymentStep == OperationStep.DONE
                    && refundStep == OperationStep.PENDING;
            case RETURNING -> paymentStep == OperationStep.DONE;
            case ADMIN_REFUNDING, ADMIN_REFUNDING_AND_RETURNING ->
                    refundStep == OperationStep.IN_PROGRESS
                            || refundStep == OperationStep.DONE;
            case CANCELLED -> (paymentStep == OperationStep.PENDING
                            && refundStep == OperationStep.PENDING)
                    || (paymentStep == OperationStep.DONE
                            && refundStep == OperationStep.DONE);
        };
    }

    /**
     * Payment PENDING means no money was taken, so the record is deleted; if the delete fails it
     * stays in memory and in the file as is. Any other payment step is logged for review.
     */
    private void recoverCreating(Delivery delivery) {
        if (delivery.paymentStep() == OperationStep.PENDING) {
            if (deleteDeliveryData(delivery)) {
                deliveriesById.remove(delivery.id(), delivery);
            }
            return;
        }

        logUncertain(delivery, "課金の成否が不明なため自動返金しません");
    }

    /**
     * Logs at severe level with both player names and points to the administrator list command.
     */
    private void logUncertain(Delivery delivery, String reason) {
        plugin.getLogger().severe(
                "配送 " + delivery.id()
                        + " (送信者: " + delivery.senderName()
                        + ", 受取人: " + delivery.recipientName()
                        + ") は処理結果が不明です。"
                        + reason
                        + "。/delivery admin list で確認してください。");
    }

    /**
     * Clamps to at least one second before conversion.
     */
    private static long positiveSecondsToMillis(long seconds) {
        return secondsToMillis(Math.max(1, seconds));
    }

    private static long nonNegativeSecondsToMillis(long seconds) {
        return secondsToMillis(Math.max(0, seconds));
    }

    /**
     * Saturates at Long.MAX_VALUE instead of overflowing on huge configured values.
     */
    private static long secondsToMillis(long seconds) {
        if (seconds > Long.MAX_VALUE / 1000L) {
            return Long.MAX_VALUE;
        }
        return seconds * 1000L;
    }

    /**
     * Saturates at Long.MAX_VALUE when adding the delay to the current time would overflow, so
     * deadlines stay in the future.
     */
    private static long safeDeadline(long delayMillis) {
        long now = System.currentTimeMillis();
        if (delayMillis > Long.MAX_VALUE - now) {
            return Long.MAX_VALUE;
        }
        return now + delayMillis;
    }

    /**
     * Rounds up to whole seconds: 3800 gives 4, 3000 gives 3, negative input gives 0.
     */
    private static long ceilMillisToSeconds(long millis) {
        long nonNegative = Math.max(0, millis);
        return nonNegative / 1000L
                + (nonNegative % 1000L == 0L ? 0L : 1L);
    }

    /**
     * Rounds up to 50 ms ticks with a minimum of 1, e.g. 60000 ms gives 1200 ticks and 1 ms gives
     * 1; at or above the threshold it returns Long.MAX_VALUE.
     */
    private static long millisToTicks(long millis) {
        if (millis >= 461168601842738787L) {
            return Long.MAX_VALUE;
        }
        return Math.max(1L, (millis + 49L) / 50L);
    }

    /**
     * Returns the fallback for null or unknown names; callers pass fallbacks that send unreadable
     * records to administrator review.
     */
    private static <E extends Enum<E>> E parseEnum(
            Class<E> type,
            String value,
            E fallback) {

        if (value == null) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    /**
     * Lifecycle of a delivery: created and being paid, waiting for the recipient, being handed
     * over, being returned, under administrator refund, or cancelled before payment.
     */
    private enum DeliveryState {
        CREATING,
        PENDING,
        ACCEPTING,
        RETURNING,
        ADMIN_REFUNDING,
        ADMIN_REFUNDING_AND_RETURNING,
        CANCELLED
    }

    /**
     * IN_PROGRESS is written before an external money call, so finding it after a restart means
     * the outcome is unknown.
     */
    private enum OperationStep {
        PENDING,
        IN_PROGRESS,
        DONE
    }

    /**
     * DELIVERING is written before a return item is given; records left in it are never handed out
     * automatically.
     */
    private enum ReturnState {
        PENDING,
        DELIVERING
    }

    /**
     * Outcome of a return attempt: queued, waiting for a storage or refund retry, refund outcome
     * unknown, or no longer a PENDING delivery in the map.
     */
    private enum ReturnResult {
        COMPLETED,
        RETRYING,
        UNCERTAIN,
        NOT_AVAILABLE
    }

    /**
     * Mutable delivery record shared by the map, queues, menus and tasks; several checks compare
     * it by identity with the map entry. The item is kept as given, and callers pass clones.
     */
    private static final class Delivery {
        private final UUID id;
        private final UUID senderId;
        private final String senderName;
        private final UUID recipientId;
        private final String recipientName;
        private final ItemStack item;
        private final double cost;
        private final long expiresAt;

        private DeliveryState state;
        private OperationStep paymentStep;
        private OperationStep refundStep;
        /**
         * Holds whichever timer or retry task is active, not only the expiry timer.
         */
        private BukkitTask expirationTask;

        private Delivery(
                UUID id,
                UUID senderId,
                String senderName,
                UUID recipientId,
                String recipientName,
                ItemStack item,
                double cost,
                long expiresAt,
                DeliveryState state,
                OperationStep paymentStep,
                OperationStep refundStep) {

            this.id = id;
            this.senderId = senderId;
            this.senderName = senderName;
            this.recipientId = recipientId;
            this.recipientName = recipientName;
            this.item = item;
            this.cost = cost;
            this.expiresAt = expiresAt;
            this.state = state;
            this.paymentStep = paymentStep;
            this.refundStep = refundStep;
        }

        public UUID id() {
            return id;
        }

        public UUID senderId() {
            return senderId;
        }

        public String senderName() {
            return senderName;
        }

        public UUID recipientId() {
            return recipientId;
        }

        public String recipientName() {
            return recipientName;
        }

        public ItemStack item() {
            return item;
        }

        public double cost() {
            return cost;
        }

        public long expiresAt() {
            return expiresAt;
        }

        public DeliveryState state() {
            return state;
        }

        public void setState(DeliveryState state) {
            this.state = state;
        }

        public OperationStep paymentStep() {
            return paymentStep;
        }

        public void setPaymentStep(OperationStep paymentStep) {
            this.paymentStep = paymentStep;
        }

        public OperationStep refundStep() {
            return refundStep;
        }

        public void setRefundStep(OperationStep refundStep) {
            this.refundStep = refundStep;
        }

        public BukkitTask expirationTask() {
            return expirationTask;
        }

        public void setExpirationTask(BukkitTask expirationTask) {
            this.expirationTask = expirationTask;
        }
    }

    /**
     * Snapshot of a prompt: recipient, cloned item and fee, checked against current values in
     * confirm, plus the expiry deadline, action token and expiry task used for cleanup.
     */
    private static final class PendingDeliveryConfirmation {
        private final UUID recipientId;
        private final String recipientName;
        private final ItemStack item;
        private final double cost;
        private final long expiresAt;
        private long actionToken;
        private BukkitTask expirationTask;

        private PendingDeliveryConfirmation(
                UUID recipientId,
                String recipientName,
                ItemStack item,
                double cost,
                long expiresAt) {
            this.recipientId = recipientId;
            this.recipientName = recipientName;
            this.item = item;
            this.cost = cost;
            this.expiresAt = expiresAt;
        }

        public UUID recipientId() {
            return recipientId;
        }

        public String recipientName() {
            return recipientName;
        }

        public ItemStack item() {
            return item;
        }

        public double cost() {
            return cost;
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
     * In-memory view of a stored return with its state already parsed.
     */
    private record StoredReturn(UUID id, ItemStack item, ReturnState state) {
    }

    /**
     * Menu holder carrying the delivery id; the click and drag handlers recognise the menu by this
     * type.
     */
    private static final class DeliveryMenu implements InventoryHolder {
        private final UUID deliveryId;
        private Inventory inventory;

        private DeliveryMenu(UUID deliveryId) {
            this.deliveryId = deliveryId;
        }

        public UUID deliveryId() {
            return deliveryId;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }
    }
}
