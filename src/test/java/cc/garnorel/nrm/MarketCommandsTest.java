/*
 * Drives the player-facing /market commands through console scripts against one server configured
 * with a paid teleport and cooldown, a one-shop ownership limit and tenant resets. The boot
 * publishes eleven shops, each in its own region along the x axis, and registers a listener that
 * records each activated listing. Each test joins its own players and mostly uses its own shop,
 * then checks the replies, balances, listing rows and WorldGuard regions. Replies that arrive
 * later are polled for with awaitLine or awaitLocation. Some checks write database rows directly
 * to create states such as highways, sub-leases and auctions.
 */
package cc.garnorel.nrm;

import cc.garnorel.nrm.event.ListingActivatedEvent;


import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static cc.garnorel.nrm.NrmServer.has;
import static cc.garnorel.nrm.NrmServer.id;
import static cc.garnorel.nrm.NrmServer.region;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The player jobs of /market, through the console of the stand-in server in full mode. */
class MarketCommandsTest {

    static NrmServer s;
    /**
     * Filled by the listener registered in boot with the shop id of each activated listing. The
     * buy test checks for "buy" in it.
     */
    static final List<String> activated = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        // With a 5 teleport cost, a 30-second cooldown, maxOwned 1 and maxRented 0 in the default
        // group, Bob's second purchase hits LIMIT_REACHED.
        s = NrmServer.full(
                "shopTeleport:", "  cooldownSeconds: 30", "  cost: 5",
                "limits:", "  groups:", "    default:", "      maxOwned: 1", "      maxRented: 0",
                "schematicReset:", "  allowTenantReset: true");
        s.run("join Alice op");
        int x = 0;
        // Each entry is "shopId TYPE buyPrice rentPrice period", where "-" marks a price or period
        // the listing does not use.
        for (String shop : List.of("info BUY 100 - -", "buy BUY 100 - -", "rent RENT - 10 1d", "long RENT - 10 60d",
                "relist BUY 50 - -", "tp BUY 10 - -", "wp BUY 10 - -", "find BUY 10 - -", "reset BUY 10 - -",
                "listed BUY 10 - -", "auc BUY 10 - -")) {
            // For example, "rent RENT - 10 1d" at x = 40 defines r_rent over 40..50 and publishes
            // "rent shop_default RENT - 10 1d". The shops sit 20 blocks apart, so r_long spans
            // 60..70 and r_tp spans 100..110.
            String id = shop.split(" ")[0];
            s.run("select Alice " + x + " 60 0 " + (x + 10) + " 70 10", "Alice: /rg define r_" + id,
                    "Alice: /nrm publish world r_" + id + " " + shop.replaceFirst(" ", " shop_default "));
            x += 20;
        }
        // Registered under the NexusRegionManager plugin, so the handler receives that plugin's
        // ListingActivatedEvent.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(ListingActivatedEvent e) {
                activated.add(e.listing().shopId());
            }
        }, Bukkit.getPluginManager().getPlugin("NexusRegionManager"));
    }

    @AfterAll
    static void close() throws Exception {
        s.close();
    }

    static String money(String player) {
        // The rent timer's reminder may be printed in the same tick, so the balance line is picked.
        return s.run("money " + player).stream().filter(l -> l.startsWith("money ")).findFirst().orElse("");
    }

    /** Lets the server run until a line containing part was printed (replies that come a tick later). */
    static boolean awaitLine(String part) {
        // Waits at most 50 steps of 0.1 s, about five seconds of server time, before the final
        // check.
        for (int i = 0; i < 50 && !has(s.output(), part); i++) s.run("wait 0.1");
        return has(s.output(), part);
    }

    @Test
    void helpNeedsAPlayerWithShopUse() {
        // The console is refused because /market help needs a player. Quinn is a player without
        // nrm.shop.use and gets only the no-permission line.
        assertTrue(has(s.run("console: market help"), "console <- Players only."));
        s.run("join Pat", "join Quinn", "perm Quinn nrm.shop.use false");
        List<String> help = s.run("Pat: /market help");
        assertTrue(has(help, "Pat <- /market bid <shopId> <amount>"), String.join("\n", help));
        // Pat is not an op, so the help omits the admin subcommand.
        assertFalse(has(help, "adminmanage"));
        assertEquals(List.of("Quinn <- No permission."), s.run("Quinn: /market help"));
    }

    @Test
    void infoShowsTheShopOrNotFound() {
        s.run("join Ivy");
        List<String> info = s.run("Ivy: /market info info");
        assertTrue(has(info, "Ivy <- Shop info (BUY)") && has(info, "Ivy <- State: LISTED") && has(info, "Ivy <- Buy: 100.0"), String.join("\n", info));
        assertEquals(List.of("Ivy <- Shop not found."), s.run("Ivy: /market info nope"));
    }

    @Test
    void buyPaysActivatesAndMakesTheBuyerOwner() throws Exception {
        // No provider is configured here, and the boot output names ExcellentEconomy as the
        // economy.
        assertTrue(has(s.output(), "Economy   : ExcellentEconomy (money)"));
        s.run("join Bob");
        // Bob starts with no money. After 150 is set, the 100 purchase leaves 50.
        assertTrue(has(s.run("Bob: /market buy buy"), "Bob <- Buy: INSUFFICIENT_FUNDS"));
        s.run("money Bob 150");
        assertTrue(has(s.run("Bob: /market buy buy"), "Bob <- Buy: OK"));
        assertEquals("money Bob = 50.0", money("Bob"));
        assertEquals("ACTIVE", s.value("SELECT state FROM nrm_listings WHERE shop_id=?", "buy"));
        assertEquals(id("Bob").toString(), s.value("SELECT owner_uuid FROM nrm_listings WHERE shop_id=?", "buy"));
        assertTrue(region("r_buy").getOwners().contains(id("Bob")));
        assertTrue(activated.contains("buy"));
        // The default limit group allows one shop here.
        assertTrue(has(s.run("Bob: /market buy tp"), "Bob <- Buy: LIMIT_REACHED"));
        List<String> mine = s.run("Bob: /market myshops");
        assertTrue(has(mine, "Bob sees \"nexusregionmanager/browse\"") && has(mine, "\"buy\" | State: ACTIVE"), String.join("\n", mine));
    }

    @Test
    void rentSetsTheEndAndRenewIsForThePayerInsideTheWindow() throws Exception {
        s.run("join Carol", "join Fred", "money Carol 30", "money Fred 30");
        long before = System.currentTimeMillis() / 1000;
        assertTrue(has(s.run("Carol: /market rent rent"), "Carol <- Rent: OK"));
        long end = Long.parseLong(s.value("SELECT rent_end_sec FROM nrm_listings WHERE shop_id=?", "rent"));
        // A 1d rental ends 86400 seconds after the purchase. The two extra seconds allow for time
        // passing between reading the clock and the rental.
        assertTrue(end >= before + 86400 && end <= before + 86402, "end " + end);
        // Carol pays 10 per period, so 30 drops to 20, and renewing drops it to 10.
        assertEquals("money Carol = 20.0", money("Carol"));

        // Fred did not rent "rent", so NOT_OWNER. Carol's renewal adds one period to the stored
        // end, giving end + 86400.
        assertTrue(has(s.run("Fred: /market renew rent"), "Fred <- Renew: NOT_OWNER"));
        assertTrue(has(s.run("Carol: /market renew rent"), "Carol <- Renew: OK"));
        assertEquals(String.valueOf(end + 86400), s.value("SELECT rent_end_sec FROM nrm_listings WHERE shop_id=?", "rent"));
        assertEquals("money Carol = 10.0", money("Carol"));

        // 60 days are more than the 30-day renewal window; standing inside the shop names it.
        assertTrue(has(s.run("Fred: /market rent long"), "Fred <- Rent: OK"));
        // Fred's position at 65,64,5 lies inside r_long, so the shop id can be left out.
        assertTrue(has(s.run("tp Fred world 65 64 5", "Fred: /market renew"), "Fred <- Renew: TOO_EARLY"));
    }

    @Test
    void anOwnerCannotRentTheirOwnRelistedShop() {
        // Dan spends his 50 on the relist shop. The menu steps relist it for rent at 10, typed
        // into the anvil.
        s.run("join Dan", "join Erin", "money Dan 50", "money Erin 10");
        assertTrue(has(s.run("Dan: /market buy relist"), "Dan <- Buy: OK"));
        s.run("Dan: /market myregions", "click Dan 0", "click Dan 21", "anvil Dan 10");
        assertTrue(has(s.run("click Dan 2"), "Dan <- Owner Rent: Shop relisted for rent."));
        // Publishing the shop id again would drop its owner, so it is refused.
        assertTrue(has(s.run("Alice: /nrm publish world r_relist relist shop_default BUY 50 - -"), "Alice <- Publish failed."));
        // The owner cannot rent his own shop. Erin's rent of 10 is paid to Dan, so Dan's balance
        // goes from 0 to 10.
        assertTrue(has(s.run("Dan: /market rent relist"), "Dan <- Rent: NOT_RENTABLE"));
        assertTrue(has(s.run("Erin: /market rent relist"), "Erin <- Rent: OK"));
        assertEquals("money Dan = 10.0", money("Dan"));
    }

    @Test
    void teleportCostsHasACooldownAndUsesTheWaypoint() {
        // Gina can pay one 5 teleport, leaving 2. The block Alice places gives the arrival point
        // at 112.5,64,5.5 a floor.
        s.run("join Gina", "join Hank", "money Gina 7", "place Alice 112 63 5 STONE");
        // The listed shop offers no safe landing spot, so the teleport is refused.
        assertTrue(has(s.run("Gina: /market tp listed"), "Gina <- No safe teleport location could be found."));
        assertTrue(has(s.run("Gina: /market tp tp"), "Gina <- Teleporting to tp"));
        assertTrue(awaitLocation("Gina", 112.5, 64, 5.5));
        assertEquals("money Gina = 2.0", money("Gina"));
        // The cooldown reads 29 or 30 seconds depending on how much time passed since the
        // teleport.
        assertTrue(s.run("Gina: /market tp tp").stream().anyMatch(l -> l.matches("Gina <- Teleport cooldown: (29|30)s")));
        // Hank has no balance for the 5 cost.
        assertTrue(has(s.run("Hank: /market tp tp"), "Hank <- Not enough balance for teleport."));

        // Alice's position becomes the waypoint of wp. Hank's 5 covers exactly one teleport, which
        // lands on the exact waypoint coordinates and not on a block centre.
        s.run("tp Alice world 125 64 -4", "Alice: /nrm shopedit waypoint wp", "money Hank 5");
        assertTrue(has(s.run("Hank: /market tp wp"), "Hank <- Teleporting to wp"));
        assertTrue(awaitLocation("Hank", 125, 64, -4));
    }

    /**
     * Polls the player's position up to 20 times, waiting 0.05 s between polls. The coordinates
     * must match exactly, since they are compared as doubles.
     */
    static boolean awaitLocation(String player, double x, double y, double z) {
        for (int i = 0; i < 20; i++) {
            Location l = Bukkit.getPlayer(player).getLocation();
            if (l.getX() == x && l.getY() == y && l.getZ() == z) return true;
            s.run("wait 0.05");
        }
        return false;
    }

    @Test
    void findStartsPathTracingToTheShopsRegion() throws Exception {
        // A highway named main runs through 0,64,0, 5,64,0 and 10,64,0. The r_find branch attaches
        // at highway index 1 (5,64,0) and runs to 145,64,-2, next to that shop's region.
        try (Connection c = s.db();
             PreparedStatement hw = c.prepareStatement("INSERT INTO nrm_highway(id,world,json,updated_at) VALUES('main','world',?,0)");
             PreparedStatement br = c.prepareStatement("INSERT INTO nrm_branches(region_id,world,attach_index,attach_x,attach_y,attach_z,json,updated_at) VALUES(?,'world',1,5,64,0,?,0)")) {
            hw.setString(1, "[{\"x\":0,\"y\":64,\"z\":0},{\"x\":5,\"y\":64,\"z\":0},{\"x\":10,\"y\":64,\"z\":0}]");
            hw.executeUpdate();
            br.setString(1, "r_find");
            br.setString(2, "[{\"x\":5,\"y\":64,\"z\":0},{\"x\":145,\"y\":64,\"z\":-2}]");
            br.executeUpdate();
        }
        s.run("join Kit");
        assertTrue(has(s.run("Kit: /market find find"), "Kit <- Path tracing started to r_find."));
        // Only r_find has a branch row, so the listed shop cannot be traced.
        assertTrue(has(s.run("Kit: /market find listed"), "Kit <- Path tracing is not available for that shop."));
    }

    @Test
    void resetIsForAdminsOwnersAndAllowedTenants() throws Exception {
        s.run("join Olga", "join Tom", "money Olga 10");
        // Nobody owns the listed shop yet. Olga then buys reset with her 10, and Tom, who is not
        // the owner, is refused.
        assertTrue(has(s.run("Tom: /market reset listed"), "Tom <- Reset: This shop is not actively owned."));
        assertTrue(has(s.run("Olga: /market buy reset"), "Olga <- Buy: OK"));
        assertTrue(has(s.run("Tom: /market reset reset"), "Tom <- Reset: You are not allowed to reset this region."));
        s.run("Olga: /market reset reset");
        // The reset reply comes later, so it is waited for. Alice passes as an op.
        assertTrue(awaitLine("Olga <- Reset: Region reset to baseline schematic."));
        s.run("Alice: /market reset reset");
        assertTrue(awaitLine("Alice <- Reset: Region reset to baseline schematic."));

        // Tom becomes a tenant of a sub-lease and the shop lets tenants reset.
        long now = System.currentTimeMillis() / 1000;
        // Stores an ACTIVE sub-lease of the reset shop with Olga as owner and Tom as tenant,
        // expiring one day from now. REPLACE sets tenant_reset_allowed to 1 whether or not a
        // policy row exists.
        try (Connection c = s.db();
             PreparedStatement sl = c.prepareStatement("INSERT INTO nrm_subleases(shop_id,sub_region_id,status,owner_uuid,tenant_uuid,rent_price,rent_period_sec,expires_at,created_at) VALUES('reset','r_reset_sub','ACTIVE',?,?,1,86400,?,?)");
             PreparedStatement pol = c.prepareStatement("REPLACE INTO nrm_shop_reset_policy(shop_id,tenant_reset_allowed,updated_at) VALUES('reset',1,0)")) {
            sl.setString(1, id("Olga").toString());
            sl.setString(2, id("Tom").toString());
            sl.setLong(3, now + 86400);
            sl.setLong(4, now);
            sl.executeUpdate();
            pol.executeUpdate();
        }
        s.run("Tom: /market reset reset");
        assertTrue(awaitLine("Tom <- Reset: Region reset to baseline schematic."));
    }

    @Test
    void bidHoldsMoneyAndKeepCancelsTheInactivityAuction() throws Exception {
        // Kim's 10 buys auc. Leo and Mia each hold 100 for bidding.
        s.run("join Kim", "join Leo", "join Mia", "money Kim 10", "money Leo 100", "money Mia 100");
        assertTrue(has(s.run("Kim: /market buy auc"), "Kim <- Buy: OK"));
        // The inactivity timer would start this auction after 7 days without the owner.
        long now = System.currentTimeMillis() / 1000;
        // Stores an ACTIVE INACTIVITY auction with a minimum bid of 80 that ends one hour from
        // now.
        try (Connection c = s.db();
             PreparedStatement ps = c.prepareStatement("INSERT INTO nrm_auctions(shop_id,auction_type,state,starts_at,ends_at,min_bid,updated_at) VALUES('auc','INACTIVITY','ACTIVE',?,?,80,0)")) {
            ps.setLong(1, now);
            ps.setLong(2, now + 3600);
            ps.executeUpdate();
        }
        assertTrue(has(s.run("Leo: /market auctions"), "ANVIL \"auc\""));
        assertTrue(has(s.run("tab Leo /market bid "), "Leo tab: auc"));
        // The first keep only opens a window. A second keep within it is required to cancel.
        assertTrue(has(s.run("Kim: /market keep auc"), "Kim <- Keep: Keep window started. Run /market keep auc again within 4h."));

        assertTrue(has(s.run("Leo: /market bid auc abc"), "Leo <- Invalid amount."));
        assertTrue(has(s.run("Leo: /market bid auc 10"), "Leo <- Bid: Bid too low. Minimum is 80.0"));
        // An accepted bid holds its amount, so Leo drops from 100 to 20.
        assertTrue(has(s.run("Leo: /market bid auc 80"), "Leo <- Bid: Bid placed: 80.0"));
        assertEquals("money Leo = 20.0", money("Leo"));
        // The next bid must beat the highest by at least 1, so 81. When Mia's 90 is accepted,
        // Leo's 80 is returned and Mia is left with 10.
        assertTrue(has(s.run("Mia: /market bid auc 80"), "Mia <- Bid: Bid too low. Minimum is 81.0"));
        assertTrue(has(s.run("Mia: /market bid auc 90"), "Mia <- Bid: Bid placed: 90.0"));
        assertEquals("money Leo = 100.0", money("Leo"));
        assertEquals("money Mia = 10.0", money("Mia"));

        // The second keep cancels the auction and returns Mia's 90, and the auction row is marked
        // CANCELLED.
        assertTrue(has(s.run("Kim: /market keep auc"), "Kim <- Keep: Auction cancelled. You kept ownership of auc."));
        assertEquals("money Mia = 100.0", money("Mia"));
        assertEquals("CANCELLED", s.value("SELECT state FROM nrm_auctions WHERE shop_id=?", "auc"));
    }

    @Test
    void tabCompletesSubcommandsAndShopIds() {
        s.run("join Tab");
        // Alice is an op, so her completions also include the admin subcommand. After a
        // subcommand, shop ids are offered, filtered by prefix.
        assertEquals(List.of("Tab tab: bid, buy"), s.run("tab Tab /market b"));
        assertEquals(List.of("Alice tab: adminmanage, auctions"), s.run("tab Alice /market a"));
        assertEquals(List.of("Tab tab: relist, rent, reset"), s.run("tab Tab /market info re"));
        assertEquals(List.of("Tab tab: create"), s.run("tab Tab /market sublease c"));
    }
}
