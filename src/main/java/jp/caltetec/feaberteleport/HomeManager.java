/*
 * Keeps each player's home locations in homes.yml under "players.<uuid>.homes.<lower-cased name>"
 * and charges a rising price for each new home through a two-step confirmation. requestSetHome
 * checks storage, the home limit and any pending confirmation for the same name, then quotes a
 * price; createConfirmation records a pending entry, registers callbacks, sends a clickable prompt
 * and schedules an expiry task. confirm checks expiry, storage, limit and price again, withdraws
 * the money and writes the location, refunding if the write cannot be saved. Every write goes
 * through save, and one failed load or save refuses all later writes.
 */
package jp.caltetec.feaberteleport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * ホーム地点の保存・検証・有料設定・削除を扱うサービスです。
 */
public final class HomeManager {
    private final FeaberTeleportPlugin plugin;
    private final EconomyManager economyManager;
    private final MessageManager messages;
    private final PendingActionRegistry pendingActions;
    private final File file;
    private final YamlConfiguration data;
    /**
     * False when homes.yml failed to load or a save failed; nothing sets it back to true, so
     * writes stay refused for the life of this instance while reads keep using the in-memory data.
     */
    private boolean storageWritable;
    private final double initialCost;
    private final double costMultiplier;
    private final long confirmationTimeoutMillis;
    /**
     * At most one pending confirmation per player, keyed by UUID; removals use remove(key, value),
     * so a late timer or callback for an older confirmation cannot drop a newer one.
     */
    private final Map<UUID, PendingSetHomeConfirmation> pendingConfirmations = new HashMap<>();

    public HomeManager(FeaberTeleportPlugin plugin, EconomyManager economyManager, MessageManager messages,
            PendingActionRegistry pendingActions) {
        this.plugin = plugin;
        this.economyManager = economyManager;
        this.messages = messages;
        this.pendingActions = pendingActions;
        this.file = new File(plugin.getDataFolder(), "homes.yml");
        YamlConfiguration loaded = new YamlConfiguration();
        boolean writable = true;
        // A missing file is not an error: the manager starts with empty data and saving stays
        // enabled.
        if (file.exists()) {
            try {
                loaded.load(file);
            } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
                // Loading failed, so the manager continues with empty data and disables saving;
                // otherwise the first save would replace the unreadable file with an empty one.
                writable = false;
                loaded = new YamlConfiguration();
                plugin.getLogger().log(Level.SEVERE, "homes.yml を読み込めませんでした。破損した原本を保護するため、再起動までホームの保存を停止します。", exception);
            }
        }
        this.data = loaded;
        this.storageWritable = writable;
        double configuredInitialCost = plugin.getConfig().getDouble("sethome-initial-cost", 500.0D);
        // NaN, infinite or negative values fall back to 500.
        if (!Double.isFinite(configuredInitialCost) || configuredInitialCost < 0.0D) {
            plugin.getLogger().warning("sethome-initial-cost が不正なため、初期料金を500にしました。");
            configuredInitialCost = 500.0D;
        }
        double configuredMultiplier = plugin.getConfig().getDouble("sethome-cost-multiplier", 2.0D);
        // Values below 1 are rejected, so a later home never costs less than an earlier one; NaN
        // and infinity fall back to 2 as well.
        if (!Double.isFinite(configuredMultiplier) || configuredMultiplier < 1.0D) {
            plugin.getLogger().warning("sethome-cost-multiplier が不正なため、倍率を2にしました。");
            configuredMultiplier = 2.0D;
        }
        this.initialCost = configuredInitialCost;
        this.costMultiplier = configuredMultiplier;
        this.confirmationTimeoutMillis = TimeMath.positiveSecondsToMillis(
                plugin.getConfig().getLong("sethome-confirm-timeout-seconds", 15L));
    }

    /**
     * ホーム名が安全な範囲の文字だけで構成されているかを判定します。
     *
     * @param name 判定するホーム名
     * @return 利用可能な名前であれば true
     */
    public boolean isValidName(String name) {
        // Allows 1 to 32 characters, each a Unicode letter, digit, underscore or hyphen; null is
        // rejected, and '.', the configuration path separator, can never appear in the key.
        return name != null && name.matches("[\\p{L}\\p{N}_-]{1,32}");
    }

    /**
     * 指定したホームが存在するかを判定します。
     *
     * @param playerId プレイヤーのUUID
     * @param name ホーム名
     * @return 存在する場合は true
     */
    public boolean hasHome(UUID playerId, String name) {
        return getHome(playerId, name) != null;
    }

    /**
     * 保存済みホーム座標を取得します。
     *
     * @param playerId プレイヤーのUUID
     * @param name ホーム名
     * @return 存在しないか座標が破損している場合は null
     */
    public Location getHome(UUID playerId, String name) {
        // The name is lower-cased first, so "Base" and "base" are the same home; getLocation gives
        // null both for an absent path and for a value that is not a Location.
        return data.getLocation(path(playerId, normalize(name)));
    }

    /**
     * ホーム上限と保留中の確認状態を調べ、必要に応じて料金確認を表示します。
     *
     * @param player 実行プレイヤー
     * @param name ホーム名
     * @param maxHomes ホーム上限（0以下は無制限）
     * @return 処理結果
     */
    public SetHomeRequestResult requestSetHome(Player player, String name, int maxHomes) {
        // Stops before any quote is made, so a player is never asked to confirm a price for a home
        // that could not be saved.
        if (!ensureStorageWritable(player)) {
            return SetHomeRequestResult.SAVE_FAILED;
        }
        // Replacing an existing home neither counts toward the limit nor adds a slot to the price.
        boolean overwrite = hasHome(player.getUniqueId(), name);
        int currentHomeCount = getHomeNames(player.getUniqueId()).size();
        // A maxHomes of 0 or less means no limit; with maxHomes 3 and three homes already saved, a
        // new name is refused, but reusing an existing name goes through.
        if (!overwrite && maxHomes > 0 && currentHomeCount >= maxHomes) {
            messages.send(player, "home.limit-reached", "max", Integer.toString(maxHomes));
            return SetHomeRequestResult.HANDLED;
        }
        PendingSetHomeConfirmation current = pendingConfirmations.get(player.getUniqueId());
        // Running /sethome again with the same name, which is what the prompt's button does,
        // confirms the pending quote instead of making a new one; the match uses lower-cased
        // names.
        if (current != null && current.normalizedName().equals(normalize(name))) {
            confirm(player, current, maxHomes);
            return SetHomeRequestResult.HANDLED;
        }
        // With defaults of 500 and 2 and two saved homes, a new home is slot 3 and costs 500 × 2²
        // = 2000, while replacing one is slot 2 and costs 1000.
        int quoteSlot = overwrite ? currentHomeCount : currentHomeCount + 1;
        double cost = calculateSetHomeCost(quoteSlot);
        if (!checkBalance(player, cost)) {
            return SetHomeRequestResult.HANDLED;
        }
        // Any earlier confirmation for this player is overwritten in the map by put; its own
        // expiry task later finds its entry gone and sends nothing.
        createConfirmation(player, name, cost);
        return SetHomeRequestResult.HANDLED;
    }

    /**
     * 保留中のホーム設定確認を確定します。
     *
     * @param player 実行プレイヤー
     * @param maxHomes ホーム上限（0以下は無制限）
     * @return 保留中確認を処理した場合は true
     */
    public boolean confirmPending(Player player, int maxHomes) {
        // Confirms whatever is pending for the player, whatever its name; false tells the caller
        // that nothing was pending.
        PendingSetHomeConfirmation confirmation = pendingConfirmations.get(player.getUniqueId());
        if (confirmation == null) {
            return false;
        }
        confirm(player, confirmation, maxHomes);
        return true;
    }

    private void createConfirmation(Player player, String name, double cost) {
        // Stores the name as typed for messages and the button, and the lower-cased name for
        // matching.
        PendingSetHomeConfirmation confirmation = new PendingSetHomeConfirmation(name, normalize(name), cost,
                TimeMath.safeDeadline(confirmationTimeoutMillis));
        // Registers an accept callback and a replace callback with the shared registry. The accept
        // callback looks the player up again by UUID and reads max-homes from the config at that
        // moment, so it works with current values.
        long token = pendingActions.register(
                player.getUniqueId(),
                () -> {
                    Player online = Bukkit.getPlayer(player.getUniqueId());
                    if (online != null) {
                        confirm(online, confirmation, plugin.getConfig().getInt("max-homes", 0));
                    }
                },
                () -> replaceConfirmation(player.getUniqueId(), confirmation));
        // The token is stored so removeConfirmation and expireConfirmation can unregister exactly
        // this action.
        confirmation.setActionToken(token);
        pendingConfirmations.put(player.getUniqueId(), confirmation);
        // The seconds shown are whole seconds of the timeout, for example 15000 ms gives 15.
        Component prompt = messages.component("home.confirmation-prompt",
                "name", name,
                "cost", economyManager.displayAmount(cost),
                "seconds", Long.toString(confirmationTimeoutMillis / 1000L))
                .append(Component.space())
                .append(messages.component("home.confirmation-button")
                        .clickEvent(ClickEvent.runCommand("/sethome " + name)));
        player.sendMessage(messages.withPrefix(prompt));
        // The timer is only a backstop for the timeout message; confirm compares the clock with
        // expiresAt itself, so an acceptance after the deadline expires even if the task has not
        // run yet.
        confirmation.setExpirationTask(Bukkit.getScheduler().runTaskLater(plugin,
                () -> expireConfirmation(player.getUniqueId(), confirmation),
                TimeMath.ceilMillisToTicks(confirmationTimeoutMillis)));
    }

    /**
     * Everything is checked again because homes, balance, storage and the price may have changed
     * while the confirmation waited.
     */
    private void confirm(Player player, PendingSetHomeConfirmation confirmation, int maxHomes) {
        if (System.currentTimeMillis() >= confirmation.expiresAt()) {
            expireConfirmation(player.getUniqueId(), confirmation);
            return;
        }
        if (!ensureStorageWritable(player)) {
            removeConfirmation(player.getUniqueId(), confirmation);
            return;
        }
        boolean overwrite = hasHome(player.getUniqueId(), confirmation.name());
        int currentHomeCount = getHomeNames(player.getUniqueId()).size();
        // Another home may have been saved since the quote, so the limit is enforced again here.
        if (!overwrite && maxHomes > 0 && currentHomeCount >= maxHomes) {
            removeConfirmation(player.getUniqueId(), confirmation);
            messages.send(player, "home.limit-reached", "max", Integer.toString(maxHomes));
            return;
        }
        int quoteSlot = overwrite ? currentHomeCount : currentHomeCount + 1;
        double currentCost = calculateSetHomeCost(quoteSlot);
        // Prices are compared exactly. On a change the old confirmation is dropped and nothing is
        // charged; a new confirmation at the new price is offered only if the player can afford
        // it.
        if (Double.compare(currentCost, confirmation.cost()) != 0) {
            removeConfirmation(player.getUniqueId(), confirmation);
            messages.send(player, "home.confirmation-price-changed", "cost",
                    economyManager.displayAmount(currentCost));
            if (checkBalance(player, currentCost)) {
                createConfirmation(player, confirmation.name(), currentCost);
            }
            return;
        }
        // The confirmation is removed before any money moves, so a second confirm, such as a
        // double click, finds nothing pending and cannot charge twice.
        removeConfirmation(player.getUniqueId(), confirmation);
        if (!checkBalance(player, currentCost)) {
            return;
        }
        EconomyManager.PaymentResult payment = economyManager.withdraw(player, currentCost);
        if (!payment.successful()) {
            messages.send(player, "home.payment-failed", "cost", economyManager.displayAmount(currentCost),
                    "error", payment.errorMessage());
            return;
        }
        // The home is saved at the player's position when they confirm, not where they stood when
        // the quote was made.
        WriteResult writeResult = setHome(player.getUniqueId(), confirmation.name(), player.getLocation());
        // The money has already been withdrawn, so a failed save triggers a refund of the same
        // amount; if that also fails, it is logged as severe and the player is told the error.
        if (writeResult == WriteResult.SAVE_FAILED) {
            EconomyManager.PaymentResult refund = economyManager.refund(player, currentCost);
            if (refund.successful()) {
                messages.send(player, "home.save-failed-refunded", "cost",
                        economyManager.displayAmount(currentCost));
            } else {
                plugin.getLogger().severe(player.getName() + " へのホーム設定料金返金に失敗しました: "
                        + refund.errorMessage());
                messages.send(player, "home.refund-failed", "cost",
                        economyManager.displayAmount(currentCost), "error", refund.errorMessage());
            }
            return;
        }
        // No charge message is sent when the cost counts as free.
        if (!economyManager.isFree(currentCost)) {
            messages.send(player, "home.charged", "cost", economyManager.displayAmount(currentCost));
        }
        messages.send(player, overwrite ? "home.updated" : "home.set", "name", confirmation.name());
    }

    /**
     * Stores a copy of the location, and if saving fails it puts the previous value back so memory
     * matches the file on disk.
     */
    private WriteResult setHome(UUID playerId, String name, Location location) {
        if (!storageWritable) {
            return WriteResult.SAVE_FAILED;
        }
        String path = path(playerId, normalize(name));
        Object previous = data.get(path);
        data.set(path, location.clone());
        if (save()) {
            return WriteResult.SUCCESS;
        }
        data.set(path, previous);
        return WriteResult.SAVE_FAILED;
    }

    private double calculateSetHomeCost(int position) {
        // The price is initialCost × multiplier^(position − 1), with positions of 1 or less using
        // exponent 0; for example, 500 with multiplier 2 at position 4 gives 4000. An overflow to
        // infinity is replaced by Double.MAX_VALUE.
        double cost = initialCost * Math.pow(costMultiplier, Math.max(0, position - 1));
        return Double.isFinite(cost) ? cost : Double.MAX_VALUE;
    }

    /**
     * Sends the insufficient-funds message with the cost and the current balance when the player
     * cannot pay.
     */
    private boolean checkBalance(Player player, double cost) {
        if (economyManager.canAfford(player, cost)) {
            return true;
        }
        messages.send(player, "home.insufficient-funds", "cost", economyManager.displayAmount(cost),
                "balance", economyManager.formattedBalance(player));
        return false;
    }

    /**
     * Does nothing unless this exact confirmation is still current; otherwise it cancels the timer
     * and unregisters the token without telling the player.
     */
    private void removeConfirmation(UUID playerId, PendingSetHomeConfirmation confirmation) {
        if (!pendingConfirmations.remove(playerId, confirmation)) {
            return;
        }
        if (confirmation.expirationTask() != null) {
            confirmation.expirationTask().cancel();
        }
        pendingActions.unregister(playerId, confirmation.actionToken());
    }

    /**
     * Reached from the timer or from confirm after the deadline. It does not cancel the timer, but
     * a later run finds the entry already removed and returns.
     */
    private void expireConfirmation(UUID playerId, PendingSetHomeConfirmation confirmation) {
        if (!pendingConfirmations.remove(playerId, confirmation)) {
            return;
        }
        pendingActions.unregister(playerId, confirmation.actionToken());
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            messages.send(player, "home.confirmation-timeout");
        }
    }

    /**
     * Used as the registry's replace callback: it cancels the timer and tells the player, but does
     * not unregister the token, which stays with the registry.
     */
    private void replaceConfirmation(UUID playerId, PendingSetHomeConfirmation confirmation) {
        if (!pendingConfirmations.remove(playerId, confirmation)) {
            return;
        }
        if (confirmation.expirationTask() != null) {
            confirmation.expirationTask().cancel();
        }
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            messages.send(player, "home.confirmation-replaced");
        }
    }

    /**
     * 指定したホームを保存データから削除します。
     *
     * @param playerId プレイヤーのUUID
     * @param name ホーム名
     * @return 削除または保存拒否の結果
     */
    public DeleteResult deleteHome(UUID playerId, String name) {
        // The storage check comes before the lookup, so while saving is disabled even a missing
        // name reports SAVE_FAILED.
        if (!storageWritable) {
            return DeleteResult.SAVE_FAILED;
        }
        String path = path(playerId, normalize(name));
        if (!data.isSet(path)) {
            return DeleteResult.NOT_FOUND;
        }
        Object previous = data.get(path);
        data.set(path, null);
        if (save()) {
            return DeleteResult.SUCCESS;
        }
        // Restores the deleted value so the in-memory data still matches the file that failed to
        // save.
        data.set(path, previous);
        return DeleteResult.SAVE_FAILED;
    }

    /**
     * プレイヤーが保有するホーム名一覧を取得します。
     *
     * @param playerId プレイヤーのUUID
     * @return 大文字小文字を区別しない昇順のホーム名一覧
     */
    public List<String> getHomeNames(UUID playerId) {
        // The keys are the stored lower-cased names, so listed names are lower case; a player with
        // no homes gets an empty, unmodifiable list.
        ConfigurationSection section = data.getConfigurationSection("players." + playerId + ".homes");
        if (section == null) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>(section.getKeys(false));
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * 現在のホーム情報をアトミックに保存します。
     *
     * @return 保存に成功した場合は true
     */
    public boolean save() {
        // While saving is disabled the file is never touched, which protects an unreadable
        // original.
        if (!storageWritable) {
            return false;
        }
        try {
            AtomicYamlStorage.save(data, file.toPath());
            return true;
        } catch (IOException | RuntimeException exception) {
            // The first failure turns off saving for this instance; callers roll back their change
            // when this returns false.
            storageWritable = false;
            plugin.getLogger().log(Level.SEVERE, "homes.yml を保存できませんでした。", exception);
            return false;
        }
    }

    /**
     * 保留中確認を破棄し、プラグイン停止時の状態をディスクへ固定します。
     */
    public void shutdown() {
        // Pending confirmations are dropped quietly: timers are cancelled and tokens unregistered,
        // with no message to players.
        for (Map.Entry<UUID, PendingSetHomeConfirmation> entry : pendingConfirmations.entrySet()) {
            PendingSetHomeConfirmation confirmation = entry.getValue();
            if (confirmation.expirationTask() != null) {
                confirmation.expirationTask().cancel();
            }
            pendingActions.unregister(entry.getKey(), confirmation.actionToken());
        }
        pendingConfirmations.clear();
        save();
    }

    private boolean ensureStorageWritable(Player player) {
        if (storageWritable) {
            return true;
        }
        messages.send(player, "home.storage-unavailable");
        return false;
    }

    /**
     * The name must already be lower-cased by normalize, or lookups would miss the stored key.
     */
    private String path(UUID playerId, String normalizedName) {
        return "players." + playerId + ".homes." + normalizedName;
    }

    private String normalize(String name) {
        // Locale.ROOT keeps the lower-casing independent of the server locale, so the same name
        // always maps to the same key.
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * ホーム削除処理の結果。
     */
    public enum DeleteResult {
        /** 削除してファイルを保存した */
        SUCCESS,
        /** 削除対象のホームが存在しなかった */
        NOT_FOUND,
        /** 保存を拒否した、または保存に失敗した */
        SAVE_FAILED
    }

    /**
     * sethome実行開始時の判定結果。
     */
    public enum SetHomeRequestResult {
        /** 上限・確認・支払い処理まで完了した、または利用者へ必要なメッセージを送信した */
        HANDLED,
        /** 保存先に問題があり処理を開始できなかった */
        SAVE_FAILED
    }

    private enum WriteResult {
        SUCCESS,
        SAVE_FAILED
    }

    /**
     * Holds one quote: the typed name, the lower-cased name, the quoted cost compared in confirm
     * and the deadline. The token and the task are set after construction, once register and the
     * scheduler have returned them.
     */
    private static final class PendingSetHomeConfirmation {
        private final String name;
        private final String normalizedName;
        private final double cost;
        private final long expiresAt;
        private long actionToken;
        private BukkitTask expirationTask;

        private PendingSetHomeConfirmation(String name, String normalizedName, double cost, long expiresAt) {
            this.name = name;
            this.normalizedName = normalizedName;
            this.cost = cost;
            this.expiresAt = expiresAt;
        }

        public String name() { return name; }

        public String normalizedName() { return normalizedName; }

        public double cost() { return cost; }

        public long expiresAt() { return expiresAt; }

        public long actionToken() { return actionToken; }

        public void setActionToken(long actionToken) { this.actionToken = actionToken; }

        public BukkitTask expirationTask() { return expirationTask; }

        public void setExpirationTask(BukkitTask expirationTask) { this.expirationTask = expirationTask; }
    }
}
