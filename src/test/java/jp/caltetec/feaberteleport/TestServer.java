package jp.caltetec.feaberteleport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jp.caltetec.standin.StandinPlayer;
import jp.caltetec.standin.StandinServer;

import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Starts the stand-in server on a folder and loads the plugin from target/classes, as the console
 * does with the jar.
 */
final class TestServer {
    final Path root;
    final StandinServer server;
    final JavaPlugin plugin;

    private TestServer(Path root, boolean withEconomy) throws Exception {
        this.root = root;
        this.server = new StandinServer(root, new PrintStream(OutputStream.nullOutputStream()), withEconomy);
        this.plugin = server.loadPlugin(Path.of("target", "classes"));
    }

    /** Starts with config.yml holding only the given lines; the plugin fills in the rest. */
    static TestServer start(Path root, String... configLines) throws Exception {
        if (configLines.length > 0) {
            writeConfig(root, configLines);
        }
        return new TestServer(root, true);
    }

    static TestServer startWithoutEconomy(Path root) throws Exception {
        return new TestServer(root, false);
    }

    static void writeConfig(Path root, String... lines) throws IOException {
        Files.createDirectories(dataFolder(root));
        Files.write(dataFolder(root).resolve("config.yml"), List.of(lines));
    }

    static Path dataFolder(Path root) {
        return root.resolve("plugins").resolve("FeaberTeleport");
    }

    Path data(String name) {
        return dataFolder(root).resolve(name);
    }

    StandinPlayer join(String name, double money) {
        StandinPlayer player = server.join(name, false);
        server.economy().setBalance(player.getUniqueId(), money);
        return player;
    }

    void run(StandinPlayer player, String command) {
        server.dispatch(player, command);
    }

    /** The player clicks the last clickable text in their chat. */
    void press(StandinPlayer player) {
        server.dispatch(player, player.lastClick());
    }

    StandinPlayer at(StandinPlayer player, double x, double y, double z) {
        player.move(new Location(server.firstWorld(), x, y, z));
        return player;
    }

    double balance(StandinPlayer player) {
        return server.economy().balance(player.getUniqueId());
    }

    /** The player's last chat line. */
    static String last(StandinPlayer player) {
        return player.received().getLast();
    }

    /** Every chat line since the given count, joined. */
    static String since(StandinPlayer player, int count) {
        return String.join("\n", player.received().subList(count, player.received().size()));
    }

    /** The player's last n chat lines, joined. */
    static String recent(StandinPlayer player, int n) {
        return since(player, player.received().size() - n);
    }

    boolean logged(String text) {
        return server.printed().stream().anyMatch(line -> line.contains(text));
    }
}
