/*
 * Checks plugin startup and shutdown on a temporary server folder. Enabling writes config.yml and
 * messages.yml and registers the commands; stopping disables the plugin and closes its delivery
 * store. A broken config or a missing Vault economy leaves the plugin disabled. The last test
 * calls AtomicYamlStorage.save directly to check whole-file replacement and cleanup on failure.
 */
package jp.caltetec.feaberteleport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jp.caltetec.standin.StandinPlayer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void startWritesFilesRegistersCommandsAndStopClosesTheLedger(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root);
        assertTrue(test.plugin.isEnabled());
        assertTrue(test.logged("FeaberTeleport が有効になりました。"));
        assertTrue(Files.isRegularFile(test.data("config.yml")));
        // The written config carries the full defaults, not only the lines a test supplied.
        assertTrue(Files.readString(test.data("config.yml")).contains("delivery-global-send-rate-per-second: 5"));
        assertTrue(Files.isRegularFile(test.data("messages.yml")));

        StandinPlayer alice = test.join("Alice", 5000);
        test.run(alice, "/homelist");
        assertTrue(TestServer.last(alice).contains("登録されたホームはありません"));
        test.run(alice, "/checkitem");
        assertTrue(TestServer.last(alice).contains("届いている配送はありません"));
        test.run(alice, "/sethome base");
        assertTrue(TestServer.last(alice).contains("<click: /sethome base>"));

        test.server.stop();
        assertFalse(test.plugin.isEnabled());
        // A -wal file left beside the database would mean the store was not checkpointed and
        // closed.
        assertFalse(Files.exists(test.data("delivery-data.db-wal")), "the store checkpoints and closes");
        int seen = alice.received().size();
        // The sethome prompt from before stop went away with the plugin, so /ok reaches no handler
        // and the server answers Unknown command.
        test.server.dispatch(alice, "/ok");
        test.server.advance(2);
        assertTrue(TestServer.since(alice, seen).contains("Unknown command"), "nothing is pending any more");
    }

    @Test
    void brokenConfigLeavesThePluginDisabledAndTheFileUntouched(@TempDir Path root) throws Exception {
        // countdown-seconds: [5 is an unclosed YAML sequence, so the whole file fails to parse;
        // its bytes are kept to prove the plugin never rewrote it.
        TestServer.writeConfig(root, "countdown-seconds: [5", "max-homes: 3");
        byte[] before = Files.readAllBytes(TestServer.dataFolder(root).resolve("config.yml"));

        TestServer test = TestServer.start(root);

        assertFalse(test.plugin.isEnabled());
        assertTrue(test.logged("config.yml が破損しているため"));
        assertArrayEquals(before, Files.readAllBytes(test.data("config.yml")));
    }

    @Test
    void noEconomyProviderLeavesThePluginDisabled(@TempDir Path root) throws Exception {
        TestServer test = TestServer.startWithoutEconomy(root);

        assertFalse(test.plugin.isEnabled());
        assertTrue(test.logged("Vault対応の経済プラグインが見つからないため"));
        // Joins through the server directly, skipping TestServer.join, which would set a balance
        // in the economy.
        StandinPlayer alice = test.server.join("Alice", false);
        test.run(alice, "/homelist");
        assertTrue(TestServer.last(alice).contains("Unknown command"));
    }

    @Test
    void atomicSaveReplacesTheFileWholeOrLeavesNoTemporaryFile(@TempDir Path folder) throws Exception {
        YamlConfiguration data = new YamlConfiguration();
        data.set("players.x", "ホーム");
        Path target = folder.resolve("homes.yml");
        Files.writeString(target, "old: 1\n");
        // The old content is replaced entirely, not merged.
        AtomicYamlStorage.save(data, target);
        assertEquals("players:\n  x: ホーム\n", Files.readString(target));

        // busy.yml is a non-empty directory, so saving over it fails with IOException, and the
        // listing afterwards shows that no temporary file was left beside it.
        Path occupied = Files.createDirectories(folder.resolve("busy.yml").resolve("inside"));
        assertThrows(IOException.class, () -> AtomicYamlStorage.save(data, occupied.getParent()));
        try (var files = Files.list(folder)) {
            assertEquals(List.of("busy.yml", "homes.yml"), files.map(path -> path.getFileName().toString()).sorted().toList());
        }
    }
}
