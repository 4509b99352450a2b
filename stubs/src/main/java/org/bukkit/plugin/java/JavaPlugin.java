// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private URLClassLoader loader;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;
    private boolean enabled;

    /** Called once by the server that loads the plugin, before onEnable. */
    public final void init(Server server, String name, File dataFolder, Logger logger, URLClassLoader loader,
            Map<String, PluginCommand> commands) {
        if (this.server != null) {
            throw new IllegalStateException("already initialized");
        }
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.loader = loader;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Enabling runs onEnable, disabling runs onDisable; repeating the current state does nothing. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) {
            return;
        }
        enabled = enable;
        if (enable) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getName() {
        return name;
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String commandName) {
        // Only the exact name is looked up. Paper lowercases it and also tries the plugin-prefixed
        // form.
        return commands.get(commandName);
    }

    /** Reads a resource from the plugin's own jar, or null. */
    public InputStream getResource(String resource) {
        URL url = loader.findResource(resource);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException exception) {
            return null;
        }
    }

    /** Copies a jar resource into the data folder; an existing file is kept unless replace is set. */
    public void saveResource(String resource, boolean replace) {
        File target = new File(dataFolder, resource);
        try (InputStream input = getResource(resource)) {
            if (input == null) {
                throw new IllegalArgumentException("The embedded resource '" + resource + "' cannot be found");
            }
            if (target.exists() && !replace) {
                // An existing file is skipped silently, where Paper logs a warning that the file
                // already exists.
                return;
            }
            Files.createDirectories(target.getParentFile().toPath());
            Files.write(target.toPath(), input.readAllBytes());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + target.getName(), exception);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** config.yml from the data folder, with the jar's config.yml as its defaults. */
    public FileConfiguration getConfig() {
        if (config == null) {
            YamlConfiguration loaded = new YamlConfiguration();
            File file = new File(dataFolder, "config.yml");
            if (file.exists()) {
                try {
                    loaded.load(file);
                } catch (Exception exception) {
                    logger.log(Level.SEVERE, "Cannot load " + file, exception);
                }
            }
            try (InputStream input = getResource("config.yml")) {
                if (input != null) {
                    loaded.setDefaults(YamlConfiguration.loadConfiguration(
                            new InputStreamReader(input, StandardCharsets.UTF_8)));
                }
            } catch (IOException exception) {
                logger.log(Level.SEVERE, "Cannot read the bundled config.yml", exception);
            }
            config = loaded;
        }
        return config;
    }
}
