/*
 * Stores per-owner ignore lists in ignore-list.yml under "players.<owner uuid>.<ignored uuid>",
 * with the last known name of the ignored player as the value. Queries read the in-memory YAML
 * directly. Each add or remove changes memory, saves, and restores the previous value if the save
 * fails. A load failure or the first failed save turns off writing until restart, while reads keep
 * working on the data already loaded.
 */
package jp.caltetec.feaberteleport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 無視リストを永続化するサービスです。
 */
public final class IgnoreManager {
    private final FeaberTeleportPlugin plugin;
    private final File file;
    private final YamlConfiguration data;
    /**
     * Set to false after a load or save failure and never set back to true within this instance.
     */
    private boolean storageWritable;

    public IgnoreManager(FeaberTeleportPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "ignore-list.yml");
        YamlConfiguration loaded = new YamlConfiguration();
        boolean writable = true;
        if (file.exists()) {
            try {
                loaded.load(file);
            } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
                // Continues with an empty list and disables saving, so the unreadable file is not
                // overwritten by an empty one.
                writable = false;
                loaded = new YamlConfiguration();
                plugin.getLogger().log(Level.SEVERE, "ignore-list.yml を読み込めませんでした。破損した原本を保護するため、再起動まで無視リストの保存を停止します。", exception);
            }
        }
        this.data = loaded;
        this.storageWritable = writable;
    }

    /**
     * 指定したプレイヤーを無視したかを判定します。
     *
     * @param ownerId 受信者
     * @param ignoredId 無視された送信者
     * @return 無視している場合は true
     */
    public boolean isIgnored(UUID ownerId, UUID ignoredId) {
        // Any value stored at the path counts as ignored, whatever name it holds.
        return data.isSet(path(ownerId, ignoredId));
    }

    /**
     * 無視リストへ追加し、成功したかを返します。
     *
     * @param ownerId 受信者
     * @param ignoredId 無視するプレイヤー
     * @param ignoredName 最終確認済みの名前
     * @return 保存に成功した場合は true
     */
    public boolean addSafely(UUID ownerId, UUID ignoredId, String ignoredName) {
        return add(ownerId, ignoredId, ignoredName) == AddResult.SUCCESS;
    }

    /**
     * 無視リストへプレイヤーを追加します。
     *
     * @param ownerId 受信者
     * @param ignoredId 無視するプレイヤー
     * @param ignoredName 最終確認済みの名前
     * @return 追加処理の結果
     */
    public AddResult add(UUID ownerId, UUID ignoredId, String ignoredName) {
        // Adding a UUID that is already listed just replaces its stored name and saves again.
        if (!storageWritable) {
            return AddResult.SAVE_FAILED;
        }
        String path = path(ownerId, ignoredId);
        Object previous = data.get(path);
        data.set(path, ignoredName);
        if (save()) {
            return AddResult.SUCCESS;
        }
        // Puts back the previous value, or null if there was none, so memory matches the file that
        // failed to save.
        data.set(path, previous);
        return AddResult.SAVE_FAILED;
    }

    /**
     * プレイヤー名またはUUID文字列から無視リストエントリーを削除します。
     *
     * @param ownerId 受信者
     * @param nameOrUuid 削除対象の名前またはUUID
     * @return 削除処理の結果
     */
    public RemoveResult removeSafely(UUID ownerId, String nameOrUuid) {
        if (!storageWritable) {
            return new RemoveResult(RemoveStatus.SAVE_FAILED, null);
        }
        IgnoreEntry target = null;
        try {
            // The input is tried as a UUID first; only if parsing throws is it matched against the
            // recorded names.
            UUID id = UUID.fromString(nameOrUuid);
            if (isIgnored(ownerId, id)) {
                // If the stored value is not a string, the UUID text is used as the name.
                target = new IgnoreEntry(id, data.getString(path(ownerId, id), id.toString()));
            }
        } catch (IllegalArgumentException ignored) {
            // The name match ignores case and takes the first hit in list's order, which is sorted
            // by name.
            for (IgnoreEntry entry : list(ownerId)) {
                if (entry.name().equalsIgnoreCase(nameOrUuid)) {
                    target = entry;
                    break;
                }
            }
        }
        if (target == null) {
            return new RemoveResult(RemoveStatus.NOT_FOUND, null);
        }
        String path = path(ownerId, target.playerId());
        Object previous = data.get(path);
        data.set(path, null);
        if (save()) {
            return new RemoveResult(RemoveStatus.SUCCESS, target);
        }
        data.set(path, previous);
        // The found entry is returned even on a failed save, so the caller can name it in a
        // message.
        return new RemoveResult(RemoveStatus.SAVE_FAILED, target);
    }

    /**
     * 無視リストを表示名の昇順で取得します。
     *
     * @param ownerId 受信者
     * @return 無視リストエントリ
     */
    public List<IgnoreEntry> list(UUID ownerId) {
        ConfigurationSection section = data.getConfigurationSection("players." + ownerId);
        if (section == null) {
            return List.of();
        }
        List<IgnoreEntry> entries = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            try {
                // Keys that are not UUIDs are skipped with a warning and left in the file; a
                // non-string value is shown as the key itself.
                UUID playerId = UUID.fromString(key);
                entries.add(new IgnoreEntry(playerId, section.getString(key, key)));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("不正な無視リストUUIDを読み飛ばしました: " + key);
            }
        }
        // Sorted by name ignoring case, for display and for removeSafely's name search.
        entries.sort(Comparator.comparing(IgnoreEntry::name, String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    private String path(UUID ownerId, UUID ignoredId) {
        return "players." + ownerId + "." + ignoredId;
    }

    private boolean save() {
        if (!storageWritable) {
            return false;
        }
        try {
            AtomicYamlStorage.save(data, file.toPath());
            return true;
        } catch (IOException | RuntimeException exception) {
            storageWritable = false;
            plugin.getLogger().log(Level.SEVERE, "ignore-list.yml を保存できませんでした。", exception);
            return false;
        }
    }

    /**
     * 無視リストへ追加する処理の結果。
     */
    public enum AddResult {
        /** 無視リストを更新してファイルを保存した */
        SUCCESS,
        /** 保存を拒否した、または保存に失敗した */
        SAVE_FAILED
    }

    /**
     * 無視リストから削除する処理の結果。
     */
    public enum RemoveStatus {
        /** 削除してファイルを保存した */
        SUCCESS,
        /** 削除対象が見つからなかった */
        NOT_FOUND,
        /** 保存を拒否した、または保存に失敗した */
        SAVE_FAILED
    }

    /**
     * 保存済みの無視リストエントリーです。
     *
     * @param playerId 無視された相手のUUID
     * @param name 最後に記録した名前
     */
    public record IgnoreEntry(UUID playerId, String name) {}

    /**
     * 無視リスト削除検索とファイル保存の結果です。
     *
     * @param status 削除処理の状態
     * @param entry 削除または検索で特定したエントリー
     */
    public record RemoveResult(RemoveStatus status, IgnoreEntry entry) {}
}
