package jp.caltetec.feaberteleport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Every method shares one Connection, and transactionOrThrow turns its auto-commit off while the
 * work runs, so any statement issued on this store during that window joins the open transaction.
 */
final class DeliveryStore implements AutoCloseable {
    /**
     * One row of the deliveries table. validateDelivery checks it on both save and load: cost must
     * be finite and non-negative, and the item a non-air stack with positive amount. The three
     * status strings must be non-null but are not checked against any set of values.
     */
    record StoredDelivery(
            UUID id,
            UUID senderId,
            String senderName,
            UUID recipientId,
            String recipientName,
            ItemStack item,
            double cost,
            long expiresAt,
            String state,
            String paymentStep,
            String refundStep
    ) {}

    /**
     * One queued return, whose id is also the table key; when it comes from a delivery,
     * replaceDeliveryWithReturn requires this id to equal the delivery's id.
     */
    record StoredReturn(
            UUID id,
            ItemStack item,
            String state
    ) {}

    /**
     * Pairs a return with its owning player for loadAllReturns, where rows of every player come
     * back in one list.
     */
    record OwnedStoredReturn(
            UUID playerId,
            StoredReturn record
    ) {}

    /**
     * Marker key written once the YAML import has been handled, holding either the import time in
     * milliseconds or "skipped-non-empty", so later startups never import again.
     */
    private static final String MIGRATION_KEY = "legacy-yaml-migrated";

    private final FeaberTeleportPlugin plugin;
    private final File databaseFile;
    private final Connection connection;
    /**
     * Set by close so a second close call does nothing.
     */
    private boolean closed;

    /**
     * Any setup failure, including RuntimeExceptions from parsing the legacy file, closes the
     * half-opened connection and becomes IllegalStateException, so no store object exists without
     * an opened, migrated database.
     */
    DeliveryStore(FeaberTeleportPlugin plugin, File legacyYamlFile) {
        this.plugin = plugin;
        this.databaseFile = new File(plugin.getDataFolder(), "delivery-data.db");
        Connection openedConnection = null;
        try {
            Files.createDirectories(plugin.getDataFolder().toPath());
            // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL.
            Class.forName("org.sqlite.JDBC");
            openedConnection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
            this.connection = openedConnection;
            configure();
            createSchema();
            migrateLegacyYaml(legacyYamlFile);
        } catch (ClassNotFoundException | IOException | SQLException | InvalidConfigurationException
                 | RuntimeException exception) {
            // The connection must be closed here because a throwing constructor never hands the
            // object out, so close() could never reach it.
            closeAfterInitializationFailure(openedConnection, exception);
            throw new IllegalStateException("配送台帳を安全に開けませんでした。", exception);
        }
    }

    /**
     * Reads all deliveries with no ORDER BY, so the list order is not defined. A row that fails
     * UUID parsing or validateDelivery aborts the whole load, with its id in the message, rather
     * than being skipped.
     */
    List<StoredDelivery> loadDeliveries() {
        List<StoredDelivery> result = new ArrayList<>();
        String sql = """
                SELECT id, sender_id, sender_name, recipient_id, recipient_name,
                       item, cost, expires_at, state, payment_step, refund_step
                FROM deliveries
                """;
        try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
            while (rows.next()) {
                try {
                    result.add(readDelivery(rows));
                } catch (IllegalArgumentException exception) {
                    throw new IllegalStateException("壊れた配送レコードを検出しました: " + rows.getString("id"), exception);
                }
            }
            return result;
        } catch (SQLException exception) {
            throw new IllegalStateException("配送レコードを読み込めませんでした。", exception);
        }
    }

    /**
     * Ordered by rowid, which the upsert in insertReturn leaves unchanged when it updates an
     * existing row, so an updated return keeps its place in the list. A malformed row aborts the
     * load instead of being dropped.
     */
    List<StoredReturn> loadReturns(UUID playerId) {
        List<StoredReturn> result = new ArrayList<>();
        String sql = "SELECT id, item, state FROM item_returns WHERE player_id = ? ORDER BY rowid";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    try {
                        StoredReturn record = new StoredReturn(
                                UUID.fromString(rows.getString("id")),
                                ItemStack.deserializeBytes(rows.getBytes("item")),
                                rows.getString("state")
                        );
                        // Applies the same item and required-field rule as on write, so a stored
                        // row with a null state or an air or empty item counts as corrupt.
                        validateStoredReturn(record);
                        result.add(record);
                    } catch (IllegalArgumentException exception) {
                        throw new IllegalStateException("壊れた配送返却レコードを検出しました: " + rows.getString("id"), exception);
                    }
                }
            }
            return result;
        } catch (SQLException exception) {
            throw new IllegalStateException("配送返却レコードを読み込めませんでした。", exception);
        }
    }

    /**
     * Same as loadReturns but across all players. player_id is parsed after validation, so a bad
     * player id is also reported as a corrupt row.
     */
    List<OwnedStoredReturn> loadAllReturns() {
        List<OwnedStoredReturn> result = new ArrayList<>();
        String sql = "SELECT id, player_id, item, state FROM item_returns ORDER BY rowid";
        try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
            while (rows.next()) {
                try {
                    StoredReturn record = new StoredReturn(
                            UUID.fromString(rows.getString("id")),
                            ItemStack.deserializeBytes(rows.getBytes("item")),
                            rows.getString("state")
                    );
                    validateStoredReturn(record);
                    result.add(new OwnedStoredReturn(UUID.fromString(rows.getString("player_id")), record));
                } catch (IllegalArgumentException exception) {
                    throw new IllegalStateException("壊れた配送返却レコードを検出しました: " + rows.getString("id"), exception);
                }
            }
            return result;
        } catch (SQLException exception) {
            throw new IllegalStateException("配送返却レコードを読み込めませんでした。", exception);
        }
    }

    /**
     * Upsert keyed on id: an existing delivery with the same id has every column overwritten, and
     * updated_at is set to the current time by bindDelivery.
     */
    boolean saveDelivery(StoredDelivery record) {
        String sql = """
                INSERT INTO deliveries (
                    id, sender_id, sender_name, recipient_id, recipient_name,
                    item, cost, expires_at, state, payment_step, refund_step, updated_at
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                    sender_id = excluded.sender_id,
                    sender_name = excluded.sender_name,
                    recipient_id = excluded.recipient_id,
                    recipient_name = excluded.recipient_name,
                    item = excluded.item,
                    cost = excluded.cost,
                    expires_at = excluded.expires_at,
                    state = excluded.state,
                    payment_step = excluded.payment_step,
                    refund_step = excluded.refund_step,
                    updated_at = excluded.updated_at
                """;
        // Validation runs before touching the database, so an invalid record is logged and refused
        // with false and no statement is prepared.
        try {
            validateDelivery(record);
        } catch (RuntimeException exception) {
            logSaveFailure("不正な配送レコードを保存しようとしました: " + record.id(), exception);
            return false;
        }
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bindDelivery(statement, record);
            statement.executeUpdate();
            return true;
        } catch (SQLException | RuntimeException exception) {
            logSaveFailure("配送レコードを保存できませんでした: " + record.id(), exception);
            return false;
        }
    }

    /**
     * Returns true even when no row had that id; only an SQL error gives false.
     */
    boolean deleteDelivery(UUID id) {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM deliveries WHERE id = ?")) {
            statement.setString(1, id.toString());
            statement.executeUpdate();
            return true;
        } catch (SQLException exception) {
            logSaveFailure("配送レコードを削除できませんでした: " + id, exception);
            return false;
        }
    }

    /**
     * Moves a delivery into the return queue in one transaction, so a failure leaves either the
     * untouched delivery or the completed move. If the delivery is already gone, nothing is
     * written and the result is still true; false means the work was rolled back. Example:
     * delivery X exists, return row X is inserted with delivery_id X, delivery X is deleted,
     * commit, true.
     */
    boolean replaceDeliveryWithReturn(UUID deliveryId, StoredReturn returnRecord, UUID playerId) {
        // A mismatched id is thrown to the caller before any transaction starts, outside the
        // boolean result.
        if (!deliveryId.equals(returnRecord.id())) {
            throw new IllegalArgumentException("返却レコードIDは元の配送IDと一致する必要があります。");
        }
        return transaction(() -> {
            if (!deliveryExistsWithinTransaction(deliveryId)) {
                return;
            }
            // Because of the unique index on delivery_id, a second return for the same delivery
            // under a different id fails here and rolls back the whole move.
            insertReturn(returnRecord, playerId, deliveryId);
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM deliveries WHERE id = ?")) {
                statement.setString(1, deliveryId.toString());
                // Any count other than exactly one deleted row throws, so the return inserted
                // above is rolled back with it.
                if (statement.executeUpdate() != 1) {
                    throw new SQLException("返却元の配送レコードを削除できませんでした。");
                }
            }
        }, "配送レコードを返却キューへ移動できませんでした: " + deliveryId);
    }

    /**
     * Runs under auto-commit, outside any transaction. deliveryId may be null for returns not tied
     * to a delivery. Validation errors from insertReturn arrive as RuntimeException and also give
     * false.
     */
    boolean saveReturn(UUID playerId, StoredReturn record, UUID deliveryId) {
        try {
            insertReturn(record, playerId, deliveryId);
            return true;
        } catch (SQLException | RuntimeException exception) {
            logSaveFailure("配送返却レコードを保存できませんでした: " + record.id(), exception);
            return false;
        }
    }

    /**
     * True only when exactly one row changed, so an unknown id gives false with no log entry,
     * while SQL errors are logged and also give false. The state string is stored as given,
     * without validation.
     */
    boolean updateReturnState(UUID id, String state) {
        String sql = "UPDATE item_returns SET state = ?, updated_at = ? WHERE id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, state);
            statement.setLong(2, System.currentTimeMillis());
            statement.setString(3, id.toString());
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            logSaveFailure("配送返却レコードを更新できませんでした: " + id, exception);
            return false;
        }
    }

    /**
     * Like deleteDelivery, this succeeds even if no row matched.
     */
    boolean deleteReturn(UUID id) {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM item_returns WHERE id = ?")) {
            statement.setString(1, id.toString());
            statement.executeUpdate();
            return true;
        } catch (SQLException exception) {
            logSaveFailure("配送返却レコードを削除できませんでした: " + id, exception);
            return false;
        }
    }

    private void configure() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA journal_mode = WAL");
            statement.execute("PRAGMA synchronous = FULL");
            statement.execute("PRAGMA foreign_keys = ON");
            statement.execute("PRAGMA busy_timeout = 5000");
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so this is safe to repeat on each startup, but it never
     * alters a table that already exists, so a changed column list here has no effect on an
     * existing file.
     */
    private void createSchema() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS metadata (
                        key TEXT PRIMARY KEY,
                        value TEXT NOT NULL
                    )
                    """);
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS deliveries (
                        id TEXT PRIMARY KEY,
                        sender_id TEXT NOT NULL,
                        sender_name TEXT NOT NULL,
                        recipient_id TEXT NOT NULL,
                        recipient_name TEXT NOT NULL,
                        item BLOB NOT NULL,
                        cost REAL NOT NULL,
                        expires_at INTEGER NOT NULL,
                        state TEXT NOT NULL,
                        payment_step TEXT NOT NULL,
                        refund_step TEXT NOT NULL,
                        updated_at INTEGER NOT NULL
                    )
                    """);
            // delivery_id is nullable: returns from the old list format, or saved without a
            // delivery, have none.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS item_returns (
                        id TEXT PRIMARY KEY,
                        player_id TEXT NOT NULL,
                        item BLOB NOT NULL,
                        state TEXT NOT NULL,
                        delivery_id TEXT,
                        updated_at INTEGER NOT NULL
                    )
                    """);
            statement.execute("CREATE INDEX IF NOT EXISTS idx_deliveries_sender ON deliveries(sender_id)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_deliveries_recipient ON deliveries(recipient_id)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_returns_player ON item_returns(player_id)");
            // Partial unique index: at most one return row may point to a given delivery, while
            // any number of rows may have a null delivery_id.
            statement.execute("""
                    CREATE UNIQUE INDEX IF NOT EXISTS idx_returns_delivery
                    ON item_returns(delivery_id) WHERE delivery_id IS NOT NULL
                    """);
        }
    }

    /**
     * Runs at most once per database: skipped when there is no legacy file or when the marker key
     * already exists.
     */
    private void migrateLegacyYaml(File legacyFile) throws IOException, InvalidConfigurationException, SQLException {
        if (!legacyFile.isFile() || metadataExists(MIGRATION_KEY)) {
            return;
        }
        // If the database already holds data, the YAML is not merged in. The marker is still
        // written so this check is not repeated, and the legacy file stays where it is.
        if (tableHasRows("deliveries") || tableHasRows("item_returns")) {
            putMetadata(MIGRATION_KEY, "skipped-non-empty");
            return;
        }

        // The whole file is parsed before the transaction starts, so a malformed entry throws and
        // aborts construction with no rows written.
        YamlConfiguration legacy = new YamlConfiguration();
        legacy.load(legacyFile);
        List<StoredDelivery> deliveries = parseLegacyDeliveries(legacy);
        List<LegacyStoredReturn> returns = parseLegacyReturns(legacy);
        // All inserts and the marker commit together; if any step fails, the rollback leaves the
        // tables empty and no marker, so the next startup tries again.
        transactionOrThrow(() -> {
            for (StoredDelivery delivery : deliveries) {
                // Uses the plain INSERT without upsert, so a duplicate delivery id fails the
                // migration instead of overwriting a row.
                try (PreparedStatement statement = connection.prepareStatement(deliveryInsertSql())) {
                    bindDelivery(statement, delivery);
                    statement.executeUpdate();
                }
            }
            for (LegacyStoredReturn returnRecord : returns) {
                insertReturn(returnRecord.record(), returnRecord.playerId(), returnRecord.deliveryId());
            }
            // The WithinTransaction variant is used because putMetadata opens its own transaction,
            // and a nested transactionOrThrow would commit this outer work early.
            putMetadataWithinTransaction(MIGRATION_KEY, Long.toString(System.currentTimeMillis()));
        });

        // The rename happens only after the commit. If it fails, only a warning is logged, and the
        // marker key still prevents a second import of the file left in place.
        File backup = new File(plugin.getDataFolder(), "delivery-data.yml.migrated-backup");
        try {
            Files.move(legacyFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("旧delivery-data.ymlをSQLiteへ移行し、" + backup.getName() + "として保存しました。");
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "旧delivery-data.ymlの移行は完了しましたが、バックアップ名への変更に失敗しました。", exception);
        }
    }

    /**
     * Each key under pending is a delivery UUID. A missing section means no deliveries, and a
     * pending value that is not a section throws. Missing names default to unknown, state to
     * PENDING, payment step to DONE, refund step to PENDING, cost to 0.0 and expiry to the current
     * time.
     */
    private List<StoredDelivery> parseLegacyDeliveries(YamlConfiguration legacy) {
        ConfigurationSection pending = legacy.getConfigurationSection("pending");
        if (pending == null) {
            if (legacy.contains("pending")) {
                throw new IllegalStateException("旧配送データの pending はセクションではありません。");
            }
            return List.of();
        }
        List<StoredDelivery> result = new ArrayList<>();
        for (String key : pending.getKeys(false)) {
            String path = "pending." + key;
            // The migration binds records without calling validateDelivery, so this null check is
            // the only item check on import.
            ItemStack item = legacy.getItemStack(path + ".item");
            if (item == null) {
                throw new IllegalStateException("旧配送レコードにアイテムがありません: " + key);
            }
            result.add(new StoredDelivery(
                    UUID.fromString(key),
                    UUID.fromString(legacy.getString(path + ".sender", "")),
                    legacy.getString(path + ".sender-name", "unknown"),
                    UUID.fromString(legacy.getString(path + ".recipient", "")),
                    legacy.getString(path + ".recipient-name", "unknown"),
                    item.clone(),
                    legacy.getDouble(path + ".cost"),
                    legacy.getLong(path + ".expires-at", System.currentTimeMillis()),
                    legacy.getString(path + ".state", "PENDING"),
                    legacy.getString(path + ".payment-step", "DONE"),
                    legacy.getString(path + ".refund-step", "PENDING")
            ));
        }
        return result;
    }

    /**
     * Merges two old layouts into one list. Under return-queue, each player UUID maps to return
     * UUIDs, each a section with an item, an optional state and an optional delivery-id. Under
     * returns, each player UUID maps to a bare list of item stacks.
     */
    private List<LegacyStoredReturn> parseLegacyReturns(YamlConfiguration legacy) {
        List<LegacyStoredReturn> result = new ArrayList<>();
        ConfigurationSection currentReturns = legacy.getConfigurationSection("return-queue");
        if (currentReturns == null && legacy.contains("return-queue")) {
            throw new IllegalStateException("旧配送データの return-queue はセクションではありません。");
        }
        if (currentReturns != null) {
            for (String playerKey : currentReturns.getKeys(false)) {
                UUID playerId = UUID.fromString(playerKey);
                ConfigurationSection player = currentReturns.getConfigurationSection(playerKey);
                // getConfigurationSection gives null when the player entry is not a section, which
                // is reported as corrupt.
                if (player == null) {
                    throw new IllegalStateException("旧返却キューのプレイヤー項目がセクションではありません: " + playerKey);
                }
                for (String returnKey : player.getKeys(false)) {
                    String path = "return-queue." + playerKey + "." + returnKey;
                    ItemStack item = legacy.getItemStack(path + ".item");
                    if (item == null) {
                        throw new IllegalStateException("旧返却レコードにアイテムがありません: " + path);
                    }
                    // An absent delivery-id gives a null link, and the partial unique index allows
                    // any number of those.
                    String deliveryId = legacy.getString(path + ".delivery-id");
                    result.add(new LegacyStoredReturn(
                            playerId,
                            new StoredReturn(UUID.fromString(returnKey), item.clone(),
                                    legacy.getString(path + ".state", "PENDING")),
                            deliveryId == null ? null : UUID.fromString(deliveryId)
                    ));
                }
            }
        }

        ConfigurationSection legacyReturns = legacy.getConfigurationSection("returns");
        if (legacyReturns == null && legacy.contains("returns")) {
            throw new IllegalStateException("旧配送データの returns はセクションではありません。");
        }
        if (legacyReturns != null) {
            for (String playerKey : legacyReturns.getKeys(false)) {
                UUID playerId = UUID.fromString(playerKey);
                // getList gives null when the value is not a list, which is reported as corrupt.
                List<?> items = legacy.getList("returns." + playerKey);
                if (items == null) {
                    throw new IllegalStateException("旧返却データのプレイヤー項目がリストではありません: " + playerKey);
                }
                for (Object value : items) {
                    if (!(value instanceof ItemStack item)) {
                        throw new IllegalStateException("旧返却データにアイテム以外の値があります: " + playerKey);
                    }
                    // Old list entries had no ids, so each gets a fresh random UUID, state PENDING
                    // and no delivery link. A repeated import of the same file would therefore
                    // produce new ids, which the marker key prevents.
                    result.add(new LegacyStoredReturn(
                            playerId,
                            new StoredReturn(UUID.randomUUID(), item.clone(), "PENDING"),
                            null
                    ));
                }
            }
        }
        return result;
    }

    /**
     * Carries the delivery link, which StoredReturn does not hold, through the migration only.
     */
    private record LegacyStoredReturn(
            UUID playerId,
            StoredReturn record,
            UUID deliveryId
    ) {}

    /**
     * Maps columns straight into the record. UUID.fromString and validateDelivery throw
     * IllegalArgumentException on bad data, which the caller turns into IllegalStateException with
     * the row id.
     */
    private StoredDelivery readDelivery(ResultSet rows) throws SQLException {
        StoredDelivery delivery = new StoredDelivery(
                UUID.fromString(rows.getString("id")),
                UUID.fromString(rows.getString("sender_id")),
                rows.getString("sender_name"),
                UUID.fromString(rows.getString("recipient_id")),
                rows.getString("recipient_name"),
                ItemStack.deserializeBytes(rows.getBytes("item")),
                rows.getDouble("cost"),
                rows.getLong("expires_at"),
                rows.getString("state"),
                rows.getString("payment_step"),
                rows.getString("refund_step")
        );
        validateDelivery(delivery);
        return delivery;
    }

    /**
     * Positions 1 to 12 must match the column order in both saveDelivery's SQL and
     * deliveryInsertSql. Position 12 is updated_at, which is always the current time rather than a
     * record field.
     */
    private void bindDelivery(PreparedStatement statement, StoredDelivery record) throws SQLException {
        statement.setString(1, record.id().toString());
        statement.setString(2, record.senderId().toString());
        statement.setString(3, record.senderName());
        statement.setString(4, record.recipientId().toString());
        statement.setString(5, record.recipientName());
        statement.setBytes(6, record.item().serializeAsBytes());
        statement.setDouble(7, record.cost());
        statement.setLong(8, record.expiresAt());
        statement.setString(9, record.state());
        statement.setString(10, record.paymentStep());
        statement.setString(11, record.refundStep());
        statement.setLong(12, System.currentTimeMillis());
    }

    /**
     * Same column list as saveDelivery but with no ON CONFLICT clause; used only by the migration.
     */
    private String deliveryInsertSql() {
        return """
                INSERT INTO deliveries (
                    id, sender_id, sender_name, recipient_id, recipient_name,
                    item, cost, expires_at, state, payment_step, refund_step, updated_at
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
    }

    /**
     * Validates before writing and rejects a null player. The upsert keyed on id replaces an
     * existing return's owner, item, state and link in place. It opens no transaction of its own,
     * so it commits at once under auto-commit or joins the caller's transaction.
     */
    private void insertReturn(StoredReturn record, UUID playerId, UUID deliveryId) throws SQLException {
        validateStoredReturn(record);
        if (playerId == null) {
            throw new IllegalArgumentException("返却先UUIDがありません。");
        }
        String sql = """
                INSERT INTO item_returns (id, player_id, item, state, delivery_id, updated_at)
                VALUES (?, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                    player_id = excluded.player_id,
                    item = excluded.item,
                    state = excluded.state,
                    delivery_id = excluded.delivery_id,
                    updated_at = excluded.updated_at
                """;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, record.id().toString());
            statement.setString(2, playerId.toString());
            statement.setBytes(3, record.item().serializeAsBytes());
            statement.setString(4, record.state());
            if (deliveryId == null) {
                // An explicit SQL NULL keeps this row out of the partial unique index on
                // delivery_id.
                statement.setNull(5, java.sql.Types.VARCHAR);
            } else {
                statement.setString(5, deliveryId.toString());
            }
            statement.setLong(6, System.currentTimeMillis());
            statement.executeUpdate();
        }
    }

    private boolean metadataExists(String key) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM metadata WHERE key = ?")) {
            statement.setString(1, key);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next();
            }
        }
    }

    /**
     * Called inside replaceDeliveryWithReturn's transaction, so this existence check and the later
     * delete run in the same transaction.
     */
    private boolean deliveryExistsWithinTransaction(UUID id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM deliveries WHERE id = ?")) {
            statement.setString(1, id.toString());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next();
            }
        }
    }

    /**
     * Table names cannot be bound as parameters and this one is concatenated into SQL, so only the
     * two known names are accepted.
     */
    private boolean tableHasRows(String tableName) throws SQLException {
        if (!tableName.equals("deliveries") && !tableName.equals("item_returns")) {
            throw new IllegalArgumentException("不正なテーブル名です: " + tableName);
        }
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT 1 FROM " + tableName + " LIMIT 1")) {
            return rows.next();
        }
    }

    /**
     * Opens its own transaction, so it must not run inside another one;
     * putMetadataWithinTransaction is the form for use there.
     */
    private void putMetadata(String key, String value) throws SQLException {
        transactionOrThrow(() -> putMetadataWithinTransaction(key, value));
    }

    /**
     * INSERT OR REPLACE overwrites an existing value for the key, so a later call replaces the
     * earlier value.
     */
    private void putMetadataWithinTransaction(String key, String value) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT OR REPLACE INTO metadata (key, value) VALUES (?, ?)")) {
            statement.setString(1, key);
            statement.setString(2, value);
            statement.executeUpdate();
        }
    }

    /**
     * Like Runnable but allowed to throw SQLException, so transaction bodies can make JDBC calls
     * directly.
     */
    @FunctionalInterface
    private interface SqlWork {
        void run() throws SQLException;
    }

    /**
     * Boolean form used by the public methods: true after a commit, or a SEVERE log of
     * errorMessage and false after a rollback.
     */
    private boolean transaction(SqlWork work, String errorMessage) {
        try {
            transactionOrThrow(work);
            return true;
        } catch (SQLException | RuntimeException exception) {
            logSaveFailure(errorMessage, exception);
            return false;
        }
    }

    /**
     * Saves the prior auto-commit mode and restores it in finally, even when the work or the
     * commit throws. A rollback failure is attached as suppressed to the original exception, which
     * is rethrown with its own type. Not reentrant: an inner call commits the outer call's work.
     */
    private void transactionOrThrow(SqlWork work) throws SQLException {
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            work.run();
            connection.commit();
        } catch (SQLException | RuntimeException exception) {
            try {
                connection.rollback();
            } catch (SQLException rollbackException) {
                exception.addSuppressed(rollbackException);
            }
            if (exception instanceof SQLException sqlException) {
                throw sqlException;
            }
            throw exception;
        } finally {
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    /**
     * All storage failures are logged at SEVERE; only close's checkpoint failure and the backup
     * rename use WARNING.
     */
    private void logSaveFailure(String message, Exception exception) {
        plugin.getLogger().log(Level.SEVERE, message, exception);
    }

    /**
     * Requires every id, name and status field to be non-null and cost to be finite and at least
     * zero; for example NaN, infinity and -1.0 are rejected while 0.0 passes. The item must pass
     * validateItem.
     */
    private void validateDelivery(StoredDelivery delivery) {
        if (delivery.id() == null || delivery.senderId() == null || delivery.recipientId() == null
                || delivery.senderName() == null || delivery.recipientName() == null
                || delivery.state() == null || delivery.paymentStep() == null
                || delivery.refundStep() == null) {
            throw new IllegalArgumentException("配送レコードに必須値がありません。");
        }
        if (!Double.isFinite(delivery.cost()) || delivery.cost() < 0.0D) {
            throw new IllegalArgumentException("配送レコードの料金が不正です。");
        }
        validateItem(delivery.item(), "配送アイテム");
    }

    /**
     * A stack is accepted only when it is non-null, not air and has an amount above zero.
     */
    private void validateItem(ItemStack item, String label) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            throw new IllegalArgumentException(label + "が不正です。");
        }
    }

    private void validateStoredReturn(StoredReturn record) {
        if (record.id() == null || record.state() == null) {
            throw new IllegalArgumentException("返却レコードに必須値がありません。");
        }
        validateItem(record.item(), "返却アイテム");
    }

    /**
     * The FULL checkpoint copies WAL contents into the main database file before the connection
     * closes. A checkpoint failure is only logged, because committed data is still in the WAL.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Marked closed before any work, so a close that fails partway is not retried.
        closed = true;
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA wal_checkpoint(FULL)");
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "配送台帳のWALチェックポイントに失敗しました。", exception);
        }
        try {
            connection.close();
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "配送台帳を閉じられませんでした。", exception);
        }
    }

    /**
     * opened is null when DriverManager itself failed. A close error is added as suppressed to the
     * original exception instead of replacing it.
     */
    private void closeAfterInitializationFailure(Connection opened, Exception original) {
        if (opened == null) {
            return;
        }
        try {
            opened.close();
        } catch (SQLException closeException) {
            original.addSuppressed(closeException);
        }
    }
}
