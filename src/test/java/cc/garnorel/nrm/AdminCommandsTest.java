/*
 * Drives a full-mode test server through scripted text commands and checks the chat replies
 * together with the database rows, WorldGuard regions and files those commands leave behind. boot
 * joins an op and a player without the admin node and defines three regions that every test
 * shares. The numbered tests build on each other: s1 is published first, then batch publishing and
 * unpublishing, then snapshots and resets on s1, then waypoint and baseline edits. Tests without
 * @Order take JUnit's default order, which falls between the numbered ones and purge. purge
 * carries the highest order because it wipes the data the others read.
 */
package cc.garnorel.nrm;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin jobs of /nrm, run as Alice (op) and Bob (no admin node) in one full-mode server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminCommandsTest {
    /**
     * Created once in boot and shared, so state left by one test is seen by the next.
     */
    static NrmServer s;

    @BeforeAll
    static void boot() throws Exception {
        s = NrmServer.full();
        // Each select gives two corners that the next /rg define turns into a region: shop1 spans
        // x 0 to 10, p01 x 20 to 30 and p02 x 40 to 50, all with y 60 to 70 and z 0 to 10.
        s.run("join Alice op", "join Bob",
                "select Alice 0 60 0 10 70 10", "Alice: /rg define shop1",
                "select Alice 20 60 0 30 70 10", "Alice: /rg define p01",
                "select Alice 40 60 0 50 70 10", "Alice: /rg define p02",
                "wait 1");
    }

    @AfterAll
    static void close() throws Exception {
        s.close();
    }

    /**
     * Joins every reply line into one string, so a contains check can match any line.
     */
    static String run(String... lines) {
        return String.join("\n", s.run(lines));
    }

    /**
     * Each row becomes its columns joined by spaces, and rows are joined by newlines; SQL NULL
     * shows as the text null, and no rows give an empty string.
     */
    static String query(String sql) throws Exception {
        try (Connection c = s.db(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
                rows.add(String.join(" ", row));
            }
            return String.join("\n", rows);
        }
    }

    static World world() {
        return Bukkit.getWorld("world");
    }

    @Test
    void helpAndAdminGate() {
        // The player without the admin node sees player help only, and stats refuses him.
        assertTrue(run("Bob: /nrm").contains("Bob <- /nrm publish list"));
        assertTrue(run("Alice: /nrm help").contains("Alice <- /nrm purge confirm"));
        assertTrue(run("Bob: /nrm stats").contains("Bob <- No permission."));
        assertTrue(run("Alice: /nrm nav").contains("Legacy nav is disabled."));
    }

    @Test
    void templatesAndPricePlans() throws Exception {
        assertTrue(run("Alice: /nrm template list").contains("Templates: shop_default"));
        assertTrue(run("Alice: /nrm template create t1").contains("Created template t1"));
        assertTrue(run("Alice: /nrm template list").contains("t1"));
        assertTrue(query("SELECT id FROM nrm_templates").contains("t1"));
        // remove is not a template action, so t1 is left in place.
        assertTrue(run("Alice: /nrm template remove t1").contains("Unknown template action."));

        assertTrue(run("Alice: /nrm priceplan create pp").contains("Created price plan pp"));
        assertTrue(run("Alice: /nrm priceplan list").contains("pp"));
        // 2w is two weeks, 14 times 86400 giving the 1209600 seconds checked below, and the dash
        // leaves buyPrice null.
        assertTrue(run("Alice: /nrm priceplan set pp x1 RENT - 40 2w").contains("Updated price plan pp for x1"));
        String json = query("SELECT json FROM nrm_price_plans WHERE id='pp'");
        assertTrue(json.contains("\"x1\":{\"buyPrice\":null,\"rentPrice\":40.0,\"rentPeriodSec\":1209600,\"mode\":\"RENT\"}"), json);
        assertTrue(run("Alice: /nrm priceplan set nope x1 BUY 1 - -").contains("NRM error: Unknown plan: nope"));
        // A bare 30 has no unit and is refused as a duration.
        assertTrue(run("Alice: /nrm priceplan set pp x1 RENT - 40 30").contains("NRM error: Invalid duration: 30"));
    }

    @Test
    @Order(1)
    void publishOneRegionAndList() throws Exception {
        // Publishing shop1 as s1 must set priority 50 on both the listing row and the WorldGuard
        // region, apply the template's flags, save a baseline schematic and link a generated price
        // plan s1_prices.
        String out = run("Alice: /nrm publish world shop1 s1 shop_default BUY 100 - -", "wait 1");
        assertTrue(out.contains("Alice <- Published shop s1"), out);
        assertFalse(out.contains("Unknown WorldGuard flag"), out);
        assertEquals("shop1 BUY LISTED 100.0 money 50", query("SELECT region_id, mode, state, buy_price, currency_id, region_priority FROM nrm_listings WHERE shop_id='s1'"));
        ProtectedRegion region = WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(BukkitAdapter.adapt(world())).getRegion("shop1");
        assertEquals(50, region.getPriority());
        String flags = region.getFlags().keySet().stream().map(f -> f.getName()).collect(Collectors.joining(","));
        assertTrue(flags.contains("ghast-fireball") && flags.contains("tnt"), flags);
        assertTrue(Files.exists(s.runDir().resolve("plugins/NexusRegionManager/baselines/world/shop1.schem")));
        assertTrue(Files.readString(s.runDir().resolve("plugins/NexusRegionManager/publish-templates.yml")).contains("pricePlanId: s1_prices"));
        assertTrue(query("SELECT json FROM nrm_price_plans WHERE id='s1_prices'").contains("\"regionTemplateId\":\"s1_regions\""));
        assertTrue(run("Alice: /nrm publish nowhere shop1 s1 shop_default BUY 100 - -").contains("Unknown world."));

        out = run("Alice: /nrm publish list");
        assertTrue(out.contains("Published Name: s1 | ID: s1 | Regions: 1 | Listings: 1/1 | Source: Template"), out);
        assertTrue(run("Alice: /nrm stats").contains("LISTED: 1"));
    }

    @Test
    @Order(2)
    void publishBatchAndUnpublish() throws Exception {
        // Entries are keyed by region id (p02) or by the shop id that the batch hands out (mall01).
        run("Alice: /nrm priceplan create plan1", "Alice: /nrm priceplan set plan1 p02 BUY 250 - -",
                "Alice: /nrm priceplan set plan1 mall01 BOTH 30 - -");
        // p01 and shop2 differ in prefix, so the range is refused before anything is published.
        assertTrue(run("Alice: /nrm publishbatch world shop_default p01..shop2 plan1").contains("Range must share prefix/pad"));
        // The trailing mall prefix hands out mall01 and mall02 in range order. p01 therefore picks
        // up the plan entry keyed by its shop id, and p02 picks up the entry keyed by its region
        // id.
        assertTrue(run("Alice: /nrm publishbatch world shop_default p01..p02 plan1 - mall").contains("Batch published: 2 ok, 0 failed."));
        assertEquals("mall01 p01 BOTH 30.0\nmall02 p02 BUY 250.0", query("SELECT shop_id, region_id, mode, buy_price FROM nrm_listings WHERE shop_id LIKE 'mall%' ORDER BY shop_id"));

        // Once bought, mall02 is in use and cannot be unpublished, while the unsold mall01 is
        // removed.
        run("money Bob 300", "Bob: /market buy mall02");
        assertTrue(run("Alice: /nrm unpublish mall02").contains("Cannot unpublish. In use: mall02"));
        assertTrue(run("Alice: /nrm unpublish mall01").contains("Unpublished listing mall01"));
        assertEquals("", query("SELECT shop_id FROM nrm_listings WHERE shop_id='mall01'"));
        assertTrue(run("Alice: /nrm unpublish nope").contains("No publish template or listing found: nope"));
    }

    @Test
    @Order(3)
    void snapshotsRestoreAndReset() throws Exception {
        assertTrue(run("Alice: /nrm snapshot status s1").contains("No snapshot record for s1"));
        assertTrue(run("Alice: /nrm snapshot create s1", "wait 1").contains("Snapshot created for s1"));
        assertTrue(run("Alice: /nrm snapshot status s1").contains("file=snapshots/s1.schem"));

        // Each restore path places a block and expects air there afterwards, since the baseline
        // saved at publish time had none.
        run("place Alice 5 65 5 STONE");
        assertTrue(run("Alice: /nrm reset s1", "wait 1").contains("Region reset to baseline for s1"));
        assertEquals(Material.AIR, world().getBlockAt(5, 65, 5).getType());
        assertTrue(run("Alice: /nrm audit s1 5").contains("RESTORE by system ok=true"));

        run("place Alice 6 65 6 DIRT");
        assertTrue(run("Alice: /nrm restore s1", "wait 1").contains("Restored s1"));
        assertEquals(Material.AIR, world().getBlockAt(6, 65, 6).getType());
        run("place Alice 7 65 7 DIRT");
        assertTrue(run("Alice: /nrm snapshot restore s1", "wait 1").contains("Snapshot restored for s1"));
        assertEquals(Material.AIR, world().getBlockAt(7, 65, 7).getType());

        // Unknown ids fail with a different message for each command.
        assertTrue(run("Alice: /nrm reset nope", "wait 1").contains("Reset failed for nope"));
        assertTrue(run("Alice: /nrm restore nope").contains("No listing found for nope"));
        assertTrue(run("Alice: /nrm snapshot create nope").contains("No listing for nope"));
    }

    @Test
    @Order(4)
    void shopEditWaypointAndBaseline() {
        // Standing at 3 61 3 inside shop1 lets shopedit find the shop from the player's position,
        // and the later teleport must land on those block coordinates.
        run("tp Alice world 3 61 3");
        assertTrue(run("Alice: /nrm shopedit waypoint").contains("Waypoint saved for s1 (shop1)"));
        run("Bob: /market tp s1", "wait 2");
        Location at = Bukkit.getPlayer("Bob").getLocation();
        assertEquals(3, at.getBlockX());
        assertEquals(61, at.getBlockY());

        // Overriding the baseline after placing stone makes the stone part of it. The next reset
        // keeps it, where earlier resets cleared placed blocks.
        run("place Alice 8 65 8 STONE");
        assertTrue(run("Alice: /nrm shopedit baseline s1", "wait 1").contains("Baseline overridden for s1"));
        run("Alice: /nrm reset s1", "wait 1");
        assertEquals(Material.STONE, world().getBlockAt(8, 65, 8).getType());
        assertTrue(run("Alice: /nrm shopedit baseline nope").contains("No managed listing found."));
    }

    @Test
    void doctorGuiCheckAndReload() {
        String out = run("Alice: /nrm doctor");
        assertTrue(out.contains("Economy: ExcellentEconomy (available)") && out.contains("WorldGuard: enabled"), out);
        assertTrue(run("Alice: /nrm guicheck").contains("GUI menu check passed."));
        assertTrue(run("Alice: /nrm reload").contains("NRM reloaded."));
    }

    @Test
    void tabCompletion() {
        // Without admin nodes, only help and path are offered as the first argument.
        assertEquals("Bob tab: help, path", run("tab Bob /nrm "));
        assertTrue(run("tab Alice /nrm pu").contains("Alice tab: publish, publishbatch, purge"));
        // The region ids of the named world are offered for the region argument.
        assertTrue(run("tab Alice /nrm publish world ").contains("p01, p02, shop1"));
        assertTrue(run("tab Alice /nrm publish world shop1 s1 ").contains("shop_default"));
        assertTrue(run("tab Alice /nrm priceplan set pp x1 ").contains("BOTH, BUY, RENT"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void purge() throws Exception {
        // Without confirm, purge only warns, so listings must still be present.
        assertTrue(run("Alice: /nrm purge").contains("This will wipe ALL NRM database data."));
        assertFalse(query("SELECT COUNT(*) FROM nrm_listings").equals("0"));
        assertTrue(run("Alice: /nrm purge confirm").contains("NRM database purged."));
        assertEquals("0", query("SELECT COUNT(*) FROM nrm_listings"));
        assertFalse(run("Alice: /nrm stats").contains("LISTED"));
    }
}
