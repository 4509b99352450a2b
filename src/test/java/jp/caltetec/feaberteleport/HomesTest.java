/*
 * Drives the home commands through TestServer: players join with a balance, commands run as chat
 * lines, and prompts are answered by /ok, by pressing the last clickable text, or by repeating the
 * command. Each test gets its own temporary root, so balances and homes.yml start fresh unless a
 * test restarts on the same root. Saved homes are checked by reading homes.yml from disk, so the
 * assertions cover what was persisted rather than what the plugin holds.
 */
package jp.caltetec.feaberteleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jp.caltetec.standin.StandinPlayer;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HomesTest {

    /**
     * Reloads homes.yml on each call and reads players.<uuid>.homes.<name>; an absent entry gives
     * null, which the delete test asserts.
     */
    private static Location savedHome(TestServer test, StandinPlayer player, String name) throws Exception {
        YamlConfiguration homes = new YamlConfiguration();
        homes.load(test.data("homes.yml").toFile());
        return homes.getLocation("players." + player.getUniqueId() + ".homes." + name);
    }

    /**
     * Confirmation works three ways: pressing, /ok, and repeating the same /sethome. New homes
     * climb a price ladder of 500, 1,000 and 2,000, so 5000 ends at 5000 - 500 - 1000 - 2000 =
     * 1500.
     */
    @Test
    void sethomeConfirmedThreeWaysChargesTheLadderAndSavesTheFeet(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root);
        StandinPlayer alice = test.at(test.join("Alice", 5000), 10.5, 64, -3.5);

        test.run(alice, "/sethome base");
        assertTrue(TestServer.last(alice).contains("500 で登録しますか") && alice.lastClick().equals("/sethome base"));
        assertEquals(5000, test.balance(alice), "nothing is taken before confirming");
        // Pressing replays /sethome base, which confirms the pending prompt.
        test.press(alice);
        assertEquals(4500, test.balance(alice));
        Location saved = savedHome(test, alice, "base");
        // The saved point is the exact feet position, fractions included; /home later lands one
        // block higher.
        assertEquals(List.of(10.5, 64.0, -3.5), List.of(saved.getX(), saved.getY(), saved.getZ()));

        test.run(alice, "/sethome Mine");
        assertTrue(TestServer.last(alice).contains("1,000"));
        test.run(alice, "/ok");
        test.run(alice, "/sethome third");
        // Repeating the identical command is what confirms; the call before it only prompted.
        test.run(alice, "/sethome third");
        assertEquals(4500 - 1000 - 2000, test.balance(alice));
        assertTrue(TestServer.last(alice).contains("ホーム「third」を登録しました"));
    }

    /**
     * With max-homes 2, a third new name is refused, but reusing a name is an overwrite and is not
     * limited. With two homes the overwrite costs 1,000, the step the second home cost, so 5000 -
     * 500 - 1000 - 1000 = 2500.
     */
    @Test
    void limitCountsOnlyNewHomesAndOverwritingIsPricedAtTheCurrentCount(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root, "max-homes: 2");
        StandinPlayer alice = test.join("Alice", 5000);
        test.run(alice, "/sethome a");
        test.run(alice, "/ok");
        test.run(alice, "/sethome b");
        test.run(alice, "/ok");

        test.run(alice, "/sethome c");
        assertTrue(TestServer.last(alice).contains("ホームは最大 2 件までです"));
        test.at(alice, 20.5, 64, 20.5);
        test.run(alice, "/sethome a");
        assertTrue(TestServer.last(alice).contains("1,000 で登録しますか"));
        test.run(alice, "/ok");
        assertTrue(TestServer.last(alice).contains("ホーム「a」の位置を更新しました"));
        assertEquals(5000 - 500 - 1000 - 1000, test.balance(alice));
        assertEquals(20.5, savedHome(test, alice, "a").getX());
    }

    /**
     * With a one-second confirm timeout, 21 ticks at 20 per second are enough to expire the
     * prompt, after which /ok has nothing to confirm.
     */
    @Test
    void refusalsExpiryAndAChangedPrice(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root, "sethome-confirm-timeout-seconds: 1");
        StandinPlayer alice = test.join("Alice", 600);

        // A dot in the name and a 33-character name are both refused with the same message.
        test.run(alice, "/sethome bad.name");
        assertTrue(TestServer.last(alice).contains("1～32文字"));
        test.run(alice, "/sethome " + "x".repeat(33));
        assertTrue(TestServer.last(alice).contains("1～32文字"));

        test.run(alice, "/sethome a");
        test.server.advance(21);
        assertTrue(TestServer.last(alice).contains("時間切れ"));
        test.run(alice, "/ok");
        assertTrue(TestServer.last(alice).contains("承認待ちの申請や確認はありません"));

        // From 600, the first home leaves 100, so the second at 1,000 is refused with the balance
        // shown to two decimals.
        test.run(alice, "/sethome a");
        test.run(alice, "/ok");
        test.run(alice, "/sethome b");
        assertTrue(TestServer.last(alice).contains("所持金が足りません。料金: 1,000 / 所持金: 100.00"));

        test.server.economy().setBalance(alice.getUniqueId(), 5000);
        // With b pending at 1,000, deleting a drops the count to zero, so /ok finds the price is
        // now 500, announces the change and prompts again instead of charging.
        test.run(alice, "/sethome b");
        test.run(alice, "/delhome a");
        int seen = alice.received().size();
        test.run(alice, "/ok");
        assertTrue(TestServer.since(alice, seen).contains("料金が 500 に変わった"));
        assertTrue(TestServer.last(alice).contains("ホーム「b」を 500 で登録しますか"));
        assertEquals(5000, test.balance(alice), "a changed price is never charged silently");
    }

    /**
     * The 100 fee waits for the one-second countdown, so the 4500 left after saving the home drops
     * to 4400 only on arrival, which is one block above the saved feet, at y 65.
     */
    @Test
    void homeTeleportsOneBlockAboveAndChargesOnArrival(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root, "countdown-seconds: 1");
        StandinPlayer alice = test.at(test.join("Alice", 5000), 300.5, 64, 400.5);
        test.run(alice, "/sethome far");
        test.run(alice, "/ok");
        test.at(alice, 0.5, 64, 0.5);

        test.run(alice, "/home nowhere");
        assertTrue(TestServer.last(alice).contains("ホーム「nowhere」は見つかりません"));
        test.run(alice, "/home far");
        assertTrue(TestServer.last(alice).contains("ホーム「far」へのテレポート料金は 100 です"));
        assertEquals("/home far", alice.lastClick());
        test.press(alice);
        assertEquals(4500, test.balance(alice), "the fee waits for the arrival");
        test.server.advance(21);
        assertEquals(List.of(300.5, 65.0, 400.5), List.of(alice.getLocation().getX(), alice.getLocation().getY(),
                alice.getLocation().getZ()));
        assertEquals(4400, test.balance(alice));
        assertTrue(TestServer.last(alice).contains("ホーム「far」へテレポートしました"));
    }

    /**
     * Names are stored lower-cased and listed sorted, and tab completion and /delhome ignore case:
     * Beta is listed as beta, /home b completes base and beta, /delhome A completes alpha, and
     * /delhome BASE removes base.
     */
    @Test
    void homelistDelhomeAndTabCompletion(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root);
        StandinPlayer alice = test.join("Alice", 5000);
        test.run(alice, "/homelist");
        assertTrue(TestServer.last(alice).contains("登録されたホームはありません"));
        for (String name : List.of("Beta", "alpha", "base")) {
            test.run(alice, "/sethome " + name);
            test.run(alice, "/ok");
        }
        test.run(alice, "/homelist");
        assertTrue(TestServer.last(alice).contains("ホーム (3件): alpha, base, beta"));
        assertEquals(List.of("base", "beta"), test.server.tabComplete(alice, "/home b"));
        assertEquals(List.of("alpha"), test.server.tabComplete(alice, "/delhome A"));

        test.run(alice, "/delhome nothing");
        assertTrue(TestServer.last(alice).contains("ホーム「nothing」は見つかりません"));
        test.run(alice, "/delhome BASE");
        assertTrue(TestServer.last(alice).contains("削除しました"));
        assertNull(savedHome(test, alice, "base"));
        test.run(alice, "/homelist");
        assertTrue(TestServer.last(alice).contains("ホーム (2件): alpha, beta"));
    }

    /**
     * The second start on the same root finds the home the first one saved. The third start reads
     * unclosed YAML; sethome and delhome then refuse with their own messages, and after stop the
     * file still holds exactly what was written.
     */
    @Test
    void homesOutliveARestartAndAnUnreadableFileIsLeftAlone(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root);
        StandinPlayer alice = test.join("Alice", 5000);
        test.run(alice, "/sethome base");
        test.run(alice, "/ok");
        test.server.stop();

        TestServer again = TestServer.start(root);
        StandinPlayer back = again.join("Alice", 5000);
        // A fee prompt here, rather than the not-found message, shows that base was reloaded.
        again.run(back, "/home base");
        assertTrue(TestServer.last(back).contains("テレポート料金"));
        again.server.stop();

        Files.writeString(again.data("homes.yml"), "players: [broken\n");
        TestServer broken = TestServer.start(root);
        StandinPlayer third = broken.join("Alice", 5000);
        broken.run(third, "/sethome other");
        assertTrue(TestServer.last(third).contains("現在ホームを登録できません"));
        broken.run(third, "/delhome base");
        assertTrue(TestServer.last(third).contains("削除を保存できませんでした"));
        broken.server.stop();
        assertEquals("players: [broken\n", Files.readString(broken.data("homes.yml")));
        assertFalse(broken.plugin.isEnabled());
    }
}
