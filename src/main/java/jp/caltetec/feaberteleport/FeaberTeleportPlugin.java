/*
 * Starts the plugin and stops it. Enabling checks that config.yml parses before anything writes to
 * it, adds missing default keys and saves through AtomicYamlStorage, and requires a Vault economy
 * provider. It then builds the managers in dependency order, all sharing one
 * PendingActionRegistry, registers their listeners and binds the commands. Any failure before
 * listener registration logs the cause, disables the plugin and returns. Disabling shuts down
 * whichever managers were created; each is null-checked because enabling may have stopped partway.
 */
package jp.caltetec.feaberteleport;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class FeaberTeleportPlugin extends JavaPlugin {

    private HomeManager homeManager;
    private CombatManager combatManager;
    private TeleportManager teleportManager;
    private TpaManager tpaManager;
    private DeliveryManager deliveryManager;
    private PendingActionRegistry pendingActions;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists, so the file is there for the parse
        // check below.
        saveDefaultConfig();
        File configFile = new File(getDataFolder(), "config.yml");

        // Parsing into a throwaway configuration catches a corrupt file before getConfig and the
        // save below could replace its contents with defaults.
        try {
            YamlConfiguration validation = new YamlConfiguration();
            validation.load(configFile);
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            getLogger().log(Level.SEVERE,
                    "config.yml が破損しているため、原本を上書きせずFeaberTeleportを無効化します。",
                    exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Makes keys missing from the file take their bundled defaults, so the save writes them
        // into config.yml.
        getConfig().options().copyDefaults(true);
        try {
            AtomicYamlStorage.save(getConfig(), configFile.toPath());
        } catch (IOException | RuntimeException exception) {
            getLogger().log(Level.SEVERE,
                    "config.ymlへ新しい初期項目を安全に補完できないため、FeaberTeleportを無効化します。",
                    exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        MessageManager messageManager = new MessageManager(this);

        // Returns null when no plugin has registered a Vault Economy service.
        Economy economy = findEconomyProvider();
        if (economy == null) {
            getLogger().severe("Vault対応の経済プラグインが見つからないため、FeaberTeleportを無効化します。");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        EconomyManager economyManager = new EconomyManager(this, economy);
        IgnoreManager ignoreManager = new IgnoreManager(this);
        // One registry instance is shared by the home, teleport, TPA and delivery managers and by
        // the command handler.
        pendingActions = new PendingActionRegistry();
        homeManager = new HomeManager(this, economyManager, messageManager, pendingActions);
        combatManager = new CombatManager(this);
        // Order follows the dependencies: CombatManager before TeleportManager, and
        // TeleportManager before TpaManager.
        teleportManager = new TeleportManager(this, combatManager, messageManager, economyManager, pendingActions);
        tpaManager = new TpaManager(this, teleportManager, messageManager, ignoreManager, pendingActions);
        // DeliveryManager's constructor can throw IllegalStateException; the managers already
        // assigned stay set, so onDisable still shuts them down.
        try {
            deliveryManager = new DeliveryManager(this, economyManager, messageManager, ignoreManager,
                    pendingActions);
        } catch (IllegalStateException exception) {
            getLogger().log(Level.SEVERE,
                    "配送台帳を安全に初期化できないため、FeaberTeleportを無効化します。",
                    exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Listeners are registered only after every manager was built, so an early return leaves
        // no handlers attached.
        getServer().getPluginManager().registerEvents(combatManager, this);
        getServer().getPluginManager().registerEvents(teleportManager, this);
        getServer().getPluginManager().registerEvents(tpaManager, this);
        getServer().getPluginManager().registerEvents(deliveryManager, this);

        // One handler serves nine commands, so it must tell them apart by command name.
        TeleportCommand commandHandler = new TeleportCommand(this, homeManager, teleportManager, tpaManager,
                deliveryManager, messageManager, pendingActions);
        for (String name : List.of(
                "sethome", "home", "homelist", "delhome", "spawn", "tpa", "tphere", "ok", "deny")) {
            // A command missing from plugin.yml makes requireNonNull throw a NullPointerException
            // with this message, which escapes onEnable.
            PluginCommand command = Objects.requireNonNull(getCommand(name), "plugin.yml に /" + name + " がありません");
            command.setExecutor(commandHandler);
            command.setTabCompleter(commandHandler);
        }

        DeliveryCommand deliveryCommand = new DeliveryCommand(deliveryManager, messageManager);
        for (String name : List.of("delivery", "checkitem")) {
            PluginCommand command = Objects.requireNonNull(getCommand(name), "plugin.yml に /" + name + " がありません");
            command.setExecutor(deliveryCommand);
            command.setTabCompleter(deliveryCommand);
        }

        getLogger().info("FeaberTeleport が有効になりました。");
    }

    private Economy findEconomyProvider() {
        RegisteredServiceProvider<Economy> registration = getServer()
                .getServicesManager()
                .getRegistration(Economy.class);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    public void onDisable() {
        // Each field may still be null if onEnable returned early or failed before assigning it.
        if (deliveryManager != null) {
            deliveryManager.shutdown();
        }
        if (teleportManager != null) {
            teleportManager.cancelAll();
        }
        if (tpaManager != null) {
            tpaManager.clear();
        }
        if (homeManager != null) {
            homeManager.shutdown();
        }
        // Cleared last, after every manager that shares the registry has stopped.
        if (pendingActions != null) {
            pendingActions.clear();
        }
    }
}
