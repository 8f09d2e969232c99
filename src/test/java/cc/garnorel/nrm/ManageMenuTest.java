/*
 * Boots one server shared by every test in this class and checks the shop owner's manage menu
 * through scripted player actions. The setup gives the server zMenu with the legacy fallback, a
 * shop template with an entity profile and hotel mode, and a settings group that locks lava-fire
 * and leaves three flags editable. Alice publishes shop s1 and Bob buys it. Each test opens the
 * menu, clicks slots by number, answers dialogs and anvils, and then checks the printed lines, the
 * WorldGuard region and database rows. State carries over between tests, so each test closes its
 * menu at the end, and the status and reset checks accept either starting value.
 */
package cc.garnorel.nrm;

import com.sk89q.worldguard.protection.flags.Flags;

import org.bukkit.Bukkit;
import org.bukkit.block.Sign;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import static cc.garnorel.nrm.NrmServer.has;
import static cc.garnorel.nrm.NrmServer.id;
import static cc.garnorel.nrm.NrmServer.region;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The owner's manage menu: /market manage, its zMenu buttons (/nrm manageaction) and the legacy menu. */
class ManageMenuTest {

    /**
     * Created once in boot and closed in stop. Members, shop status and tenant reset changed by
     * one test stay in place for the tests that follow.
     */
    static NrmServer s;

    @BeforeAll
    static void boot() throws Exception {
        // Each string is one line of configuration text. The baseline deny on lava-fire is why
        // that flag later shows as locked. Only the flags in the unlocked list are offered for
        // editing.
        s = NrmServer.full(
                "gui:",
                "  zmenu:",
                "    fallbackToLegacy: true",
                "templates:",
                "  defaults:",
                "    shop_default:",
                "      flagGroupId: settings_default",
                "      entityProfileId: shop_light",
                "      hotel: true",
                "settingsGroups:",
                "  settings_default:",
                "    baseline:",
                "      lava-fire: deny",
                "    unlocked: [build, entry-deny-message, blocked-cmds]");
        // Alice selects the cuboid from 0,60,0 to 10,70,10, defines shop1 from it and publishes it
        // as s1, a BUY listing priced at 100. Bob pays from his 500 and is moved to 5,64,5 inside
        // the region. Carol and Dave stand at 6,64,6, also inside, so that they can be added as
        // members or refused as non-owners.
        s.run("join Alice op", "select Alice 0 60 0 10 70 10", "Alice: /rg define shop1",
                "Alice: /nrm publish world shop1 s1 shop_default BUY 100 - -",
                "join Bob", "money Bob 500", "Bob: /market buy s1", "tp Bob world 5 64 5",
                "join Carol", "join Dave", "tp Carol world 6 64 6", "tp Dave world 6 64 6");
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    static List<String> run(String... lines) {
        return s.run(lines);
    }

    @Test
    void opensOnlyInsideOnesOwnShop() {
        // The first position, 50,64,50, is outside shop1, so the menu is refused before any
        // ownership check takes place.
        assertTrue(has(run("tp Bob world 50 64 50", "Bob: /market manage"), "Bob <- You must be inside a shop to manage it."));
        List<String> out = run("tp Bob world 5 64 5", "Bob: /market manage");
        assertTrue(has(out, "Bob sees \"Shop Manage\" (27)"), String.join("\n", out));
        assertTrue(has(out, "10: PLAYER_HEAD \"Members\""));
        // Dave is inside the shop but is neither owner nor manager. His manageaction call is
        // refused because no menu session was opened for him.
        assertTrue(has(run("Dave: /market manage"), "Dave <- Only the shop owner or manager can manage this shop."));
        assertTrue(has(run("Dave: /nrm manageaction members"), "Dave <- No active manage menu session."));
        assertTrue(has(run("Bob: /nrm manageaction bogus"), "Bob <- Unknown manage menu action."));
        // The close action ends Bob's session, so the members action after it is refused like
        // Dave's.
        run("Bob: /nrm manageaction close");
        assertTrue(has(run("Bob: /nrm manageaction members"), "Bob <- No active manage menu session."));
    }

    @Test
    void membersAreAddedSwitchedAndRemovedWithTheRegion() {
        // Slot 10 of the main menu opens the members pane, and slot 49 there leads to the name
        // dialog that the next line answers.
        run("Bob: /market manage", "click Bob 10", "click Bob 49");
        // A name that never joined, and one already listed, are refused; the owner stays OWNER.
        assertTrue(has(run("dialog Bob Save value=Nobody"), "Bob <- Player not found."));
        // A refused name ends the dialog, so the menu and pane are opened again before the next
        // attempt.
        run("Bob: /market manage", "click Bob 10", "click Bob 49");
        assertTrue(has(run("dialog Bob Save value=Bob"), "Bob <- That player is already listed as OWNER."));
        // The owner is always listed first, at slot 0.
        assertTrue(has(run("Bob: /market manage", "click Bob 10"), "0: PLAYER_HEAD \"Bob\" | Role: OWNER"));
        run("click Bob 49");
        // Adding Carol both lists her at slot 1 as MEMBER and puts her among the WorldGuard
        // members of shop1.
        List<String> out = run("dialog Bob Save value=Carol");
        assertTrue(has(out, "Bob <- Added Carol to s1"), String.join("\n", out));
        assertTrue(has(out, "1: PLAYER_HEAD \"Carol\" | Role: MEMBER"));
        assertTrue(region("shop1").getMembers().contains(id("Carol")));
        // A shift-left click switches a member's role to MANAGER. A plain click on the same entry
        // removes the member, but the owner's entry cannot be removed.
        assertTrue(has(run("click Bob 1 shift_left"), "1: PLAYER_HEAD \"Carol\" | Role: MANAGER"));
        assertTrue(has(run("click Bob 0"), "Bob <- You cannot remove the owner."));
        assertTrue(has(run("click Bob 1"), "Bob <- Removed Carol from s1"));
        assertFalse(region("shop1").getMembers().contains(id("Carol")));
        run("close Bob");
    }

    @Test
    void flagsAreCycledTypedListedClearedAndLocked() {
        // All eight categories show, Misc last.
        assertTrue(has(run("Bob: /market manage", "click Bob 12", "click Bob 10"), "17: PAPER \"Misc\""));
        // Slot 10 of the category list opens the category that contains build, which is listed
        // with no override (INHERIT).
        List<String> out = run("click Bob 10");
        assertTrue(has(out, "1: NAME_TAG \"build\" | Override: INHERIT"), String.join("\n", out));
        // A plain click cycles the override from INHERIT to allow, which shows on the region as
        // ALLOW. A shift-left click removes the override, so the flag map has no BUILD entry
        // again.
        assertTrue(has(run("click Bob 1"), "Bob <- Flag build set to allow"));
        assertEquals("ALLOW", String.valueOf(region("shop1").getFlags().get(Flags.BUILD)));
        run("click Bob 1 shift_left");
        assertEquals(null, region("shop1").getFlags().get(Flags.BUILD));
        // blocked-cmds opens the list editor; an entry is typed into the anvil
        run("click Bob 0", "click Bob 49", "anvil Bob /spawn");
        // Slot 2 of the anvil takes the typed text. The entry then shows in the list and is also
        // stored in the region flags.
        assertTrue(has(run("click Bob 2"), "0: PAPER \"/spawn\""));
        assertTrue(region("shop1").getFlags().toString().contains("/spawn"));
        // entry-deny-message takes a typed value
        run("click Bob 45", "click Bob 45", "click Bob 16", "click Bob 0", "anvil Bob Keep out", "click Bob 2");
        assertEquals("Keep out", region("shop1").getFlags().get(Flags.ENTRY_DENY_MESSAGE));
        // Slot 53 drops every override on the region, so both the message and the /spawn entry are
        // gone.
        assertTrue(has(run("click Bob 53"), "Bob <- Cleared overrides for region shop1"));
        assertEquals(null, region("shop1").getFlags().get(Flags.ENTRY_DENY_MESSAGE));
        assertFalse(region("shop1").getFlags().toString().contains("/spawn"));
        run("click Bob 45");
        // The category at slot 15 shows lava-fire greyed and marked LOCKED, because the baseline
        // preset sets it. Clicking it changes nothing.
        assertTrue(has(run("click Bob 15"), "0: GRAY_DYE \"[LOCKED] lava-fire\""));
        assertTrue(has(run("click Bob 0"), "Bob <- That flag is locked by the baseline preset."));
        run("close Bob");
    }

    @Test
    void tenantFlagPermissionsAreToggled() throws Exception {
        // Slot 17 opens the tenant permissions pane. The two clicks on slot 10 reach the page
        // where build sits at slot 1.
        run("Bob: /market manage", "click Bob 17", "click Bob 10", "click Bob 10");
        // Allowing a flag for tenants writes one nrm_renter_flag_allowed row for listing s1
        // holding the flag key. Clicking again sets it back to NO.
        assertTrue(has(run("click Bob 1"), "1: LIME_DYE \"build\" | Allowed: YES"));
        try (Connection c = s.db(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT flag_key FROM nrm_renter_flag_allowed WHERE listing_id = 's1'")) {
            assertTrue(rs.next());
            assertEquals("build", rs.getString(1));
        }
        assertTrue(has(run("click Bob 1"), "1: GRAY_DYE \"build\" | Allowed: NO"));
        run("close Bob");
    }

    @Test
    void entityLimitsAndHotelToolsPanes() {
        // Both cows stand inside shop1, so the entity pane below counts COW: 2 against the
        // shop_light profile set by the template.
        run("spawn COW 3 64 3", "spawn COW 4 64 4");
        List<String> out = run("Bob: /market manage", "click Bob 11");
        assertTrue(has(out, "Profile: shop_light | Total: 40"), String.join("\n", out));
        assertTrue(has(out, "COW: 2"));
        // Slot 22 of the entity pane returns to the main menu.
        assertTrue(has(run("click Bob 22"), "Bob sees \"Shop Manage\" (27)"));
        // Bob places two blocks inside the shop, so the hotel tools pane (the template sets hotel:
        // true) reports a non-zero tracked count.
        run("place Bob 6 65 6 STONE", "place Bob 7 65 7 STONE");
        out = run("click Bob 15");
        assertTrue(has(out, "Tracked placed blocks"), String.join("\n", out));
        assertFalse(has(out, "Tracked placed blocks\" | Count: 0"));
        out = run("click Bob 26");
        // Slot 26 empties the placed-block cache, so the count drops to 0. Slot 18 then returns to
        // the main menu.
        assertTrue(has(out, "Bob <- Cleared hotel placed-block cache for s1"), String.join("\n", out));
        assertTrue(has(out, "Tracked placed blocks\" | Count: 0"));
        assertTrue(has(run("click Bob 18"), "Bob sees \"Shop Manage\" (27)"));
        run("close Bob");
    }

    @Test
    void leaseRenewInfoStatusTenantResetAndClose() throws Exception {
        run("Bob: /market manage");
        // The sub-lease pane needs a sub-region. Bob creates Corner from a selection inside shop1
        // before opening it.
        assertTrue(has(run("click Bob 13"), "Bob <- Set a sub-region first: /market sublease create <name>"));
        run("select Bob 1 61 1 4 66 4", "Bob: /market sublease create Corner", "Bob: /market manage");
        assertTrue(has(run("click Bob 13"), "Bob sees \"Sub-Lease: s1\" (54)"));
        // inside the sub-region the menu opens for its shop
        assertTrue(has(run("tp Bob world 2 64 2", "Bob: /market manage"), "Bob sees \"Shop Manage\" (27)"));
        run("tp Bob world 5 64 5");
        // s1 is a BUY listing, so renewing from the menu is refused with NOT_RENT.
        assertTrue(has(run("Bob: /market manage", "click Bob 14"), "Bob <- Renew: NOT_RENT"));
        assertTrue(has(run("Bob: /market manage", "click Bob 16"), "Bob <- Shop s1 (BUY)"));

        // Alice places a sign whose first two lines name s1. Its fourth line (index 3) is expected
        // to show the shop status.
        run("sign Alice 20 64 20 [NRM]|s1||", "Bob: /market manage");
        // Another test may already have toggled the status, so the first click's reply records
        // which way it went, and the sign and second click are checked against that.
        boolean closed = has(run("click Bob 18"), "Bob <- Shop status set to CLOSED.");
        // The sign text is only checked after a short wait, because it is not read right after the
        // click.
        run("wait 0.2");
        assertEquals(closed ? "§cCLOSED" : "§aOPEN", sign().getLine(3));
        assertTrue(has(run("click Bob 18"), closed ? "set to OPEN." : "set to CLOSED."));
        run("wait 0.2");
        assertEquals(closed ? "§aOPEN" : "§cCLOSED", sign().getLine(3));

        // Tenant reset is toggled in the same way. The database row must agree with whichever
        // state the reply reported.
        boolean reset = has(run("click Bob 19"), "Bob <- Tenant region reset is now enabled for this shop.");
        try (Connection c = s.db(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT tenant_reset_allowed FROM nrm_shop_reset_policy WHERE shop_id = 's1'")) {
            assertTrue(rs.next());
            assertEquals(reset, rs.getBoolean(1));
        }
        // a manager may open the menu but not switch tenant reset
        run("Bob: /market manage", "click Bob 10", "click Bob 49", "dialog Bob Save value=Carol", "click Bob 1 shift_left", "close Bob");
        run("Carol: /market manage");
        assertTrue(has(run("click Carol 19"), "Carol <- Only the shop owner can change tenant reset access."));
        run("close Carol");

        // Slot 22 of the main menu closes it and ends the session, so a later action has nothing
        // to act on.
        assertTrue(has(run("Bob: /market manage", "click Bob 22"), "Bob closes \"Shop Manage\""));
        assertTrue(has(run("Bob: /nrm manageaction renew"), "Bob <- No active manage menu session."));
    }

    @Test
    void legacyMenuWhenTheZMenuMenuCannotOpen() throws Exception {
        // zMenu's manage menu definition inside the server's run directory. The original text is
        // kept so that it can be put back.
        Path menu = s.runDir().resolve("plugins/zMenu/inventories/nexusregionmanager/manage.yml");
        String saved = Files.readString(menu);
        // Unterminated YAML keeps zMenu from opening its menu, so the fallback shows the legacy
        // menu, whose title includes the shop id.
        Files.writeString(menu, "items: [\n");
        try {
            List<String> out = run("Bob: /market manage");
            assertTrue(has(out, "Bob sees \"Shop Manage: s1\" (27)"), String.join("\n", out));
            boolean open = has(out, "Shop Status: OPEN");
            // Slot 18 of the legacy menu toggles the status item to the opposite of what it
            // showed, starting from the state read off the first render.
            assertTrue(has(run("click Bob 18"), open ? "18: RED_DYE \"Shop Status: CLOSED\"" : "18: LIME_DYE \"Shop Status: OPEN\""));
            assertTrue(has(run("click Bob 10"), "Bob sees \"Members: s1\" (54)"));
            run("close Bob");
        } finally {
            // Restored even when an assertion fails, so tests that run later still get the zMenu
            // menu.
            Files.writeString(menu, saved);
        }
    }

    /**
     * Reads the sign placed at 20,64,20. The cast fails if the block there is not a sign.
     */
    static Sign sign() {
        return (Sign) Bukkit.getWorld("world").getBlockAt(20, 64, 20).getState();
    }
}
