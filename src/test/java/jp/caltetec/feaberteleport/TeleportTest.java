/*
 * Exercises /spawn, /tpa, /tphere and /home against the plugin's checks. A teleport shows a fee
 * prompt whose clickable text repeats the command, then runs a countdown, and charges on arrival;
 * 21 ticks pass a one-second countdown or timeout. The tests trigger hazard, combat, mob,
 * movement, world and balance checks by placing blocks, mobs and hits and by moving players, then
 * read the newest chat lines.
 */
package jp.caltetec.feaberteleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jp.caltetec.standin.StandinPlayer;
import jp.caltetec.standin.StandinServer;
import jp.caltetec.standin.StandinWorld;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeleportTest {

    /**
     * Gathers X, Y and Z so a whole position can be compared in one assertEquals.
     */
    private static List<Double> position(StandinPlayer player) {
        Location location = player.getLocation();
        return List.of(location.getX(), location.getY(), location.getZ());
    }

    /**
     * The fee grows with distance from spawn and has a floor: 15,000 blocks out costs 150, and 10
     * blocks out still costs 100. Arrival is at 0.5, 65, 0.5, and the 150 leaves 5000 only after
     * the countdown, giving 4850.
     */
    @Test
    void spawnChargesTheDistanceFeeOnArrival(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root, "countdown-seconds: 1");
        StandinPlayer alice = test.at(test.join("Alice", 5000), 15000.5, 65, 0.5);

        test.run(alice, "/spawn");
        assertTrue(TestServer.last(alice).contains("スポーン地点へのテレポート料金は 150 です"));
        assertEquals("/spawn", alice.lastClick());
        test.press(alice);
        assertTrue(TestServer.last(alice).contains("1 秒後にスポーン地点へテレポートします"));
        assertEquals(5000, test.balance(alice));
        test.server.advance(21);
        assertEquals(List.of(0.5, 65.0, 0.5), position(alice));
        assertEquals(4850, test.balance(alice));

        test.at(alice, 10.5, 64, 0.5);
        test.run(alice, "/spawn");
        assertTrue(TestServer.last(alice).contains("料金は 100 です"), "never below the minimum");
    }

    /**
     * On /tpa the requester travels and pays. Alice lands one block above Bob's feet, at 40.5, 65,
     * 0.5, and only her balance drops, by the minimum 100. The fee prompt reaches her after Bob
     * accepts, with /tpa Bob as its clickable text.
     */
    @Test
    void tpaAcceptedMovesTheRequesterWhoPays(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root, "countdown-seconds: 1");
        StandinPlayer alice = test.join("Alice", 5000);
        StandinPlayer bob = test.at(test.join("Bob", 5000), 40.5, 64, 0.5);

        test.run(alice, "/tpa Bob");
        assertTrue(TestServer.last(alice).contains("Bob さんへテレポート申請を送りました"));
        assertTrue(TestServer.last(bob).contains("[承認] <click: /ok> [拒否] <click: /deny>"));
        // The target is alerted by a sound, which the server writes to its log.
        assertTrue(test.logged("* Bob hears ENTITY_EXPERIENCE_ORB_PICKUP"));
        test.run(bob, "/ok");
        assertTrue(TestServer.last(alice).contains("Bob さんの所へのテレポート料金は 100 です"));
        assertEquals("/tpa Bob", alice.lastClick());
        test.press(alice);
        test.server.advance(21);
        assertEquals(List.of(40.5, 65.0, 0.5), position(alice));
        assertEquals(4900, test.balance(alice));
        assertEquals(5000, test.balance(bob));
    }

    @Test
    void tpaRefusals(@TempDir Path root) throws Exception {
        // Alice may have only one open request, and the ignore list written beforehand has Dave
        // ignoring Alice, keyed by offline UUIDs.
        TestServer.writeConfig(root, "tpa-max-pending-per-requester: 1");
        Files.writeString(TestServer.dataFolder(root).resolve("ignore-list.yml"), "players:\n  "
                + StandinServer.offlineId("Dave") + ":\n    " + StandinServer.offlineId("Alice") + ": Alice\n");
        TestServer test = TestServer.start(root);
        StandinPlayer alice = test.join("Alice", 5000);
        test.join("Bob", 5000);
        StandinPlayer carol = test.join("Carol", 5000);
        test.join("Dave", 5000);

        // Name matching ignores case, so alice is Alice herself.
        test.run(alice, "/tpa alice");
        assertTrue(TestServer.last(alice).contains("自分自身には申請できません"));
        test.run(alice, "/tpa Erin");
        assertTrue(TestServer.last(alice).contains("Erin さんはオンラインではありません"));
        test.run(alice, "/tpa Dave");
        assertTrue(TestServer.last(alice).contains("Dave さんには申請できません"));
        // Carol's pending sethome confirmation makes her busy for requests.
        test.run(carol, "/sethome x");
        test.run(alice, "/tpa Carol");
        assertTrue(TestServer.last(alice).contains("Carol さんは別の確認中のため"));
        test.run(alice, "/tpa Bob");
        // The second request inside the cooldown is refused with 5 seconds left. After 101 ticks
        // the cooldown is over, and the refusal is now the one-open-request limit, because the
        // request to Bob is still pending.
        test.run(alice, "/tpa Carol");
        assertTrue(TestServer.last(alice).contains("あと 5 秒待ってから申請してください"));
        test.server.advance(101);
        test.run(alice, "/tpa Carol");
        assertTrue(TestServer.last(alice).contains("同時に出せる申請は 1 件まで"));
    }

    @Test
    void tpaExpiresOrIsReplacedAndDenyTellsBoth(@TempDir Path root) throws Exception {
        // With a one-second timeout, 21 ticks expire the request and both players are told; a zero
        // cooldown lets Alice send again at once.
        TestServer test = TestServer.start(root, "tpa-request-timeout-seconds: 1", "tpa-request-cooldown-seconds: 0");
        StandinPlayer alice = test.join("Alice", 5000);
        StandinPlayer bob = test.join("Bob", 5000);

        test.run(alice, "/tpa Bob");
        test.server.advance(21);
        assertTrue(TestServer.last(bob).contains("届いていた申請が期限切れになりました"));
        assertTrue(TestServer.last(alice).contains("Bob さんへの申請が期限切れになりました"));

        test.run(alice, "/tpa Bob");
        int seen = alice.received().size();
        // A /tphere to the same target replaces the open /tpa, and Alice is told so.
        test.run(alice, "/tphere Bob");
        assertTrue(TestServer.since(alice, seen).contains("Bob さんへの前の申請は新しい申請に置き換えられました"));
        test.run(bob, "/deny");
        assertTrue(TestServer.last(bob).contains("申請を拒否しました"));
        assertTrue(TestServer.last(alice).contains("Bob さんが申請を拒否しました"));
        // After a deny, nothing remains for either /deny or /ok.
        test.run(bob, "/deny");
        assertTrue(TestServer.last(bob).contains("届いている申請はありません"));
        test.run(bob, "/ok");
        assertTrue(TestServer.last(bob).contains("承認待ちの申請や確認はありません"));

        // Completions list online players by case-insensitive prefix and leave out the asking
        // player.
        assertEquals(List.of("Bob"), test.server.tabComplete(alice, "/tpa b"));
        assertEquals(List.of("Alice"), test.server.tabComplete(bob, "/tphere "));
    }

    /**
     * Water in block 0, 65, 0, where Alice arrives at 0.5, 65, 0.5, triggers a danger prompt for
     * the traveler, who answers with /ok. Only then does the payer, Bob, get the fee prompt. Alice
     * stays at 5000 while Bob drops to 4900.
     */
    @Test
    void tphereMovesTheTargetWhileTheRequesterPays(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root, "countdown-seconds: 1", "tpa-request-cooldown-seconds: 0");
        StandinPlayer alice = test.at(test.join("Alice", 5000), 30.5, 64, 30.5);
        StandinPlayer bob = test.join("Bob", 5000);
        ((StandinWorld) bob.getLocation().getWorld()).setType(0, 65, 0, Material.WATER);

        test.run(bob, "/tphere Alice");
        assertTrue(TestServer.recent(alice, 2).contains("Bob さんがあなたを呼び寄せようとしています"));
        test.run(alice, "/ok");
        assertTrue(TestServer.last(alice).contains("それでもテレポートしますか"));
        assertEquals("/ok", alice.lastClick(), "the traveler answers the danger prompt with /ok");
        test.press(alice);
        assertTrue(TestServer.last(bob).contains("テレポート料金は 100 です"));
        assertEquals("/tphere Alice", bob.lastClick());
        test.press(bob);
        test.server.advance(21);
        assertEquals(List.of(0.5, 65.0, 0.5), position(alice));
        assertEquals(5000, test.balance(alice));
        assertEquals(4900, test.balance(bob));
        assertTrue(TestServer.last(bob).contains("Alice さんのテレポート料金 100 を支払いました"));

        // A hit puts the two players in combat, so the accepted /tphere fails and the requester is
        // told why.
        test.server.hit(bob, alice);
        test.run(bob, "/tphere Alice");
        test.run(alice, "/ok");
        assertTrue(TestServer.last(bob).contains("Alice さんのテレポートは失敗しました: 戦闘中です"));
    }

    /**
     * Home destinations are checked before the fee prompt. pool was saved at 20.5, 64, 20.5, so
     * the arrival occupies block 20, 65, 20, and sky was saved at y 90 over air.
     */
    @Test
    void hazardsAskBeforeTheFeeAndANewHazardAsksAgain(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root);
        StandinPlayer alice = test.at(test.join("Alice", 50000), 20.5, 64, 20.5);
        StandinWorld world = (StandinWorld) alice.getLocation().getWorld();
        test.run(alice, "/sethome pool");
        test.run(alice, "/ok");
        test.at(alice, 20.5, 90, 40.5);
        test.run(alice, "/sethome sky");
        test.run(alice, "/ok");
        test.at(alice, 0.5, 64, 0.5);

        world.setType(20, 65, 20, Material.WATER);
        test.run(alice, "/home pool");
        assertTrue(TestServer.recent(alice, 2).contains("テレポート先に水があります"));
        assertEquals("/home pool", alice.lastClick());
        // Magma placed below the saved feet while the danger prompt is open counts as a new
        // hazard. The first press therefore repeats the danger prompt with both hazards, and only
        // the second press reaches the fee prompt.
        world.setType(20, 63, 20, Material.MAGMA_BLOCK);
        int seen = alice.received().size();
        test.press(alice);
        assertTrue(TestServer.since(alice, seen).contains("水があります"));
        assertTrue(TestServer.since(alice, seen).contains("溶岩またはマグマブロックがあります"));
        test.press(alice);
        assertTrue(TestServer.last(alice).contains("テレポート料金"), "the fee prompt comes after the danger prompt");
        test.run(alice, "/ok");

        test.server.advance(101);
        test.run(alice, "/home sky");
        // sky has no block within four below its arrival point.
        assertTrue(TestServer.recent(alice, 2).contains("4ブロック下までに足場がありません"));
        // Stone at 20, 66, 20, the head block of the arrival, blocks it, and lava in 20, 65, 20
        // adds a second hazard; the last three lines hold both.
        world.setType(20, 66, 20, Material.STONE);
        world.setType(20, 65, 20, Material.LAVA);
        test.run(alice, "/home pool");
        seen = alice.received().size() - 3;
        assertTrue(TestServer.since(alice, seen).contains("ふさがれています"));
        assertTrue(TestServer.since(alice, seen).contains("溶岩またはマグマブロックがあります"));
    }

    /**
     * Alice's 120 cannot cover the 150 fee at 15,000 blocks. With 5000 she gets a prompt at 150,
     * moves to 20,000 blocks, and /ok re-prices to 200, announces the change and prompts again
     * instead of charging.
     */
    @Test
    void countdownRulesAnotherWorldMovementBalanceAndPrice(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root, "countdown-seconds: 1");
        StandinPlayer alice = test.at(test.join("Alice", 120), 15000.5, 65, 0.5);
        test.run(alice, "/spawn");
        assertTrue(TestServer.last(alice).contains("所持金が足りません。料金: 150 / 所持金: 120.00"));

        test.server.economy().setBalance(alice.getUniqueId(), 5000);
        test.run(alice, "/spawn");
        test.at(alice, 20000.5, 65, 0.5);
        int seen = alice.received().size();
        test.run(alice, "/ok");
        assertTrue(TestServer.since(alice, seen).contains("料金が 200 に変わった"));
        assertTrue(TestServer.last(alice).contains("料金は 200 です"));

        test.run(alice, "/ok");
        test.run(alice, "/spawn");
        assertTrue(TestServer.last(alice).contains("すでにテレポートのカウントダウン中です"));
        // A shift of just 0.2 blocks in X cancels the countdown.
        test.at(alice, 20000.7, 65, 0.5);
        test.server.advance(21);
        assertTrue(TestServer.last(alice).contains("移動したため、テレポートを中止しました"));

        test.run(alice, "/spawn");
        test.run(alice, "/ok");
        // Changing worlds also cancels, and /spawn from that world is refused; none of the
        // cancelled teleports charged, so the balance is still 5000.
        alice.move(new Location(test.server.createWorld("nether"), 0.5, 64, 0.5));
        test.server.advance(21);
        assertTrue(TestServer.last(alice).contains("ワールドを移動したため"));
        test.run(alice, "/spawn");
        assertTrue(TestServer.last(alice).contains("別のワールドへはテレポートできません"));
        assertEquals(5000, test.balance(alice));
    }

    @Test
    void pvpAndHostileMobsBlockTeleports(@TempDir Path root) throws Exception {
        // Shooting marks both shooter and victim as in combat for the one-second cooldown, which
        // 21 ticks clear. Mobs stand east of Alice at x 50.5: a cow at 2 blocks and a zombie at 9
        // do not block, but a zombie at 7 does.
        TestServer test = TestServer.start(root, "pvp-cooldown-seconds: 1");
        StandinPlayer alice = test.at(test.join("Alice", 5000), 50.5, 64, 50.5);
        StandinPlayer bob = test.at(test.join("Bob", 5000), 60.5, 64, 60.5);

        test.server.shoot(bob, alice);
        test.run(alice, "/spawn");
        assertTrue(TestServer.last(alice).contains("戦闘中のため、あと 1 秒テレポートできません"));
        test.run(bob, "/spawn");
        assertTrue(TestServer.last(bob).contains("戦闘中のため"));
        test.server.advance(21);

        test.server.spawnMob("cow", new Location(alice.getLocation().getWorld(), 52.5, 64, 50.5));
        test.server.spawnMob("zombie", new Location(alice.getLocation().getWorld(), 59.5, 64, 50.5));
        test.run(alice, "/spawn");
        assertTrue(TestServer.last(alice).contains("テレポート料金"), "a cow and a zombie 9 blocks off do not block");
        test.server.spawnMob("zombie", new Location(alice.getLocation().getWorld(), 57.5, 64, 50.5));
        test.run(alice, "/spawn");
        assertTrue(TestServer.last(alice).contains("近くに敵対モブがいるため"));
    }

    @Test
    void quittingMidFlowTellsTheOtherPlayer(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root);
        StandinPlayer alice = test.join("Alice", 5000);
        StandinPlayer bob = test.join("Bob", 5000);

        test.run(bob, "/tphere Alice");
        test.run(alice, "/ok");
        // Alice quits after accepting Bob's /tphere, so Bob is told his partner went offline and
        // the teleport failed, and his pending confirmation is cleared.
        test.server.quit("Alice");
        assertTrue(bob.received().stream().anyMatch(line -> line.contains("相手がオフラインになったため")));
        assertTrue(TestServer.last(bob).contains("Alice さんのテレポートは失敗しました: プレイヤーがオフラインです"));
        test.run(bob, "/ok");
        assertTrue(TestServer.last(bob).contains("承認待ちの申請や確認はありません"));
    }

    /**
     * A listener registered on the plugin cancels every PlayerTeleportEvent, so Alice stays at
     * 30.5, 64, 0.5. The 100 fee taken at arrival is refunded, leaving 5000, and she is told that
     * another handler stopped the teleport.
     */
    @Test
    void aTeleportCancelledByAnotherPluginIsRefunded(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root, "countdown-seconds: 1");
        StandinPlayer alice = test.at(test.join("Alice", 5000), 30.5, 64, 0.5);
        test.server.registerEvents(new Listener() {
            @EventHandler
            public void onTeleport(PlayerTeleportEvent event) {
                event.setCancelled(true);
            }
        }, test.plugin);

        test.run(alice, "/spawn");
        test.run(alice, "/ok");
        test.server.advance(21);
        assertEquals(List.of(30.5, 64.0, 0.5), position(alice));
        assertEquals(5000, test.balance(alice));
        assertTrue(TestServer.recent(alice, 2).contains("100 を返金しました"));
        assertTrue(TestServer.last(alice).contains("テレポートが他の処理によって中止されました"));
    }
}
