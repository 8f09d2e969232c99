package cc.garnorel.nrm;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.List;

import static cc.garnorel.nrm.NrmServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The timers on one server, in the order they fire: rent and sub-leases every 60 s from 10 s,
 * invites every 30 s from 10 s, auctions every 60 s from 30 s, inactivity once at 30 s. Rent runs
 * in minutes (1m, graceHours 0) and inactivity.days is 0; the end of a lease (days), an invite
 * (300 s) and an owner sale (7 h) is moved into the past in the database, as waiting would.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TimersTest {

    static NrmServer s;

    @BeforeAll
    static void boot() throws Exception {
        s = NrmServer.full("listing:", "  rent:", "    graceHours: 0", "    autoRenew: true", "inactivity:", "  days: 0");
        s.run("join Alice op");
        String[][] shops = {{"1", "0 60 0 10 70 10"}, {"2", "20 60 0 30 70 10"}, {"3", "0 60 20 10 70 30"},
                {"4", "20 60 20 30 70 30"}, {"5", "0 60 40 10 70 50"}, {"6", "40 60 40 50 70 50"}, {"7", "20 60 40 30 70 50"}};
        for (String[] shop : shops) {
            s.run("select Alice " + shop[1], "Alice: /rg define shop" + shop[0]);
        }
        s.run("wait 0.5",
                "Alice: /nrm publish world shop1 s1 shop_default RENT - 10 1m",
                "Alice: /nrm publish world shop2 s2 shop_default RENT - 10 1m",
                // Bob can pay one auto-renewal; Carol cannot, and builds in her shop.
                "join Bob", "money Bob 20", "Bob: /market rent s1",
                "join Carol", "money Carol 10", "Carol: /market rent s2", "tp Carol world 25 64 5", "place Carol 25 64 5 STONE");
        for (String id : List.of("3", "4", "5", "6", "7")) {
            s.run("Alice: /nrm publish world shop" + id + " s" + id + " shop_default BUY 100 - -");
        }
        s.run("join Dave", "money Dave 100", "Dave: /market buy s3",
                "join Erin", "money Erin 100", "Erin: /market buy s4",
                // Frank sells s5 by auction and Gina bids; Hank sells s6, Ivy bids, then Hank relists s6 for rent.
                "join Frank", "money Frank 100", "Frank: /market buy s5", "Frank: /market myregions", "click Frank 0",
                "click Frank 20", "anvil Frank 50", "click Frank 2", "close Frank",
                "join Gina", "money Gina 100", "Gina: /market bid s5 60",
                "join Hank", "money Hank 100", "Hank: /market buy s6", "Hank: /market myregions", "click Hank 0",
                "click Hank 20", "anvil Hank 50", "click Hank 2",
                "join Ivy", "money Ivy 100", "Ivy: /market bid s6 70",
                "click Hank 21", "anvil Hank 5", "click Hank 2", "close Hank",
                // Jack sub-leases a corner of s7: Kim accepts her invite, Lee leaves his pending.
                "join Jack", "money Jack 100", "Jack: /market buy s7", "tp Jack world 25 64 45",
                "select Jack 21 60 41 24 70 44", "Jack: /market sublease create corner", "join Kim", "money Kim 100", "join Lee",
                "Jack: /market manage", "click Jack 13");
        for (String tenant : List.of("Kim", "Lee")) {
            s.run("click Jack 45", "click Jack 0", "dialog Jack Save value=" + tenant,
                    "anvil Jack 5", "click Jack 2", "anvil Jack 1", "click Jack 2");
        }
        s.run("close Jack", "Kim: /market sublease accept");
        s.update("UPDATE nrm_subleases SET expires_at=UNIX_TIMESTAMP()-1");
        s.update("UPDATE nrm_sublease_invites SET expires_at=UNIX_TIMESTAMP()-1");
        s.update("UPDATE nrm_auctions SET ends_at=UNIX_TIMESTAMP()-1 WHERE shop_id='s5'");
    }

    @AfterAll
    static void close() throws Exception {
        s.close();
    }

    /** Lets the server run until a line containing part was printed; false after the seconds. */
    static boolean awaitLine(String part, int seconds) {
        for (int i = 0; i < seconds * 2 && !has(s.output(), part); i++) {
            s.run("wait 0.5");
        }
        return has(s.output(), part);
    }

    /** Runs the line every second until its answer contains part; returns the last answer. */
    static List<String> awaitAnswer(String line, String part, int seconds) {
        List<String> answer = s.run(line);
        for (int i = 0; i < seconds && !has(answer, part); i++) {
            answer = s.run("wait 1", line);
        }
        return answer;
    }

    @Test
    @Order(1)
    void expiredSubLeaseAndInviteAreRemovedAndBothSidesTold() throws Exception {
        // The setup may outlast the first tick at 10 s; the next one comes 60 s later.
        assertTrue(awaitLine("Kim <- Your sub-lease expired for s7", 70));
        assertTrue(has(s.output(), "Jack <- Sub-lease expired for s7"));
        assertEquals(0, s.count("SELECT COUNT(*) FROM nrm_subleases"));
        assertTrue(awaitLine("Lee <- Sub-lease invite expired for s7", 30));
        assertTrue(has(s.output(), "Jack <- Sub-lease invite expired for s7"));
        assertTrue(has(s.run("Lee: /market sublease accept"), "Lee <- No pending sub-lease invite."));
    }

    @Test
    @Order(2)
    void inactiveOwnerGetsAnAuctionThatKeepAnswers() {
        assertTrue(awaitLine("NRM auction started for s3 minBid=80.0", 40));
        assertTrue(has(s.run("Erin: /market keep s3"), "You are not the owner of that shop."));
        assertTrue(has(s.run("Dave: /market keep s3"), "Keep window started. Run /market keep s3 again within 4h."));
        assertTrue(has(s.run("Dave: /market keep s3"), "Auction cancelled. You kept ownership of s3."));
        assertTrue(has(s.run("Dave: /market keep s3"), "No active auction for that shop."));
    }

    @Test
    @Order(3)
    void orphanedAuctionIsCancelledAndTheBidRefunded() {
        assertTrue(awaitLine("NRM cancelled orphaned auction for s6 reason=listing_not_active", 40));
        assertTrue(has(s.run("money Ivy"), "money Ivy = 100.0"));
    }

    @Test
    @Order(4)
    void rentRemindsRenewsAndExpiresWithRelistAndReset() throws Exception {
        for (int h : new int[] {72, 24, 1}) {
            assertTrue(has(s.output(), "Bob <- Your shop s1 rent expires in " + h + "h."), h + "h");
        }
        assertTrue(has(awaitAnswer("Carol: /market info s2", "State: LISTED", 80), "State: LISTED"));
        assertFalse(has(s.run("Carol: /market info s2"), "Owner:"));
        assertEquals(0, s.count("SELECT COUNT(*) FROM nrm_members WHERE shop_id='s2'"));
        assertTrue(has(s.run("Carol: /market manage"), "Only the shop owner or manager can manage this shop."));
        assertTrue(has(awaitAnswer("console: nrm audit s2", "RELIST_RESET", 5), "RELIST_RESET by system reason=RENT_EXPIRE"));
        assertEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(25, 64, 5).getType());

        assertTrue(has(s.run("Bob: /market info s1"), "State: ACTIVE"));
        assertTrue(has(s.run("money Bob"), "money Bob = 0.0"));
        assertTrue(has(s.run("console: nrm audit s1"), "RENT_AUTORENEW by system Auto-renewed 1 period(s)."));
    }

    @Test
    @Order(5)
    void endedAuctionsPassTheShopOrRelistIt() throws Exception {
        // s5's owner sale ended at the first auction tick: Gina owns s5 and Frank has her 60.
        assertTrue(awaitLine("NRM auction winner for s5", 40));
        assertTrue(has(s.run("money Frank"), "money Frank = 60.0"));
        assertTrue(has(s.run("Gina: /market myregions"), "0: ENDER_CHEST \"s5\""));

        // s4's inactivity auction ends without a bid and relists s4 with no owner.
        s.update("UPDATE nrm_auctions SET ends_at=UNIX_TIMESTAMP()-1 WHERE shop_id='s4'");
        assertTrue(has(awaitAnswer("Erin: /market info s4", "State: LISTED", 70), "State: LISTED"));
        assertFalse(has(s.run("Erin: /market info s4"), "Owner:"));
    }
}
