/*
 * Drives one shared server through the sub-lease lifecycle in a fixed order. Setup has Bob buy
 * shop s1. The tests then carve a sub-region out of it, invite Carol and Dave through the lease
 * menu, change terms from both sides, let Carol set flags through /rental, and finally remove the
 * tenant and delete the sub-region. Each test relies on the state the previous one left, so the
 * Order values must not be reshuffled. Outcomes are checked three ways: chat lines returned by
 * run, WorldGuard regions, and database rows read with value.
 */
package cc.garnorel.nrm;

import com.sk89q.worldguard.protection.flags.Flags;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.Arrays;
import java.util.List;

import static cc.garnorel.nrm.NrmServer.id;
import static cc.garnorel.nrm.NrmServer.region;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sub-leases (/market sublease, the landlord's and tenant's screens) and /rental, one server in job order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SubLeaseRentalTest {
    /**
     * Shared by all tests: it is created once before them and closed after them, so rows, regions
     * and balances carry over from one test to the next.
     */
    static NrmServer s;

    @BeforeAll
    static void boughtShop() throws Exception {
        s = NrmServer.full();
        // Alice, as operator, defines shop1 over x and z 0 to 20 and publishes it as s1 for sale
        // at 100. Bob starts with 500 and buys it, leaving 400; Carol starts with 300.
        s.run("join Alice op", "select Alice 0 60 0 20 70 20", "Alice: /rg define shop1",
                "Alice: /nrm publish world shop1 s1 shop_default BUY 100 - -",
                "join Bob", "money Bob 500", "Bob: /market buy s1", "join Carol", "money Carol 300", "join Dave");
    }

    @AfterAll
    static void close() throws Exception {
        s.close();
    }

    /**
     * Fails with the whole output if any part is absent from every line; different parts may match
     * different lines.
     */
    static void expect(List<String> out, String... parts) {
        for (String part : parts) {
            assertTrue(out.stream().anyMatch(l -> l.contains(part)), part + " in:\n" + String.join("\n", out));
        }
    }

    /** Bob, inside his shop, opens the lease menu. */
    static List<String> leaseMenu() {
        // Teleporting to 10 64 10 puts Bob inside shop1 before /market manage; slot 13 then opens
        // the lease menu.
        return s.run("tp Bob world 10 64 10", "Bob: /market manage", "click Bob 13");
    }

    /** Add Tenant, the first sub-region, the name dialog, then price and days in anvils. */
    static List<String> invite(String tenant, String price, String days) {
        leaseMenu();
        // Slot 45 adds a tenant and slot 0 picks the first sub-region. The name goes through a
        // dialog, then the price and the day count are each typed into an anvil and confirmed with
        // slot 2. Only this second batch's output is returned.
        return s.run("click Bob 45", "click Bob 0", "dialog Bob Save value=" + tenant,
                "anvil Bob " + price, "click Bob 2", "anvil Bob " + days, "click Bob 2");
    }

    @Test
    @Order(1)
    void createSubRegionFromSelection() throws Exception {
        // Without a selection the command hands out a wand, checked below as a wooden axe in Bob's
        // inventory.
        expect(s.run("Bob: /market sublease create a"), "Bob <- Select a region with the wand");
        assertTrue(Arrays.stream(Bukkit.getPlayer("Bob").getInventory().getContents())
                .anyMatch(i -> i != null && i.getType() == Material.WOODEN_AXE));
        s.run("select Bob 15 60 15 25 70 25");
        // This selection reaches x 25, past shop1's bound of 20, so it is refused.
        expect(s.run("Bob: /market sublease create a"), "Bob <- Your selection must be fully inside your shop.");
        s.run("select Bob 1 60 1 5 70 5", "tp Bob world 3 64 3");
        // A selection from 1 to 5 lies inside shop1. The saved region is named from the shop id
        // and the given name, and it becomes a child of shop1.
        expect(s.run("Bob: /market sublease create a"), "Bob <- Sub-lease region saved: s1_sub_a");
        assertEquals("shop1", region("s1_sub_a").getParent().getId());
        assertEquals("s1", s.value("SELECT shop_id FROM nrm_sublease_regions WHERE region_id='s1_sub_a'"));
    }

    @Test
    @Order(2)
    void landlordInvitesByDialogAndInviteesAnswer() throws Exception {
        leaseMenu();
        expect(s.run("click Bob 46"), "Bob <- Use the wand to select");
        expect(invite("Carol", "50", "3"), "Bob dialog \"Tenant Name\"", "Bob <- Invite sent to Carol.",
                "Carol <- Sub-lease invite: s1 (3d, $50.0)");
        // MySQL yields 1 for a true comparison. The invite lasts about 300 seconds, and 299 is
        // allowed in case the second changes between the two stamps.
        assertEquals("1", s.value("SELECT expires_at-created_at IN (299, 300) FROM nrm_sublease_invites"));
        expect(invite("Carol", "50", "3"), "Bob <- This player already has a pending invite.");
        // Dave gets his own invite so he can decline it below.
        invite("Dave", "10", "1");
        expect(invite("Nobody", "10", "1"), "Bob <- Player not found.");

        expect(s.run("Dave: /rental"), "Dave sees \"Rental Invite\"");
        // Slot 16 of the Rental Invite screen declines and both sides are told. The invite is then
        // gone, so a later deny or accept finds nothing.
        expect(s.run("click Dave 16"), "Dave <- Sub-lease invite declined.", "Bob <- Sub-lease declined by Dave");
        expect(s.run("Dave: /market sublease deny"), "Dave <- No pending sub-lease invite.");
        expect(s.run("Dave: /market sublease accept"), "Dave <- No pending sub-lease invite.");

        expect(s.run("Carol: /market sublease accept"), "Carol <- Sub-lease accepted. Access granted.");
        // Carol pays the first period on accepting: 300 - 50 = 250, and Bob goes from 400 to 450.
        expect(s.run("money Carol", "money Bob"), "Carol = 250.0", "Bob = 450.0");
        assertTrue(region("s1_sub_a").getMembers().contains(id("Carol")));
    }

    @Test
    @Order(3)
    void landlordAndTenantUpdateTerms() throws Exception {
        // Slot 0 now holds Carol's head, the entry for the active tenant.
        expect(leaseMenu(), "0: PLAYER_HEAD \"Carol\"", "4: EMERALD_BLOCK \"Lease Overview\"");
        expect(s.run("click Bob 0"), "Bob sees \"Tenant: s1\"", "24: CLOCK \"Renew\"");
        long before = Long.parseLong(s.value("SELECT expires_at FROM nrm_subleases"));
        expect(s.run("click Bob 24", "anvil Bob 2", "click Bob 2"), "Bob <- Extended by 2 day(s).");
        // Renewing by 2 days moves the end by 2 × 86400 = 172800 seconds.
        assertEquals(before + 2 * 86400, Long.parseLong(s.value("SELECT expires_at FROM nrm_subleases")));

        // Slot 25 proposes a price of 30 and 4 days, which reaches Carol as a pending request she
        // can accept or deny in /rental.
        expect(s.run("click Bob 25", "anvil Bob 30", "click Bob 2", "anvil Bob 4", "click Bob 2"),
                "Carol <- Landlord requested contract update: 30.0 / 4d");
        expect(s.run("tp Carol world 3 64 3", "Carol: /rental"), "15: LIME_CONCRETE \"Accept Update\"");
        expect(s.run("click Carol 16"), "Carol <- Update denied.", "Bob <- Renter denied your update request.");

        // The tenant asks; the landlord's Deny Update (slot 25) denies, Remove Tenant (26) asks to confirm.
        s.run("click Carol 15", "anvil Carol 20", "click Carol 2", "anvil Carol 5", "click Carol 2");
        // Carol's own request of 20 for 5 days leaves the lease waiting on Bob's answer.
        assertEquals("PENDING_LANDLORD", s.value("SELECT status FROM nrm_subleases"));
        leaseMenu();
        expect(s.run("click Bob 0"), "25: RED_CONCRETE \"Deny Update\"");
        expect(s.run("click Bob 25"), "Bob <- Update denied.", "Carol <- Your update request was denied.");
        // Denying puts the lease back to ACTIVE with its old terms.
        assertEquals("ACTIVE", s.value("SELECT status FROM nrm_subleases"));
        expect(s.run("click Bob 26"), "Bob sees \"Remove Tenant?\"");
        // Slot 15 leaves the removal prompt without removing Carol, who is still the tenant in the
        // following steps.
        s.run("click Bob 15");

        // The same request is made again, and this time Bob accepts it through slot 24 of the
        // tenant screen.
        s.run("Carol: /rental", "click Carol 15", "anvil Carol 20", "click Carol 2", "anvil Carol 5", "click Carol 2");
        leaseMenu();
        s.run("click Bob 0");
        expect(s.run("click Bob 24"), "Bob <- Update accepted.", "Carol <- Your update request was approved.");
        assertEquals("20.0", s.value("SELECT rent_price FROM nrm_subleases"));
        // The accepted price is charged: Carol 250 - 20 = 230, Bob 450 + 20 = 470.
        expect(s.run("money Carol", "money Bob"), "Carol = 230.0", "Bob = 470.0");
    }

    @Test
    @Order(4)
    void renterManageAndFlagsWithinOwnerAllowance() throws Exception {
        // /rental is refused outside the rented sub-region, and also for a player without
        // rental.use.
        expect(s.run("tp Carol world 50 64 50", "Carol: /rental"), "Carol <- You must be inside your rented sub-region.");
        expect(s.run("perm Dave rental.use false", "Dave: /rental"), "Dave <- No permission.");
        expect(s.run("tp Carol world 3 64 3", "Carol: /rental"), "Carol sees \"Rental Manage\"", "Price: 20.0");
        // Tab completion after /rental offers nothing.
        assertEquals(List.of("Carol tab: "), s.run("tab Carol /rental "));

        // The owner allows chest-access on the sub-region; build stays hidden from the renter.
        s.run("close Carol", "tp Bob world 10 64 10", "Bob: /market manage", "click Bob 17", "click Bob 11",
                "click Bob 11", "click Bob 0", "close Bob");
        // The category list shows one renter-editable flag under containers and none under build,
        // matching what Bob allowed.
        expect(s.run("Carol: /rental", "click Carol 24"), "10: BRICKS \"Build & Blocks\" | Flags: 0",
                "11: CHEST \"Containers & Inventory\" | Flags: 1", "17: PAPER \"Misc\"");
        expect(s.run("click Carol 11", "click Carol 0"), "Effective: allow | Source: Renter");
        // Reads the flag by name straight from the WorldGuard region, to show that the renter's
        // allow was written there.
        assertEquals("ALLOW", region("s1_sub_a").getFlags().entrySet().stream()
                .filter(e -> e.getKey().getName().equals("chest-access")).map(e -> String.valueOf(e.getValue()))
                .findFirst().orElse(null));
        // A cleared renter value leaves the region, and so does one left on at the lease's end.
        s.run("click Carol 0 shift_left");
        assertNull(region("s1_sub_a").getFlags().get(Flags.CHEST_ACCESS));
        // Sets the flag again, so that the termination below can show it being removed when the
        // lease ends.
        s.run("click Carol 0");
        // The flag behind slot 15 is locked by the baseline preset, so the renter's click is
        // refused.
        expect(s.run("click Carol 45", "click Carol 15", "click Carol 0"), "Carol <- That flag is locked by the baseline preset.");

        // Slot 22 ends the contract from the tenant's side. Afterwards the lease row, the flag and
        // Carol's membership are all gone.
        expect(s.run("close Carol", "Carol: /rental", "click Carol 22"), "Carol <- Contract terminated.");
        assertNull(region("s1_sub_a").getFlags().get(Flags.CHEST_ACCESS));
        assertNull(s.value("SELECT id FROM nrm_subleases"));
        assertTrue(!region("s1_sub_a").getMembers().contains(id("Carol")));
    }

    @Test
    @Order(5)
    void removeTenantAndDeleteSubRegion() throws Exception {
        // Carol is invited again, at price 0 for 2 days, so there is a tenant to remove.
        invite("Carol", "0", "2");
        s.run("Carol: /market sublease accept");
        leaseMenu();
        // Slot 26 asks for confirmation; here slot 11 confirms, unlike slot 15 earlier.
        s.run("click Bob 0", "click Bob 26");
        expect(s.run("click Bob 11"), "Bob <- Tenant removed.");
        assertTrue(!region("s1_sub_a").getMembers().contains(id("Carol")));

        // Slot 47 lists the sub-regions, each with its name and WorldGuard id.
        expect(s.run("click Bob 47"), "0: MAP \"a\" | Region: s1_sub_a");
        expect(s.run("click Bob 0", "click Bob 15"), "Bob sees \"Sub-Regions: s1\"");
        // Deleting removes both the WorldGuard region and its nrm_sublease_regions row.
        expect(s.run("click Bob 0", "click Bob 11"), "Bob <- Sub-region deleted.");
        assertNull(region("s1_sub_a"));
        assertNull(s.value("SELECT region_id FROM nrm_sublease_regions"));
    }
}
