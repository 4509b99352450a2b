/*
 * Loads messages.yml, fills in keys missing from it from the copy bundled in the plugin jar, and
 * turns '&'-coded text into Adventure components. text looks up a path and substitutes "{key}"
 * placeholders, component deserializes the result, withPrefix adds the configured prefix in front,
 * and send joins these steps and sends the message. A file that fails to load is left untouched,
 * and the bundled messages are used instead.
 */
package jp.caltetec.feaberteleport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * messages.yml を読み込み、色付きメッセージをAdventureコンポーネントとして送信します。
 */
public final class MessageManager {
    private final YamlConfiguration messages;
    /**
     * Reads legacy colour codes written with '&', such as "&c".
     */
    private final LegacyComponentSerializer serializer = LegacyComponentSerializer.legacyAmpersand();

    public MessageManager(FeaberTeleportPlugin plugin) {
        // With replace set to false, an existing messages.yml is kept and the bundled one is only
        // written when none exists.
        plugin.saveResource("messages.yml", false);
        File file = new File(plugin.getDataFolder(), "messages.yml");
        YamlConfiguration loaded = new YamlConfiguration();
        boolean writable = true;
        try {
            loaded.load(file);
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            // The file is unreadable, so it is marked as not to be saved; the bundled defaults set
            // below still supply every message.
            writable = false;
            loaded = new YamlConfiguration();
            plugin.getLogger().log(Level.SEVERE, "messages.yml を読み込めませんでした。破損した原本を上書きせず、内蔵メッセージで動作します。", exception);
        }
        this.messages = loaded;

        try (InputStream input = plugin.getResource("messages.yml")) {
            if (input != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(input, StandardCharsets.UTF_8));
                messages.setDefaults(defaults);
                // getString now falls back to bundled values for missing paths, and copyDefaults
                // makes the save write those values into the file.
                messages.options().copyDefaults(true);
                // Only a file that loaded correctly is rewritten with the added defaults.
                if (writable) {
                    AtomicYamlStorage.save(messages, file.toPath());
                }
            }
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "messages.yml の初期値を補完できませんでした。", exception);
        }
    }

    /**
     * プレフィックス付きのメッセージを送信します。
     *
     * @param receiver 送信先
     * @param path messages.yml内のパス
     * @param replacements 置換先と置換文字列の組
     */
    public void send(CommandSender receiver, String path, String... replacements) {
        receiver.sendMessage(withPrefix(component(path, replacements)));
    }

    public Component component(String path, String... replacements) {
        return serializer.deserialize(text(path, replacements));
    }

    public Component withPrefix(Component message) {
        // Uses the file's prefix, falling back to the built-in "&3[FeaberTeleport] &r".
        return serializer.deserialize(messages.getString("prefix", "&3[FeaberTeleport] &r")).append(message);
    }

    public String text(String path, String... replacements) {
        String message = messages.getString(path);
        if (message == null) {
            // Only paths missing from both the file and the defaults reach this, and the missing
            // path is shown as red text instead of failing.
            message = "&cMissing message: " + path;
        }
        // Replacements come as key and value pairs, so an odd count is rejected before any
        // substitution.
        if (replacements.length % 2 != 0) {
            throw new IllegalArgumentException("置換文字列はキーと値の組で指定してください: " + path);
        }
        for (int index = 0; index < replacements.length; index += 2) {
            // Each pair replaces every "{key}", in order; for example ("cost", "500") turns
            // "{cost}" into "500", and a value inserted by one pair can be matched by a later
            // pair.
            message = message.replace("{" + replacements[index] + "}", replacements[index + 1]);
        }
        return message;
    }
}
