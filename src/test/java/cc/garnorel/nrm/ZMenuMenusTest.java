/*
 * Exercises the zMenu menus on one shared server. It feeds chat commands, clicks and anvil entries
 * to run, then reads back the menu titles and slot lines that run prints. Setup makes three shops
 * side by side along x. The browse test works on s1, the details test buys, auctions and relists
 * s3, and the admin test rents, extends and cancels s4. Rows are inserted or changed through
 * update where the game path would be slow. Slots are located with slotOf wherever a shop's place
 * in a list can vary.
 */
package cc.garnorel.nrm;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

import static cc.garnorel.nrm.NrmServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The zMenu browse, details and admin menus, driven by commands and clicks. */
class ZMenuMenusTest {

    /**
     * One server serves every test in the class; it is started once and closed after them all.
     */
    static NrmServer s;

    @BeforeAll
    static void boot() throws Exception {
        s = NrmServer.full();
        s.run("join Alice op", "join Bob", "join Carol", "money Bob 1000", "money Carol 1000");
        shop("shop1", 0, "s1 shop_default BUY 100 - -");
        shop("shop3", 40, "s3 shop_default BUY 100 - -");
        // s4 is a rent listing at 10 per 2 days; the other two are for sale at 100.
        shop("shop4", 60, "s4 shop_default RENT - 10 2d");
    }

    /**
     * Selects x to x + 10, y 60 to 70 and z 0 to 10 as Alice, defines the region, then publishes
     * it with the given shop id and listing terms. With the x values used, shop1 spans 0 to 10,
     * shop3 40 to 50 and shop4 60 to 70.
     */
    static void shop(String region, int x, String publish) {
        s.run("select Alice " + x + " 60 0 " + (x + 10) + " 70 10", "Alice: /rg define " + region,
                "Alice: /nrm publish world " + region + " " + publish);
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    static void subLease(String shopId) throws SQLException {
        // Inserts an ACTIVE sub-lease row directly: price 5, a one-day period ending a day from
        // now, the shop's current owner as landlord and a random tenant id. Menus that act on
        // sub-leases can then be tested without the invite flow.
        long now = Instant.now().getEpochSecond();
        s.update("INSERT INTO nrm_subleases(shop_id,sub_region_id,status,owner_uuid,tenant_uuid,rent_price,rent_period_sec,expires_at,created_at)"
                + " VALUES(?,?,'ACTIVE',?,?,5,86400,?,?)", shopId, shopId + "_sub", s.value("SELECT owner_uuid FROM nrm_listings WHERE shop_id=?", shopId),
                java.util.UUID.randomUUID().toString(), now + 86400, now);
    }

    @Test
    void browseTabsPagesPreviewPathAndDetails() throws Exception {
        List<String> out = s.run("Bob: /market");
        // The browse menu has 54 slots, and with only the setup shops listed there is no Next
        // arrow in slot 53.
        assertTrue(has(out, "Bob sees \"nexusregionmanager/browse\" (54)"), String.join("\n", out));
        assertTrue(has(out, ": EMERALD_BLOCK \"s1\""));
        assertFalse(has(out, "53: ARROW"));
        int s1 = slotOf(out, "s1");

        // A right click previews borders; the one-second wait lets particles be drawn before they
        // are read.
        out = s.run("click Bob " + s1 + " right", "wait 1", "particles Bob");
        assertTrue(has(out, "Bob <- Previewing borders for s1"), String.join("\n", out));
        assertTrue(has(out, "Bob particles: DUST"));

        // A highway and a branch to region shop1 (shop s1): shift-right traces the path to the region.
        s.update("INSERT INTO nrm_highway(id,world,json,updated_at) VALUES('main','world',?,0)",
                "[{\"x\":0,\"y\":64,\"z\":20},{\"x\":5,\"y\":64,\"z\":20}]");
        // The branch attaches at point index 1 of the highway, the point 5 64 20, and leads to 5
        // 64 12 inside shop1.
        s.update("INSERT INTO nrm_branches(region_id,world,attach_index,attach_x,attach_y,attach_z,json,updated_at) VALUES('shop1','world',1,5,64,20,?,0)",
                "[{\"x\":5,\"y\":64,\"z\":12}]");
        out = s.run("click Bob " + s1 + " shift_right");
        assertTrue(has(out, "Bob <- Path tracing started to shop1."), String.join("\n", out));
        s.run("Bob: /nrm path cancel");

        // A left click opens the 27-slot details menu, where slot 15 is Buy for this sale listing.
        out = s.run("click Bob " + s1 + " left");
        assertTrue(has(out, "Bob sees \"nexusregionmanager/details\" (27)"), String.join("\n", out));
        assertTrue(has(out, "15: EMERALD \"Buy\""));

        // 45 more listed shops make a second page.
        for (int i = 0; i < 45; i++) {
            // Adds listings p10 to p54 in state LISTED, each with region_id equal to shop_id; with
            // the setup shops they fill more than one page, as the Next arrow shows.
            s.update("INSERT INTO nrm_listings(shop_id,region_id,world,template_id,mode,state,buy_price,currency_id,hotel,region_priority)"
                    + " VALUES(?,?,'world','shop_default','BUY','LISTED',5,'money',0,0)", "p" + (10 + i), "p" + (10 + i));
        }
        try {
            out = s.run("Bob: /market", "click Bob 53 left");
            assertTrue(has(out, "53: ARROW \"Next\""), String.join("\n", out));
            assertTrue(has(out, "52: ARROW \"Previous\""));
            // Going back from page two hides the Previous arrow again.
            out = s.run("click Bob 52 left");
            assertFalse(has(out, "52: ARROW"), String.join("\n", out));
            // The admin unclaimed list pages the same way.
            out = s.run("Alice: /nrm adminaction regions unclaimed", "click Alice 53 left");
            assertTrue(has(out, "52: ARROW \"Previous\""), String.join("\n", out));
        } finally {
            // Deleting the extra rows in finally keeps them out of later browse and admin lists,
            // even when an assertion above fails.
            s.update("DELETE FROM nrm_listings WHERE shop_id LIKE 'p%'");
        }

        // Slots 46 and 47 switch tabs; s1 is neither Bob's nor under auction, so it shows in
        // neither tab.
        out = s.run("click Bob 46 left");
        assertTrue(has(out, "46: PLAYER_HEAD \"My Regions\""), String.join("\n", out));
        assertFalse(has(out, "\"s1\""));
        out = s.run("click Bob 47 left");
        assertTrue(has(out, "47: GOLD_INGOT \"Auctions\""), String.join("\n", out));
        assertFalse(has(out, "\"s1\""));
    }

    @Test
    void detailsBuyTeleportAndOwnerActions() throws Exception {
        // Places stone at 52 62 5, just past shop3's x range of 40 to 50.
        s.run("place Bob 52 62 5 STONE");
        // In s3's details, slot 13 teleports and slot 15 buys; Bob's 1000 covers the price of 100.
        List<String> out = s.run("click Bob " + slotOf(s.run("Bob: /market"), "s3") + " left", "click Bob 13 left", "click Bob 15 left");
        assertTrue(has(out, "Bob <- Teleported near s3"), String.join("\n", out));
        assertTrue(has(out, "Bob <- Buy: OK"));
        assertEquals("ACTIVE", s.value("SELECT state FROM nrm_listings WHERE shop_id='s3'"));

        // The owner's view of the bought shop: a sale auction is refused while a sub-lease is active.
        subLease("s3");
        out = s.run("Bob: /market myregions", "click Bob 0 left");
        assertTrue(has(out, "20: ANVIL \"Start Sale Auction\""), String.join("\n", out));
        // Slot 20 opens an anvil for the starting bid and slot 2 confirms it; the sub-lease added
        // above makes the sale refuse.
        out = s.run("click Bob 20 left", "anvil Bob 50", "click Bob 2 left");
        assertTrue(has(out, "Bob <- Owner Sale: This shop has active sub-leases."), String.join("\n", out));
        // Clearing the row lets the same steps succeed.
        s.update("DELETE FROM nrm_subleases WHERE shop_id='s3'");

        out = s.run("click Bob 20 left", "anvil Bob 50", "click Bob 2 left");
        assertTrue(has(out, "Bob <- Owner Sale: Owner sale auction started."), String.join("\n", out));
        assertTrue(has(out, "22: REDSTONE \"Cancel Sale Auction\""));
        assertEquals("ACTIVE", s.value("SELECT state FROM nrm_auctions WHERE shop_id='s3'"));
        out = s.run("click Bob 22 left");
        assertTrue(has(out, "Bob <- Owner Sale: Owner sale auction cancelled."), String.join("\n", out));
        // Cancelling keeps the auction row and marks it CANCELLED.
        assertEquals("CANCELLED", s.value("SELECT state FROM nrm_auctions WHERE shop_id='s3'"));

        // Without the permission the relist is refused; with it the shop is listed for rent.
        out = s.run("perm Bob nrm.shop.owner.rent false", "click Bob 21 left");
        // Slot 21 relists for rent and first checks nrm.shop.owner.rent.
        assertTrue(has(out, "Bob <- You do not have permission to do that."), String.join("\n", out));
        out = s.run("perm Bob nrm.shop.owner.rent true", "click Bob 21 left", "anvil Bob 20", "click Bob 2 left");
        assertTrue(has(out, "Bob <- Owner Rent: Shop relisted for rent."), String.join("\n", out));
        assertEquals("LISTED", s.value("SELECT state FROM nrm_listings WHERE shop_id='s3'"));

        // Carol rents it through the details Rent button.
        out = s.run("click Carol " + slotOf(s.run("Carol: /market"), "s3") + " left", "click Carol 16 left");
        // In the details of a rent listing, slot 16 rents, where slot 15 bought before.
        assertTrue(has(out, "Carol <- Rent: OK"), String.join("\n", out));
    }

    static int slotOf(List<String> lines, String shopId) {
        for (String line : lines) {
            if (line.contains("\"" + shopId + "\"")) return Integer.parseInt(line.trim().split(":")[0]);
        }
        throw new AssertionError(String.join("\n", lines));
    }

    @Test
    void adminMenusExtendAndCancelContracts() throws Exception {
        s.run("Carol: /market rent s4");
        List<String> out = s.run("Bob: /market adminmanage", "Bob: /nrm adminaction menu");
        // Bob has no admin rights, so neither admin command opens any menu.
        assertFalse(has(out, "Bob sees"), String.join("\n", out));

        // For the operator Alice, slot 51 of browse is an Admin button leading to Shop
        // Administration.
        out = s.run("Alice: /market", "click Alice 51 left");
        assertTrue(has(out, "51: FURNACE \"Admin\""), String.join("\n", out));
        assertTrue(has(out, "Alice sees \"Shop Administration\" (27)"));
        out = s.run("click Alice 13 left");
        assertTrue(has(out, "Alice sees \"Region States\" (27)"), String.join("\n", out));
        out = s.run("click Alice 12 left");
        // The count of days left sits between the two asserted fragments and is not checked.
        assertTrue(has(out, ": ENDER_CHEST \"s4\" | State: ACTIVE | Mode: RENT | Rent: 10.0 | Rent ends: "), String.join("\n", out));
        assertTrue(has(out, "d | Owner: Carol | Members: 1 | Stats: 0 in / 0 out"));

        out = s.run("click Alice " + slotOf(out, "s4") + " left");
        assertTrue(has(out, "Alice sees \"nexusregionmanager/admin_region_details\" (27)"), String.join("\n", out));
        assertTrue(has(out, "24: CLOCK \"Extend Contract\""));
        long end = Long.parseLong(s.value("SELECT rent_end_sec FROM nrm_listings WHERE shop_id='s4'"));
        // An entry of 3651 days is not accepted: no Extended line appears, and the next entry goes
        // into the same prompt.
        out = s.run("click Alice 24 left", "anvil Alice 3651", "click Alice 2 left");
        assertFalse(has(out, "Extended"), String.join("\n", out));
        out = s.run("anvil Alice 5", "click Alice 2 left");
        assertTrue(has(out, "Alice <- Extended rent by 5 day(s)."), String.join("\n", out));
        // Five days move rent_end_sec by 5 × 86400 = 432000 seconds.
        assertEquals(end + 5 * 86400L, Long.parseLong(s.value("SELECT rent_end_sec FROM nrm_listings WHERE shop_id='s4'")));

        // A sub-lease is added so that the cancel can be seen removing it too.
        subLease("s4");
        out = s.run("click Alice 25 left");
        assertTrue(has(out, "Alice <- Contract cancelled. Region relisted."), String.join("\n", out));
        assertEquals("LISTED", s.value("SELECT state FROM nrm_listings WHERE shop_id='s4'"));
        assertNull(s.value("SELECT owner_uuid FROM nrm_listings WHERE shop_id='s4'"));
        assertEquals("0", s.value("SELECT COUNT(*) FROM nrm_members WHERE shop_id='s4'"));
        assertEquals("0", s.value("SELECT COUNT(*) FROM nrm_subleases WHERE shop_id='s4'"));
        ProtectedRegion region = WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(BukkitAdapter.adapt(Bukkit.getWorld("world"))).getRegion("shop4");
        // Cancelling also empties the owners and members of WorldGuard region shop4.
        assertTrue(region.getOwners().getUniqueIds().isEmpty() && region.getMembers().getUniqueIds().isEmpty());

        // A contract that ended while its details were open is not extended.
        s.run("Carol: /market rent s4");
        out = s.run("Alice: /nrm adminaction regions rented");
        out = s.run("click Alice " + slotOf(out, "s4") + " left");
        assertTrue(has(out, "24: CLOCK \"Extend Contract\""), String.join("\n", out));
        // Ends the contract in the database while Alice's details view is still open, so the
        // Extend button must re-check the listing's state.
        s.update("UPDATE nrm_listings SET state='LISTED', owner_uuid=NULL, rent_end_sec=NULL WHERE shop_id='s4'");
        out = s.run("click Alice 24 left");
        assertTrue(has(out, "Alice <- Only active rental contracts can be extended."), String.join("\n", out));

        out = s.run("Alice: /nrm adminaction regions unclaimed");
        // After that change, s4 shows in the unclaimed list with state LISTED.
        assertTrue(has(out, "\"s4\" | State: LISTED"), String.join("\n", out));

        // A region whose listing was taken back while the server runs is listed as unpublished.
        shop("shop5", 100, "s5 shop_default BUY 100 - -");
        // Unpublishing drops the listing but not the WorldGuard region, which the unpublished list
        // shows under its region name.
        out = s.run("Alice: /nrm unpublish s5", "Alice: /nrm adminaction regions unpublished");
        assertTrue(has(out, "0: GRAY_DYE \"shop5\" | Unpublished"), String.join("\n", out));
        out = s.run("click Alice 0 left");
        assertTrue(has(out, "13: BARRIER \"Unpublished\" | No listing for this region."), String.join("\n", out));
        // Closing the admin view returns Alice to the browse menu.
        out = s.run("Alice: /nrm adminaction close");
        assertTrue(has(out, "Alice sees \"nexusregionmanager/browse\" (54)"), String.join("\n", out));
    }
}
