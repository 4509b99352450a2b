/*
 * Drives the delivery feature end to end through a test server. Players join with a starting
 * balance, run commands, and click chat links and menu slots. The tests then check the chat each
 * player received, balances, inventories, the server log and the row counts of the SQLite ledger.
 * Tests about restarts first start and stop a server, write records with DeliveryStore directly,
 * and start again on the same folder so the plugin's start-up recovery or migration reads them.
 * Several tests lower cooldowns, limits or timeouts through extra config lines passed to
 * TestServer.start.
 */
package jp.caltetec.feaberteleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;

import jp.caltetec.standin.StandinPlayer;
import jp.caltetec.standin.StandinServer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeliveryTest {
    /**
     * These ids are built from the player names, so records written before a server starts belong
     * to the players who later join as Alice and Bob.
     */
    private static final UUID ALICE = StandinServer.offlineId("Alice");
    private static final UUID BOB = StandinServer.offlineId("Bob");

    private static void hold(StandinPlayer player, Material type, int amount) {
        player.getInventory().setItemInMainHand(new ItemStack(type, amount));
    }

    /**
     * Runs the full two-step send: /delivery quotes the fee and /ok confirms it.
     */
    private static void send(TestServer test, StandinPlayer sender, String recipient, Material type, int amount) {
        hold(sender, type, amount);
        test.run(sender, "/delivery " + recipient);
        test.run(sender, "/ok");
    }

    /** Opens the newest delivery listed by /checkitem. */
    private static void openLatest(TestServer test, StandinPlayer recipient) {
        // press follows the click target of the last line the player received, which here is the
        // last entry of the list.
        test.run(recipient, "/checkitem");
        test.press(recipient);
    }

    /**
     * Opens the plugin's SQLite file on a separate connection, so the count reflects what has been
     * written to the database file.
     */
    private static long rows(TestServer test, String table) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + test.data("delivery-data.db"));
             ResultSet rows = connection.createStatement().executeQuery("SELECT count(*) FROM " + table)) {
            return rows.getLong(1);
        }
    }

    /**
     * Every stored record is one diamond from Alice to Bob; only the id, the cost, the expiry in
     * epoch milliseconds and the three state columns vary.
     */
    private static DeliveryStore.StoredDelivery stored(UUID id, double cost, long expiresAt, String state,
            String paymentStep, String refundStep) {
        return new DeliveryStore.StoredDelivery(id, ALICE, "Alice", BOB, "Bob", new ItemStack(Material.DIAMOND, 1),
                cost, expiresAt, state, paymentStep, refundStep);
    }

    /** Writes records into the ledger of a stopped server, through the plugin's own store. */
    private static void ledger(TestServer stopped, DeliveryStore.StoredDelivery... deliveries) {
        // The store is closed by try-with-resources before the next server starts, so recovery
        // reads a finished file.
        try (DeliveryStore store = new DeliveryStore((FeaberTeleportPlugin) stopped.plugin,
                stopped.data("delivery-data.yml").toFile())) {
            for (DeliveryStore.StoredDelivery delivery : deliveries) {
                assertTrue(store.saveDelivery(delivery));
            }
        }
    }

    /**
     * Returns a server that has run once and stopped, leaving its plugin instance and data folder
     * for ledger to write into.
     */
    private static TestServer stoppedServer(Path root, String... config) throws Exception {
        TestServer test = TestServer.start(root, config);
        test.server.stop();
        return test;
    }

    @Test
    void sendChargesEmptiesTheHandAndTellsTheRecipient(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root);
        // Alice stands 12000 and 16000 blocks from the origin on x and z, which is 20000 blocks
        // horizontally; the quote of 20 is checked next.
        StandinPlayer alice = test.at(test.join("Alice", 100), 12000.5, 64, 16000.5);
        StandinPlayer bob = test.join("Bob", 0);
        hold(alice, Material.DIAMOND, 5);

        test.run(alice, "/delivery Bob");
        assertTrue(TestServer.last(alice).contains("Bob さんへの配送料金は 20 です"));
        // The quote's click target repeats the command, so pressing it confirms the send, and the
        // fee of 20 leaves 80 of Alice's 100.
        assertEquals("/delivery Bob", alice.lastClick());
        test.press(alice);
        assertEquals(80, test.balance(alice));
        assertTrue(alice.getInventory().getItemInMainHand().getType().isAir());
        // The one row is the pending delivery; Bob's notice links to /checkitem.
        assertEquals(1, rows(test, "deliveries"));
        assertTrue(TestServer.recent(bob, 2).contains("Alice さんからアイテムが届きました"));
        assertEquals("/checkitem", bob.lastClick());

        StandinPlayer carol = test.at(test.join("Carol", 100), 3000, 0, 4000);
        // Carol is 5000 blocks from her world's origin and Bob is 10000 from the nether's; the
        // expected fee of 15 matches the sum of the two distances.
        bob.move(new Location(test.server.createWorld("nether"), 6000, 0, 8000));
        hold(carol, Material.BREAD, 1);
        test.run(carol, "/delivery Bob");
        assertTrue(TestServer.last(carol).contains("料金は 15 です"), "across worlds the distances to the origins add");
    }

    @Test
    void sendRefusals(@TempDir Path root) throws Exception {
        // A one-second confirm timeout lets advance(21) expire the open quote later in the test.
        TestServer test = TestServer.start(root, "delivery-confirm-timeout-seconds: 1");
        StandinPlayer alice = test.join("Alice", 5);
        StandinPlayer bob = test.join("Bob", 100);

        // Lower-case alice still names the sender, so the self-delivery refusal comes before the
        // empty-hand check.
        test.run(alice, "/delivery alice");
        assertTrue(TestServer.last(alice).contains("自分自身には配送できません"));
        test.run(alice, "/delivery Erin");
        assertTrue(TestServer.last(alice).contains("Erin さんはオンラインではありません"));
        test.run(alice, "/delivery Bob");
        assertTrue(TestServer.last(alice).contains("アイテムを手に持ってください"));
        hold(alice, Material.DIAMOND, 2);
        // Alice holds 5, less than the fee of 10, so the quote itself is refused.
        test.run(alice, "/delivery Bob");
        assertTrue(TestServer.last(alice).contains("所持金が足りません。料金: 10 / 所持金: 5.00"));

        // The balance is set by id, which is why ALICE must match the joined player's id.
        test.server.economy().setBalance(ALICE, 100);
        test.run(alice, "/delivery Bob");
        // Changing the held stack between the quote and /ok cancels the confirmation and issues a
        // fresh quote, as the last message shows.
        hold(alice, Material.DIAMOND, 1);
        int seen = alice.received().size();
        test.run(alice, "/ok");
        assertTrue(TestServer.since(alice, seen).contains("手に持ったアイテムが変わったため"));
        assertTrue(TestServer.last(alice).contains("配送料金は 10 です"));
        // Moving Bob 20000 blocks out raises the fee to 20, so running /delivery again announces
        // the new price instead of confirming the old one.
        test.at(bob, 20000.5, 64, 0.5);
        seen = alice.received().size();
        test.run(alice, "/delivery Bob");
        assertTrue(TestServer.since(alice, seen).contains("料金が 20 に変わったため"));
        assertEquals(100, test.balance(alice), "a changed item or price is never sent unasked");
        // Passing the one-second timeout drops the open quote with a notice.
        test.server.advance(21);
        assertTrue(TestServer.last(alice).contains("配送の確認が時間切れになりました"));

        // This /ok has nothing to confirm; the quote-and-confirm pair that follows succeeds, and
        // the /delivery straight after it meets the send cooldown.
        test.run(alice, "/ok");
        test.run(alice, "/delivery Bob");
        test.run(alice, "/ok");
        hold(alice, Material.DIAMOND, 1);
        test.run(alice, "/delivery Bob");
        assertTrue(TestServer.last(alice).contains("あと 5 秒待ってから配送してください"));
    }

    @Test
    void pendingLimitsAndTheGlobalRate(@TempDir Path root) throws Exception {
        // Limits here are 2 pending per sender, 3 per recipient, 4 in total and 2 sends per second
        // across the server, with no personal cooldown.
        TestServer test = TestServer.start(root, "delivery-send-cooldown-seconds: 0", "delivery-max-pending-per-sender: 2",
                "delivery-max-pending-per-recipient: 3", "delivery-max-pending-total: 4",
                "delivery-global-send-rate-per-second: 2");
        StandinPlayer alice = test.join("Alice", 1000);
        StandinPlayer bob = test.join("Bob", 1000);
        StandinPlayer carol = test.join("Carol", 1000);
        StandinPlayer dave = test.join("Dave", 1000);

        send(test, alice, "Bob", Material.DIAMOND, 1);
        send(test, alice, "Bob", Material.DIAMOND, 1);
        // Carol's send is the third in the same second, so the global rate refuses it, and Bob
        // holds two deliveries.
        send(test, carol, "Bob", Material.DIAMOND, 1);
        assertTrue(TestServer.last(carol).contains("サーバー全体の配送は1秒に 2 件まで"));
        // Once time moves on, Carol's send goes through: Bob now holds three and Alice has sent
        // two, so Alice is at her sender limit and Dave meets Bob's recipient limit.
        test.server.advance(21);
        send(test, carol, "Bob", Material.DIAMOND, 1);
        hold(alice, Material.EGG, 1);
        test.run(alice, "/delivery Carol");
        assertTrue(TestServer.last(alice).contains("受け取り待ちの配送は1人 2 件まで"));
        hold(dave, Material.EGG, 1);
        test.run(dave, "/delivery Bob");
        assertTrue(TestServer.last(dave).contains("Bob さんへの受け取り待ちの配送が上限 (3 件)"));
        // Carol to Dave makes four pending in total, so Bob's send to Dave hits the server-wide
        // limit; the ledger holds exactly those four.
        send(test, carol, "Dave", Material.DIAMOND, 1);
        hold(bob, Material.EGG, 1);
        test.run(bob, "/delivery Dave");
        assertTrue(TestServer.last(bob).contains("サーバー全体の上限 (4 件)"));
        assertEquals(4, rows(test, "deliveries"));
    }

    @Test
    void checkitemListsOpensAndTheMenuAcceptsRefusesAndIgnores(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root, "delivery-send-cooldown-seconds: 0");
        StandinPlayer alice = test.join("Alice", 1000);
        StandinPlayer bob = test.join("Bob", 1000);
        StandinPlayer carol = test.join("Carol", 1000);
        send(test, alice, "Bob", Material.DIAMOND, 3);
        test.server.advance(21);
        send(test, carol, "Bob", Material.EGG, 2);
        test.server.advance(21);
        send(test, alice, "Bob", Material.BREAD, 4);
        send(test, alice, "Bob", Material.IRON_INGOT, 5);

        test.run(bob, "/checkitem");
        // The last five lines are the header and the four entries, oldest first: Alice's diamonds,
        // then Carol's eggs.
        List<String> list = List.copyOf(bob.received().subList(bob.received().size() - 5, bob.received().size()));
        assertTrue(list.get(0).contains("届いている配送 (4件)"));
        assertTrue(list.get(1).contains("Alice さんから 3 個 item.minecraft.diamond [開く] <click: /checkitem "));
        assertTrue(list.get(2).contains("Carol さんから 2 個"));
        // The regex pulls the /checkitem <id> click target out of the rendered line and runs it as
        // Bob.
        test.server.dispatch(bob, list.get(1).replaceAll(".*<click: (/checkitem [^>]+)>.*", "$1"));
        // The menu log lists slot contents: the accept pane in slot 11 and the item in slot 13.
        assertTrue(test.logged("* Bob opened \"Alice さんからの配送\": 11=LIME_STAINED_GLASS_PANE"));
        assertTrue(test.server.printed().getLast().contains("13=DIAMOND x3"));
        // Taking the item, clicking Bob's own inventory at slot 27 and dragging are all cancelled,
        // so the menu works only through its buttons.
        assertFalse(bob.click(13), "the item can't be taken");
        assertFalse(bob.click(27), "nothing goes in from below");
        assertFalse(bob.drag());
        // Accepting puts the three diamonds into Bob's first storage slot and tells Alice.
        bob.click(11);
        assertEquals(new ItemStack(Material.DIAMOND, 3), bob.getInventory().getStorageContents()[0]);
        assertTrue(TestServer.last(alice).contains("Bob さんが配送を受け取りました"));

        test.server.dispatch(bob, list.get(2).replaceAll(".*<click: (/checkitem [^>]+)>.*", "$1"));
        // Slot 15 refuses Carol's eggs: her fee comes back to 1000 and the eggs return to her
        // inventory.
        bob.click(15);
        assertEquals(1000, test.balance(carol));
        assertEquals(new ItemStack(Material.EGG, 2), carol.getInventory().getStorageContents()[0]);
        assertTrue(TestServer.last(carol).contains("Bob さんが配送を受け取らなかったため"));

        openLatest(test, bob);
        // Slot 16 puts Alice on Bob's denylist and sends back her two remaining deliveries: of
        // three fees of 10 only the accepted one is kept, so 990 remains and the ledger is empty.
        bob.click(16);
        assertTrue(TestServer.recent(bob, 2).contains("Alice さんを配送の拒否リストに追加し"));
        assertEquals(1000 - 10, test.balance(alice), "both deliveries left pending went back");
        assertEquals(0, rows(test, "deliveries"));
        test.run(bob, "/checkitem");
        assertTrue(TestServer.last(bob).contains("届いている配送はありません"));
    }

    @Test
    void acceptingWithAFullInventoryKeepsTheDeliveryPending(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root);
        StandinPlayer alice = test.join("Alice", 1000);
        StandinPlayer bob = test.join("Bob", 1000);
        send(test, alice, "Bob", Material.DIAMOND, 3);
        // All 36 storage slots hold a sword, so there is nowhere to put the diamonds.
        ItemStack[] full = new ItemStack[36];
        java.util.Arrays.fill(full, new ItemStack(Material.DIAMOND_SWORD, 1));
        bob.getInventory().setStorageContents(full);

        openLatest(test, bob);
        // The accept fails with a message, and the delivery is still listed afterwards rather than
        // lost.
        bob.click(11);
        assertTrue(TestServer.last(bob).contains("インベントリに空きがないため"));
        test.run(bob, "/checkitem");
        assertTrue(TestServer.recent(bob, 2).contains("届いている配送 (1件)"));
        // Freeing slot 7 lets the second accept succeed, and the stack lands in exactly that slot.
        bob.getInventory().setItem(7, null);
        openLatest(test, bob);
        bob.click(11);
        assertEquals(new ItemStack(Material.DIAMOND, 3), bob.getInventory().getStorageContents()[7]);
    }

    @Test
    void expiredDeliveriesGoBackNowOrOnTheNextJoin(@TempDir Path root) throws Exception {
        // With a one-second delivery timeout, advance(21) is enough to expire a pending delivery
        // while both players are online.
        TestServer test = TestServer.start(root, "delivery-timeout-seconds: 1", "delivery-send-cooldown-seconds: 0");
        StandinPlayer alice = test.join("Alice", 1000);
        StandinPlayer bob = test.join("Bob", 1000);

        send(test, alice, "Bob", Material.DIAMOND, 3);
        test.server.advance(21);
        assertTrue(TestServer.last(alice).contains("Bob さんへの配送が期限切れになったため"));
        assertTrue(TestServer.last(bob).contains("Alice さんからの配送は期限切れで返却されました"));
        // Expiry refunds the whole fee and puts the item back into Alice's inventory.
        assertEquals(1000, test.balance(alice));
        assertEquals(new ItemStack(Material.DIAMOND, 3), alice.getInventory().getStorageContents()[0]);

        send(test, alice, "Bob", Material.DIAMOND, 3);
        send(test, alice, "Bob", Material.EGG, 2);
        // Alice is offline when her two deliveries expire, so their items wait as two item_returns
        // rows.
        test.server.quit("Alice");
        test.server.advance(21);
        assertEquals(2, rows(test, "item_returns"));
        ItemStack[] full = new ItemStack[36];
        java.util.Arrays.fill(full, new ItemStack(Material.DIAMOND_SWORD, 1));
        // A full inventory at rejoin keeps both returns stored; emptying it before the next join
        // lets both come back and clears the table.
        alice.getInventory().setStorageContents(full);
        alice = test.server.join("Alice", false);
        assertTrue(TestServer.last(alice).contains("返却アイテムを保管しています"));
        assertEquals(2, rows(test, "item_returns"));
        test.server.quit("Alice");
        alice.getInventory().setStorageContents(new ItemStack[0]);
        alice = test.server.join("Alice", false);
        assertTrue(TestServer.last(alice).contains("保管されていたアイテム 2 件が返却されました"));
        assertEquals(0, rows(test, "item_returns"));
        // Both fees are back by the end, so the balance is 1000 again.
        assertEquals(1000, test.balance(alice));
    }

    @Test
    void denylistListsRemovesAndBlocksTpaAndDeliveries(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root);
        StandinPlayer alice = test.join("Alice", 1000);
        StandinPlayer bob = test.join("Bob", 1000);
        // An empty denylist answers with its own message before anything is added.
        test.run(bob, "/delivery denylist");
        assertTrue(TestServer.last(bob).contains("配送の拒否リストは空です"));
        send(test, alice, "Bob", Material.DIAMOND, 1);
        openLatest(test, bob);
        // Slot 16 of the delivery menu is what puts Alice on Bob's denylist.
        bob.click(16);

        test.run(bob, "/delivery denylist");
        // Each entry links to /delivery denylist <uuid>, the remove form.
        assertTrue(TestServer.last(bob).contains("Alice [解除] <click: /delivery denylist " + ALICE + ">"));
        // The same denylist also blocks Alice's /tpa to Bob, not just her deliveries.
        test.run(alice, "/tpa Bob");
        assertTrue(TestServer.last(alice).contains("Bob さんには申請できません"));
        hold(alice, Material.EGG, 1);
        test.run(alice, "/delivery Bob");
        assertTrue(TestServer.last(alice).contains("Bob さんはあなたからの配送を受け付けていません"));
        // Removal reports a name that is not listed; lower-case alice still matches Alice, after
        // which /tpa works again.
        test.run(bob, "/delivery denylist nobody");
        assertTrue(TestServer.last(bob).contains("nobody は拒否リストにありません"));
        test.run(bob, "/delivery denylist alice");
        assertTrue(TestServer.last(bob).contains("Alice さんを拒否リストから外しました"));
        test.run(alice, "/tpa Bob");
        assertTrue(TestServer.last(alice).contains("Bob さんへテレポート申請を送りました"));
    }

    @Test
    void adminListsAndResolvesUncertainRecordsAndNeverRefundsTwice(@TempDir Path root) throws Exception {
        TestServer stopped = stoppedServer(root);
        UUID accepting = UUID.randomUUID();
        UUID creating = UUID.randomUUID();
        // Both deliveries expire at Long.MAX_VALUE, so only their states matter: one is ACCEPTING
        // with payment done, the other CREATING with payment IN_PROGRESS.
        ledger(stopped, stored(accepting, 40, Long.MAX_VALUE, "ACCEPTING", "DONE", "PENDING"),
                stored(creating, 50, Long.MAX_VALUE, "CREATING", "IN_PROGRESS", "PENDING"));
        UUID delivering = UUID.randomUUID();
        try (DeliveryStore store = new DeliveryStore((FeaberTeleportPlugin) stopped.plugin,
                stopped.data("delivery-data.yml").toFile())) {
            // A return for Alice stored in the DELIVERING state makes the third record for review.
            store.saveReturn(ALICE, new DeliveryStore.StoredReturn(delivering, new ItemStack(Material.EGG, 1),
                    "DELIVERING"), null);
        }

        TestServer test = TestServer.start(root);
        StandinPlayer alice = test.join("Alice", 0);
        // Alice is told about the three records when she joins, but she lacks the admin
        // permission; the console and the op may list them.
        assertTrue(TestServer.last(alice).contains("確認が必要な配送記録が 3 件あります"));
        StandinPlayer op = test.server.join("Admin", true);
        test.run(alice, "/delivery admin list");
        assertTrue(TestServer.last(alice).contains("権限がありません"));
        test.server.dispatch(test.server.console(), "/delivery admin list");
        assertTrue(test.logged("[console] [FeaberTeleport] 確認が必要な配送記録 (3件):"));
        assertTrue(test.logged("配送 " + accepting + " [ACCEPTING/DONE/PENDING] Alice → Bob 料金 40"));

        // Refunding the ACCEPTING record pays its 40 to Alice and removes it, so a second refund
        // finds nothing and the balance stays 40.
        test.run(op, "/delivery admin resolve " + accepting + " refund");
        assertTrue(TestServer.last(op).contains("記録 " + accepting + " を処理しました"));
        assertEquals(40, test.balance(alice));
        test.run(op, "/delivery admin resolve " + accepting + " refund");
        assertTrue(TestServer.last(op).contains("見つかりません"));
        assertEquals(40, test.balance(alice));

        // Return gives back the diamond without money; a stored return accepts only complete or
        // return, and complete settles it.
        test.run(op, "/delivery admin resolve " + creating + " return");
        assertEquals(new ItemStack(Material.DIAMOND, 1), alice.getInventory().getStorageContents()[0]);
        test.run(op, "/delivery admin resolve " + delivering + " refund");
        assertTrue(TestServer.last(op).contains("complete か return のみ"));
        test.run(op, "/delivery admin resolve " + delivering + " complete");
        // A malformed id gets the usage text, and afterwards the review list is empty.
        test.run(op, "/delivery admin resolve not-an-id complete");
        assertTrue(TestServer.last(op).contains("使い方"));
        test.run(op, "/delivery admin list");
        assertTrue(TestServer.last(op).contains("確認が必要な配送記録はありません"));
        assertEquals(40, test.balance(alice), "a return alone pays nothing");
    }

    @Test
    void startUpMigratesTheOldYamlOnce(@TempDir Path root) throws Exception {
        Files.createDirectories(TestServer.dataFolder(root));
        String item = "      ==: org.bukkit.inventory.ItemStack\n      type: DIAMOND\n      amount: 7\n";
        // The legacy YAML holds two pending deliveries from Alice to Bob, one expiring far in the
        // future and one at 1000 ms after the epoch, long past, plus a stored return of four eggs
        // for Bob.
        Files.writeString(TestServer.dataFolder(root).resolve("delivery-data.yml"), "pending:\n"
                + "  11111111-1111-1111-1111-111111111111:\n    sender: " + ALICE + "\n    sender-name: Alice\n"
                + "    recipient: " + BOB + "\n    recipient-name: Bob\n    item:\n" + item
                + "    cost: 25.0\n    expires-at: 9999999999999\n"
                + "  22222222-2222-2222-2222-222222222222:\n    sender: " + ALICE + "\n    sender-name: Alice\n"
                + "    recipient: " + BOB + "\n    recipient-name: Bob\n    item:\n" + item
                + "    cost: 10.0\n    expires-at: 1000\n"
                + "returns:\n  " + BOB + ":\n  - ==: org.bukkit.inventory.ItemStack\n    type: EGG\n    amount: 4\n");

        TestServer test = TestServer.start(root);
        // After the import, the YAML is renamed to the .migrated-backup name, so the original path
        // no longer exists.
        assertTrue(test.logged("delivery-data.yml.migrated-backupとして保存しました"));
        assertFalse(Files.exists(test.data("delivery-data.yml")));
        assertTrue(Files.exists(test.data("delivery-data.yml.migrated-backup")));
        StandinPlayer bob = test.join("Bob", 0);
        // Bob receives the one stored return on join; of the two deliveries only the unexpired one
        // is listed, and Alice has the expired one's fee of 10 back.
        assertTrue(TestServer.last(bob).contains("保管されていたアイテム 1 件が返却されました"));
        test.run(bob, "/checkitem");
        assertTrue(TestServer.last(bob).contains("Alice さんから 7 個"), "the due one went back at start");
        assertEquals(10, test.server.economy().balance(ALICE));
        test.server.stop();

        // Restoring the old YAML and restarting leaves it in place because the ledger already
        // holds data, and Bob still has one delivery rather than a duplicate.
        Files.copy(test.data("delivery-data.yml.migrated-backup"), test.data("delivery-data.yml"));
        TestServer again = TestServer.start(root);
        assertTrue(Files.exists(again.data("delivery-data.yml")), "a ledger with data is never merged into");
        StandinPlayer back = again.join("Bob", 0);
        again.run(back, "/checkitem");
        assertTrue(TestServer.recent(back, 2).contains("届いている配送 (1件)"));
    }

    @Test
    void recoveryHandlesEachStoredState(@TempDir Path root) throws Exception {
        TestServer stopped = stoppedServer(root);
        // Expiry times are in epoch milliseconds: one second ago, one hour ahead, and 2.5 seconds
        // ahead for the first record.
        long past = System.currentTimeMillis() - 1000;
        long future = System.currentTimeMillis() + 3_600_000;
        UUID pending = UUID.randomUUID();
        // Costs 1 to 512 are distinct powers of two, so a balance shows which refunds were paid: 1
        // + 2 means only the expired PENDING record and the RETURNING record whose refund step was
        // still PENDING.
        ledger(stopped,
                stored(UUID.randomUUID(), 512, System.currentTimeMillis() + 2500, "PENDING", "DONE", "PENDING"),
                stored(UUID.randomUUID(), 64, future, "CREATING", "PENDING", "PENDING"),
                stored(UUID.randomUUID(), 128, future, "CANCELLED", "PENDING", "PENDING"),
                stored(pending, 256, future, "PENDING", "DONE", "PENDING"),
                stored(UUID.randomUUID(), 1, past, "PENDING", "DONE", "PENDING"),
                stored(UUID.randomUUID(), 2, future, "RETURNING", "DONE", "PENDING"),
                stored(UUID.randomUUID(), 4, future, "RETURNING", "DONE", "DONE"),
                stored(UUID.randomUUID(), 8, future, "ADMIN_REFUNDING", "DONE", "DONE"),
                stored(UUID.randomUUID(), 16, future, "ADMIN_REFUNDING_AND_RETURNING", "DONE", "DONE"),
                stored(UUID.randomUUID(), 32, future, "CREATING", "IN_PROGRESS", "PENDING"),
                stored(UUID.randomUUID(), 32, future, "ACCEPTING", "DONE", "PENDING"),
                stored(UUID.randomUUID(), 32, future, "RETURNING", "DONE", "IN_PROGRESS"),
                stored(UUID.randomUUID(), 32, future, "ADMIN_REFUNDING", "DONE", "IN_PROGRESS"),
                stored(UUID.randomUUID(), 32, future, "PENDING", "PENDING", "PENDING"),
                stored(UUID.randomUUID(), 32, future, "BOGUS", "DONE", "PENDING"));

        // After start-up the two live PENDING records stay and six uncertain or invalid ones stay
        // for admin review, giving eight delivery rows, while four items become stored returns.
        TestServer test = TestServer.start(root);
        // The PENDING/PENDING/PENDING combination is logged as invalid.
        assertTrue(test.logged("の状態組合せが不正です (PENDING/PENDING/PENDING)"));
        assertEquals(1 + 2, test.server.economy().balance(ALICE), "only the unpaid refunds are paid");
        assertEquals(4, rows(test, "item_returns"));
        assertEquals(8, rows(test, "deliveries"));
        test.server.dispatch(test.server.console(), "/delivery admin list");
        assertTrue(test.logged("確認が必要な配送記録 (6件)"));
        assertTrue(test.logged("[ACCEPTING/IN_PROGRESS/IN_PROGRESS]"), "an invalid record is isolated for review");

        // Alice joins with 3, the refunds already paid, and gets the four returns plus the review
        // notice.
        StandinPlayer alice = test.join("Alice", 3);
        assertTrue(TestServer.recent(alice, 2).contains("保管されていたアイテム 4 件が返却されました"));
        assertTrue(TestServer.last(alice).contains("確認が必要な配送記録が 6 件あります"));
        StandinPlayer bob = test.join("Bob", 0);
        // The one-hour record still opens by id after the restart.
        test.run(bob, "/checkitem " + pending);
        assertTrue(test.server.printed().getLast().contains("* Bob opened"), "a pending delivery outlives a restart");
        // The 2.5-second record keeps its stored deadline and expires during advance(60),
        // refunding its 512.
        test.server.advance(60);
        assertEquals(3 + 512, test.balance(alice), "and keeps its deadline");
    }

    @Test
    void storeUpsertsAndSwapsADeliveryForItsReturn(@TempDir Path root) throws Exception {
        TestServer stopped = stoppedServer(root);
        UUID id = UUID.randomUUID();
        try (DeliveryStore store = new DeliveryStore((FeaberTeleportPlugin) stopped.plugin,
                stopped.data("delivery-data.yml").toFile())) {
            // Saving the same id twice updates the row in place: one delivery carrying the second
            // cost, expiry and states.
            assertTrue(store.saveDelivery(stored(id, 10, 5, "PENDING", "DONE", "PENDING")));
            assertTrue(store.saveDelivery(stored(id, 12, 6, "RETURNING", "DONE", "DONE")));
            DeliveryStore.StoredDelivery saved = store.loadDeliveries().getFirst();
            assertEquals(List.of(1, 12.0, 6L, "RETURNING", "DONE"), List.of(store.loadDeliveries().size(),
                    saved.cost(), saved.expiresAt(), saved.state(), saved.refundStep()));
            // A negative cost is rejected with false rather than stored.
            assertFalse(store.saveDelivery(stored(UUID.randomUUID(), -1, 5, "PENDING", "DONE", "PENDING")));

            DeliveryStore.StoredReturn back = new DeliveryStore.StoredReturn(id, new ItemStack(Material.EGG, 2), "PENDING");
            // Swapping an unknown delivery throws; swapping a known one twice returns true both
            // times and leaves a single return for Alice.
            assertThrows(IllegalArgumentException.class, () -> store.replaceDeliveryWithReturn(UUID.randomUUID(), back,
                    ALICE));
            assertTrue(store.replaceDeliveryWithReturn(id, back, ALICE));
            assertTrue(store.replaceDeliveryWithReturn(id, back, ALICE));
            assertTrue(store.loadDeliveries().isEmpty());
            assertEquals(1, store.loadReturns(ALICE).size());
            assertEquals(new ItemStack(Material.EGG, 2), store.loadReturns(ALICE).getFirst().item());
            // Bob has no returns.
            assertNull(store.loadReturns(BOB).stream().findFirst().orElse(null));
        }
    }

    @Test
    void tabCompletion(@TempDir Path root) throws Exception {
        TestServer test = TestServer.start(root);
        StandinPlayer alice = test.join("Alice", 1000);
        StandinPlayer bob = test.join("Bob", 1000);
        StandinPlayer op = test.server.join("Admin", true);
        // Bob denylists Alice first; completions still offer her name as a recipient.
        send(test, alice, "Bob", Material.DIAMOND, 1);
        openLatest(test, bob);
        bob.click(16);

        // Senders leave themselves out and results sort ignoring case, so the op sees admin before
        // Alice and no Admin entry.
        assertEquals(List.of("Admin", "Alice", "denylist"), test.server.tabComplete(bob, "/delivery "));
        assertEquals(List.of("admin", "Alice", "Bob", "denylist"), test.server.tabComplete(op, "/delivery "));
        assertEquals(List.of("Alice"), test.server.tabComplete(bob, "/delivery denylist a"));
        assertEquals(List.of("list", "resolve"), test.server.tabComplete(op, "/delivery admin "));
        // No records await review, so resolve offers no ids.
        assertEquals(List.of(), test.server.tabComplete(op, "/delivery admin resolve "));
        // The prefix re keeps the three resolutions that start with it.
        assertEquals(List.of("refund", "refund-and-return", "return"),
                test.server.tabComplete(op, "/delivery admin resolve x re"));
        // Without the admin permission nothing follows admin, and /checkitem never completes.
        assertEquals(List.of(), test.server.tabComplete(bob, "/delivery admin "));
        assertEquals(List.of(), test.server.tabComplete(bob, "/checkitem "));
    }
}
