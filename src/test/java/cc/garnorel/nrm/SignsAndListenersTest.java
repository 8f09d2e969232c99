/*
 * Tests the plugin's listeners on one shared full-mode server: marker signs, hotel block
 * ownership, join and quit tracking, entity spawn caps, baseline capture on region define, and
 * visit stats. Boot gives shop_default a hotel flag and the shop_light entity profile, then
 * publishes three shops. s1 is bought by Bob and s2 by Carol, and s3 is left for the marker test
 * to sell to Erin. Each test works on different coordinates or rows, and a test that changes
 * shared rows puts them back before it ends.
 */
package cc.garnorel.nrm;

import org.bukkit.Bukkit;
import org.bukkit.block.Sign;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import static cc.garnorel.nrm.NrmServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Marker signs, hotel blocks, join/quit, entity caps, baseline capture and visit stats. */
class SignsAndListenersTest {
    /**
     * Shared by all tests. Purchases, joins and regions made here or in any test stay for the
     * rest.
     */
    static NrmServer s;

    @BeforeAll
    static void start() throws Exception {
        // The profile allows 2 entities in total and 1 COW. The shops are shop1 at x/z 0..10,
        // shop2 at 100..110 and shop3 at 200..210, each priced at 100. The 500 money each buyer
        // gets covers one purchase.
        s = NrmServer.full(
                "templates:",
                "  defaults:",
                "    shop_default:",
                "      regionPriority: 50",
                "      flagGroupId: settings_default",
                "      entityProfileId: shop_light",
                "      hotel: true",
                "      allowOwnerFlagEdits: true",
                "entityProfiles:",
                "  shop_light:",
                "    total: 2",
                "    perType:",
                "      COW: 1");
        // s3 is published first, so the marker listener's first cache reload holds it as listed.
        s.run("join Alice op",
                "select Alice 200 60 200 210 70 210", "Alice: /rg define shop3",
                "Alice: /nrm publish world shop3 s3 shop_default BUY 100 - -",
                "select Alice 0 60 0 10 70 10", "Alice: /rg define shop1",
                "Alice: /nrm publish world shop1 s1 shop_default BUY 100 - -",
                "select Alice 100 60 100 110 70 110", "Alice: /rg define shop2",
                "Alice: /nrm publish world shop2 s2 shop_default BUY 100 - -",
                "join Bob", "money Bob 500", "Bob: /market buy s1",
                "join Carol", "money Carol 500", "Carol: /market buy s2");
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    static String sign(int x, int y, int z) {
        // Sign lines are joined with `|`, and every `§` plus the character after it is removed, so
        // color codes don't affect comparisons. A block that is not a sign reads as "no sign".
        return Bukkit.getWorld("world").getBlockAt(x, y, z).getState() instanceof Sign sign
                ? String.join("|", sign.getLines()).replaceAll("§.", "") : "no sign";
    }

    @Test
    void markerSignsFollowTheListing() {
        // The sign command takes a position followed by four lines separated by `|`. The second
        // line must name an existing shop id.
        assertTrue(has(s.run("sign Alice 220 64 220 [NRM]|s3||"), "Alice <- NRM marker created for s3."));
        assertTrue(has(s.run("sign Alice 221 64 220 [NRM]|||"), "Alice <- Line2 must be shopId"));
        assertTrue(has(s.run("sign Alice 222 64 220 [NRM]|nope||"), "Alice <- No listing exists for nope."));
        s.run("join Erin");
        assertTrue(has(s.run("sign Erin 223 64 220 [NRM]|s3||"), "Erin <- No permission to create NRM markers."));
        // The wait gives the marker time to be redrawn before its lines are read.
        s.run("wait 0.3");
        assertEquals("[NRM]|s3|Buy: 100|Click to open", sign(220, 64, 220));
        // The refused sign stays blank, so a right-click does not adopt it as a marker.
        assertEquals("|||", sign(223, 64, 220));
        // A sign that was refused is not treated as a marker, so interacting with it opens no
        // screen.
        assertFalse(has(s.run("interact Erin 223 64 220"), "Erin sees"));

        List<String> out = s.run("interact Erin 220 64 220");
        assertTrue(has(out, "Erin sees \"nexusregionmanager/details\""), String.join("\n", out));
        assertTrue(has(out, "\"s3\" | Mode: BUY | Buy: 100.0"));

        // The purchase fires ListingActivatedEvent: the marker shows the status lines at once.
        s.run("money Erin 500", "Erin: /market buy s3", "wait 0.5");
        assertEquals("[NRM]|shop3|Erin|OPEN", sign(220, 64, 220));
        // Erin stands inside shop3. In the manage menu, slot 18 switches the shop from OPEN to
        // CLOSED.
        s.run("tp Erin world 205 64 205", "Erin: /market manage", "click Erin 18", "wait 0.5");
        assertEquals("[NRM]|shop3|Erin|CLOSED", sign(220, 64, 220));
        // Every 30 s an owned shop's marker rotates from its status lines to the custom lines.
        for (int i = 0; i < 35 && sign(220, 64, 220).contains("Erin"); i++) {
            s.run("wait 1");
        }
        assertEquals("[NRM]|Custom msg|Custom msg|Custom msg", sign(220, 64, 220));

        assertTrue(has(s.run("break Alice 220 64 220"), "Alice broke OAK_SIGN at 220 64 220"));
    }

    @Test
    void hotelShopKeepsBlocksToWhoPlacedThem() {
        // Bob owns shop1, where Bob places the block at (5, 64, 6) and Alice places the one at (5,
        // 64, 7). Even the owner may break only his own block, while the nrm.hotel.bypass
        // permission lets Dan break either.
        s.run("join Dan", "place Bob 5 64 6 STONE", "place Alice 5 64 7 STONE");
        List<String> out = s.run("break Bob 5 64 7");
        assertTrue(has(out, "Bob <- Hotel shop: You can only break blocks you placed."));
        assertTrue(has(out, "Bob could not break STONE at 5 64 7"));
        assertTrue(has(s.run("break Dan 5 64 6"), "Dan could not break STONE"));
        assertTrue(has(s.run("break Bob 5 64 6"), "Bob broke STONE at 5 64 6"));
        s.run("perm Dan nrm.hotel.bypass");
        assertTrue(has(s.run("break Dan 5 64 7"), "Dan broke STONE at 5 64 7"));
        // Outside any shop nothing is protected.
        s.run("place Alice 50 64 50 STONE");
        assertTrue(has(s.run("break Bob 50 64 50"), "Bob broke STONE"));
    }

    @Test
    void joinAndQuitKeepLastSeenAndJoinArmsTheKeepWindow() throws Exception {
        try (Connection c = s.db(); Statement st = c.createStatement()) {
            // Setting last seen to 5 means any larger value afterwards proves that quit or join
            // wrote a newer time.
            st.executeUpdate("UPDATE nrm_listings SET last_owner_seen_sec=5 WHERE shop_id='s1'");
            s.run("quit Bob");
            assertTrue(lastSeen(st) > 5);
            st.executeUpdate("UPDATE nrm_listings SET last_owner_seen_sec=5 WHERE shop_id='s1'");
            // An active inactivity auction for s1 makes Bob's next join warn him and set
            // owner_confirm_deadline_sec.
            st.executeUpdate("INSERT INTO nrm_auctions(shop_id,auction_type,state,starts_at,ends_at,min_bid,updated_at)"
                    + " VALUES('s1','INACTIVITY','ACTIVE',UNIX_TIMESTAMP(),UNIX_TIMESTAMP()+86400,80,0)");
            assertTrue(has(s.run("join Bob"), "Bob <- One or more of your shops are in a takeover auction. "
                    + "Use /market keep <shopId> within 4h to keep it."));
            assertTrue(lastSeen(st) > 5);
            try (ResultSet rs = st.executeQuery("SELECT owner_confirm_deadline_sec FROM nrm_auctions WHERE shop_id='s1'")) {
                assertTrue(rs.next() && rs.getLong(1) > 0);
            }
            // A window once started is not started again.
            s.run("quit Bob");
            assertFalse(has(s.run("join Bob"), "takeover auction"));
            // Deleting the auction keeps later tests from finding s1 in an auction.
            st.executeUpdate("DELETE FROM nrm_auctions WHERE shop_id='s1'");
        }
    }

    static long lastSeen(Statement st) throws Exception {
        // Reads s1's row, which the boot's publish guarantees exists.
        try (ResultSet rs = st.executeQuery("SELECT last_owner_seen_sec FROM nrm_listings WHERE shop_id='s1'")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void entityProfileCapsSpawnsInActiveShops() {
        assertTrue(has(s.run("spawn COW 105 64 105"), "COW spawned"));
        // shop2 is Carol's active shop. The second COW passes the per-type cap of 1, the PIG is
        // allowed because the total of 2 is not yet used, and the SHEEP would be a third.
        assertTrue(has(s.run("spawn COW 106 64 105"), "COW could not spawn"));
        assertTrue(has(s.run("spawn PIG 106 64 105"), "PIG spawned"));
        assertTrue(has(s.run("spawn SHEEP 106 64 105"), "SHEEP could not spawn"));
        // (150, 150) is outside every shop, so no cap applies there.
        assertTrue(has(s.run("spawn COW 150 64 150"), "COW spawned"));
    }

    @Test
    void regionDefineCapturesTheBaseline() throws Exception {
        // The baseline file path is built from the world name and the region id.
        Path baseline = s.runDir().resolve("plugins/NexusRegionManager/baselines/world/base1.schem");
        s.run("select Alice 300 60 300 305 65 305", "Alice: /rg define base1", "wait 0.5");
        assertTrue(Files.isRegularFile(baseline));
        Files.delete(baseline);
        // Without -w, the console's define writes no baseline, while `-w world` does.
        s.run("console: rg define base1", "wait 0.5");
        assertFalse(Files.exists(baseline));
        s.run("console: rg define -w world base1", "wait 0.5");
        assertTrue(Files.isRegularFile(baseline));
    }

    @Test
    void visitsToAnOwnedShopShowInTheAdminMenus() {
        // Vic enters shop2 and then leaves it, which should count one entry and one exit. Alice's
        // admin menu clicks on slots 13 and 11 then reach the listing line that shows these stats.
        s.run("join Vic", "tp Vic world 105 64 105", "tp Vic world 150 64 150",
                "Alice: /market adminmanage", "click Alice 13");
        List<String> out = s.run("click Alice 11");
        assertTrue(has(out, "\"s2\" | State: ACTIVE | Mode: BUY | Buy: 100.0 | Owner: Carol | Members: 1 | Stats: 1 in / 1 out"),
                String.join("\n", out));
    }
}
