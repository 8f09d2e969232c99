/*
 * Tests every screen of the setup wizard against one shared full-mode server. Each test creates
 * its own player and region ids, so the tests do not rely on each other, though they share the
 * database and the plugin's files. Each command or click returns the printed lines of the screen
 * it opens. `slot` finds an item's slot in those lines, and `click` clicks it, so a test chains
 * clicks by passing each result into the next click. `regions`, `file`, `drafts` and
 * `publishThroughReview` set up regions, read the plugin's YAML and draft files, and run the whole
 * detect-to-publish flow.
 */
package cc.garnorel.nrm;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static cc.garnorel.nrm.NrmServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The setup wizard (/nrm setup, /nrm setupaction) in full mode; each test has a player and regions of its own. */
class SetupWizardTest {

    /**
     * Booted once for the class, so config files, YAML templates and database rows written by one
     * test stay visible to later tests.
     */
    static NrmServer s;

    @BeforeAll
    static void boot() throws Exception {
        s = NrmServer.full();
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    /** The slot of the last shown item with this name. */
    static int slot(List<String> out, String name) {
        // Matches a menu line made of indentation, a slot number, a colon, one item-type token and
        // the quoted name, for example `  20: LIME_DYE "shop32"`. `Pattern.quote` makes names such
        // as "Apply & Exit" match literally. Because `find` is used, trailing text such as " |
        // Current: ALLOW" is allowed.
        Pattern p = Pattern.compile("^\\s+(\\d+): \\S+ \"" + Pattern.quote(name) + "\"");
        // Scanning from the end picks the newest screen when the output holds several screens that
        // list the same name.
        for (int i = out.size() - 1; i >= 0; i--) {
            Matcher m = p.matcher(out.get(i));
            if (m.find()) return Integer.parseInt(m.group(1));
        }
        // The error message includes the whole output, so a failed lookup shows what was actually
        // on screen.
        throw new AssertionError("no item \"" + name + "\" in\n" + String.join("\n", out));
    }

    /** Clicks the item with this name on the screen the player last saw. */
    static List<String> click(String player, List<String> shown, String name, String... how) {
        // Only the first click mode, such as "right" or "shift_left", is used. With no mode given,
        // a plain click is sent.
        return s.run("click " + player + " " + slot(shown, name) + (how.length > 0 ? " " + how[0] : ""));
    }

    static void regions(String player, String... ids) {
        // Each call joins the player as op, so each test calls this once, with all its region ids
        // together.
        s.run("join " + player + " op");
        for (String id : ids) {
            // The x position comes from the digits of the id, times 20. For example, shop31 covers
            // x 620..630 and shop32 covers x 640..660 minus the gap, starting at 640, so regions
            // with different numbers never overlap. An id with no digits makes `parseInt` throw.
            int x = Integer.parseInt(id.replaceAll("\\D", "")) * 20;
            s.run("select " + player + " " + x + " 60 100 " + (x + 10) + " 70 110", player + ": /rg define " + id);
        }
    }

    static String file(String name) throws Exception {
        Path f = s.runDir().resolve("plugins/NexusRegionManager/" + name);
        // A file that does not exist reads as an empty string, so `contains` checks come out false
        // instead of throwing.
        return Files.exists(f) ? Files.readString(f) : "";
    }

    static String drafts() throws Exception {
        StringBuilder all = new StringBuilder();
        // Joins the text of every file in the draft folder. `Files.list` throws if that folder
        // does not exist yet.
        try (var files = Files.list(s.runDir().resolve("plugins/NexusRegionManager/setup-drafts"))) {
            for (Path f : files.toList()) all.append(Files.readString(f));
        }
        return all.toString();
    }

    /** Detect + region sub-template, settings, price plan and Review's Apply & Exit: publishes the regions. */
    static void publishThroughReview(String p, String regionSet, String name, String... regionIds) {
        List<String> out = s.run(p + ": /nrm setupaction detect");
        // Clicking "shop" lists the candidate regions, and each listed id is then clicked to
        // toggle its selection.
        out = click(p, out, "shop");
        for (String r : regionIds) out = click(p, out, r);
        click(p, out, "Save Selected Regions");
        // The dialog names the region set, and CONFIRM makes it the selected region sub-template.
        click(p, s.run("dialog " + p + " Save value=" + regionSet), "CONFIRM");
        click(p, s.run(p + ": /nrm setupaction settings"), "shop_default");
        // The price screen is only opened, with no clicks, before moving on to review.
        s.run(p + ": /nrm setupaction prices");
        out = s.run(p + ": /nrm setupaction review");
        click(p, out, "Create Publish Listing Template Name");
        out = s.run("dialog " + p + " Save value=" + name);
        // Apply & Exit publishes one listing per region. The check below compares the printed
        // count with the number of region ids passed in.
        out = click(p, out, "Apply & Exit");
        assertTrue(has(out, p + " <- Published " + regionIds.length + " listings."), String.join("\n", out));
    }

    @Test
    void setupOpensTheHubAndEveryActionItsScreen() {
        s.run("join Hana op");
        // The console sender is refused, because the wizard needs a player.
        assertTrue(has(s.run("console: nrm setup"), "Only players can use the setup wizard."));
        assertTrue(has(s.run("Hana: /nrm setup"), "Hana sees \"nexusregionmanager/setup_hub\""));
        assertTrue(has(s.run("Hana: /nrm setupaction nowhere"), "Hana <- Unknown setup menu action."));
        // Pairs each setupaction argument with the screen title it is expected to open.
        String[][] screens = {{"detect", "Detect Regions"}, {"regions", "Region Sub-Templates"},
                {"settings", "Settings Sub-Templates"}, {"prices", "Price Sub-Templates"}, {"review", "Review & Generate"},
                {"publish", "Publish Listing Templates"}, {"admin", "Admin Management"}, {"path", "Path Tracing"},
                {"hub", "nexusregionmanager/setup_hub"}};
        for (String[] screen : screens) {
            assertTrue(has(s.run("Hana: /nrm setupaction " + screen[0]), "Hana sees \"" + screen[1] + "\""), screen[0]);
        }
        // a hub button runs its setupaction
        assertTrue(has(s.run("click Hana 20"), "Hana sees \"Detect Regions\""));
        assertTrue(has(s.run("Hana: /nrm setupaction close"), "Hana closes \"Detect Regions\""));
    }

    @Test
    void detectSavesTheSelectedUnlistedRegionsAsARegionSubTemplate() throws Exception {
        regions("Dora", "shop31", "shop32", "shop33");
        // Publishing shop33 first puts it in the listed state, which detect must leave out.
        s.run("Dora: /nrm publish world shop33 s33 shop_default BUY 100 - -");
        List<String> out = click("Dora", s.run("Dora: /nrm setupaction detect"), "shop");
        assertTrue(has(out, "\"shop31\"") && has(out, "\"shop32\""));
        assertFalse(has(out, "\"shop33\""), "a listed region is not offered");
        // Saving with nothing selected is refused, and the screen stays as it was.
        assertTrue(has(click("Dora", out, "Save Selected Regions"), "Dora <- Select at least one region first."));
        out = click("Dora", out, "shop32");
        // LIME_DYE is how a selected region is drawn. Compare RED_DYE, used for a deselected one
        // further down.
        assertTrue(has(out, "LIME_DYE \"shop32\""));
        out = click("Dora", out, "Save Selected Regions");
        assertTrue(has(out, "Dora dialog \"Region Sub-Template ID\""));
        out = s.run("dialog Dora Save value=dora_set");
        assertTrue(has(out, "Dora <- Saved region sub-template: dora_set"));
        assertTrue(has(click("Dora", out, "CONFIRM"), "Dora <- Selected region sub-template: dora_set"));
        String yml = file("region-templates.yml");
        // Only the clicked region is written under the set's key in region-templates.yml.
        assertTrue(yml.contains("dora_set:") && yml.contains("- shop32") && !yml.contains("- shop31"), yml);
    }

    @Test
    void regionSubTemplatesSelectEditAndDeleteWithConfirmation() throws Exception {
        regions("Rita", "shop41", "shop42");
        List<String> out = click("Rita", s.run("Rita: /nrm setupaction detect"), "shop");
        out = click("Rita", click("Rita", out, "shop41"), "shop42");
        click("Rita", out, "Save Selected Regions");
        // CANCEL after saving keeps the set but does not select it. The regions screen then
        // selects it by a plain click.
        click("Rita", s.run("dialog Rita Save value=rita_set"), "CANCEL");

        out = s.run("Rita: /nrm setupaction regions");
        out = click("Rita", out, "rita_set");
        assertTrue(has(out, "Rita <- Selected region sub-template: rita_set"));
        // Shift-left opens the editor. Clicking shop41 there toggles it off, and Back writes the
        // change.
        out = click("Rita", out, "rita_set", "shift_left");
        assertTrue(has(out, "Rita sees \"Edit Regions\""));
        out = click("Rita", out, "shop41");
        assertTrue(has(out, "RED_DYE \"shop41\""));
        assertTrue(has(click("Rita", out, "Back"), "Rita <- Updated sub-template: rita_set"));
        String yml = file("region-templates.yml");
        assertTrue(yml.contains("- shop42") && !yml.contains("- shop41"), yml);

        // Right-click does not delete at once; it asks for confirmation first.
        out = click("Rita", s.run("Rita: /nrm setupaction regions"), "rita_set", "right");
        assertTrue(has(out, "Rita sees \"Confirm Delete\""));
        assertTrue(has(click("Rita", out, "DELETE"), "Rita <- Deleted region sub-template: rita_set"));
        assertFalse(file("region-templates.yml").contains("rita_set"));
    }

    @Test
    void settingsSubTemplatesCreateSelectEditAndDelete() throws Exception {
        s.run("join Sam op");
        // A right-click on the create item asks for the new id through a dialog, and the id is
        // then checked as a row in nrm_templates.
        List<String> out = click("Sam", s.run("Sam: /nrm setupaction settings"), "Create Settings Sub-Template", "right");
        out = s.run("dialog Sam Save value=sam_settings");
        assertTrue(has(out, "Sam <- Created settings sub-template: sam_settings"));
        assertEquals(1, s.count("select count(*) from nrm_templates where id = ?", "sam_settings"));
        assertTrue(has(click("Sam", out, "shop_default"), "Sam <- Selected settings sub-template: shop_default"));

        // a group picked in the group list becomes the sub-template's group
        click("Sam", out, "Settings Group ID", "right");
        out = click("Sam", s.run("dialog Sam Save value=sam_group"), "Settings Group ID");
        out = click("Sam", click("Sam", out, "sam_group"), "Create Settings Sub-Template");
        out = click("Sam", out, "sam_settings", "shift_left");
        assertTrue(has(out, "\"Settings Group: sam_group\""), String.join("\n", out));
        // A number is edited in three steps: click the item, type the value into the anvil, then
        // click slot 2, which is the anvil's result slot.
        click("Sam", out, "Priority: 50");
        s.run("anvil Sam 7");
        out = s.run("click Sam 2");
        assertTrue(has(out, "\"Priority: 7\""), String.join("\n", out));
        click("Sam", out, "Entities: shop_light");
        out = s.run("dialog Sam Save value=default");
        assertTrue(has(out, "\"Entities: default\""));
        // Clicking the hotel item flips it from OFF to ON.
        assertTrue(has(click("Sam", out, "Hotel: OFF"), "\"Hotel: ON\""));

        out = s.run("Sam: /nrm setupaction settings");
        // Both deletes use the same screen output. The default template is refused, while the
        // custom one is removed from the database.
        assertTrue(has(click("Sam", out, "shop_default", "right"), "Sam <- You cannot delete the default settings template."));
        assertTrue(has(click("Sam", out, "sam_settings", "right"), "Sam <- Deleted settings sub-template: sam_settings"));
        assertEquals(0, s.count("select count(*) from nrm_templates where id = ?", "sam_settings"));
    }

    @Test
    void settingsGroupsAreCreatedEditedByCategoryAndDeletedInConfig() throws Exception {
        s.run("join Gus op");
        click("Gus", s.run("Gus: /nrm setupaction settings"), "Settings Group ID", "right");
        List<String> out = s.run("dialog Gus Save value=gus_group");
        assertTrue(has(out, "Gus <- Created settings group: gus_group"));
        // Settings groups are stored in config.yml rather than in the database.
        assertTrue(file("config.yml").contains("gus_group:"));

        out = click("Gus", out, "Settings Group ID");
        out = click("Gus", out, "gus_group", "shift_left");
        assertTrue(has(out, "Gus sees \"Flags: gus_group\""));
        out = click("Gus", out, "Build & Blocks");
        // Inside the Build & Blocks category, clicking "build" sets it to ALLOW. The Unlocked
        // Flags view toggles whether a flag is unlocked.
        out = click("Gus", out, "build");
        assertTrue(has(out, "LIME_DYE \"build\" | Current: ALLOW"), String.join("\n", out));
        out = click("Gus", click("Gus", out, "Back"), "Unlocked Flags");
        out = click("Gus", click("Gus", out, "Build & Blocks"), "block-break");
        assertTrue(has(out, "LIME_DYE \"block-break\" | Unlocked: YES"));
        // Taking the text after the "gus_group:" key limits the checks to that group's section and
        // whatever follows it.
        String group = file("config.yml").split("gus_group:")[1];
        assertTrue(group.contains("build: allow") && group.contains("- block-break"), group);

        out = click("Gus", s.run("Gus: /nrm setupaction settings"), "Settings Group ID");
        assertTrue(has(click("Gus", out, "settings_default", "right"), "Gus <- You cannot delete the default settings group."));
        assertTrue(has(click("Gus", out, "gus_group", "right"), "Gus <- Deleted settings group: gus_group"));
        assertFalse(file("config.yml").contains("gus_group:"));
    }

    @Test
    void priceSubTemplatesDefaultsOverridesApplyAndDelete() throws Exception {
        regions("Pia", "shop51");
        List<String> out = click("Pia", s.run("Pia: /nrm setupaction detect"), "shop");
        click("Pia", click("Pia", out, "shop51"), "Save Selected Regions");
        // CONFIRM selects pia_set, which the new price sub-template then picks up as its Region
        // Source.
        click("Pia", s.run("dialog Pia Save value=pia_set"), "CONFIRM");

        out = click("Pia", s.run("Pia: /nrm setupaction prices"), "Create Price Sub-Template", "right");
        out = s.run("dialog Pia Save value=pia_prices");
        assertTrue(has(out, "Pia <- Created price sub-template: pia_prices"));
        assertTrue(has(out, "\"Region Source: pia_set\""));
        // Clicking "Default Mode: RENT" switches the mode to BUY.
        out = click("Pia", out, "Default Mode: RENT");
        click("Pia", out, "Default Buy: 0");
        s.run("anvil Pia 200");
        out = s.run("click Pia 2");
        assertTrue(has(out, "\"Default Buy: 200\"") && has(out, "\"Default Mode: BUY\""));

        out = click("Pia", click("Pia", out, "Edit Per-Region Overrides"), "shop51");
        // The per-region item shows the 200 default as "200.0". Setting it to 999 records "buy" as
        // an overridden field.
        click("Pia", out, "Buy Price: 200.0");
        s.run("anvil Pia 999");
        out = click("Pia", s.run("click Pia 2"), "Back");
        assertTrue(has(out, "\"shop51\" | Mode: BUY | Buy: 999 | Rent: 0 | Days: 30 | Overrides: buy"), String.join("\n", out));
        out = click("Pia", out, "Back");
        assertTrue(has(out, "\"Sub-Template: pia_prices\" | Overrides: 1"));
        // Clearing all overrides needs "APPLY" typed into the anvil before the result slot is
        // clicked.
        click("Pia", out, "Apply Defaults to All");
        s.run("anvil Pia APPLY");
        out = s.run("click Pia 2");
        assertTrue(has(out, "Pia <- Cleared all overrides.") && has(out, "\"Sub-Template: pia_prices\" | Overrides: 0"));

        out = click("Pia", out, "Back");
        assertTrue(has(click("Pia", out, "prices_default", "right"), "Pia <- You cannot delete the default price template."));
        assertTrue(has(click("Pia", out, "pia_prices", "right"), "Pia <- Deleted price sub-template: pia_prices"));
        assertEquals(0, s.count("select count(*) from nrm_price_plans where id = ?", "pia_prices"));
    }

    @Test
    void reviewGeneratesAPublishTemplateWhoseListingsGuardItsParts() throws Exception {
        regions("Rex", "shop61", "shop62");
        publishThroughReview("Rex", "rex_set", "Rex Shops", "shop61", "shop62");
        // The template name "Rex Shops" is expected to be stored under the key rex-shops.
        assertTrue(file("publish-templates.yml").contains("rex-shops:"));
        // In SQL LIKE, `_` matches exactly one character, so "shop6_" counts shop61 and shop62.
        assertEquals(2, s.count("select count(*) from nrm_listings where region_id like ?", "shop6_"));

        List<String> out = click("Rex", s.run("Rex: /nrm setupaction regions"), "rex_set", "right");
        // A region set that published listings depend on is refused for deletion and stays in the
        // file.
        assertTrue(has(click("Rex", out, "DELETE"), "Rex <- This template is used by published listings."));
        assertTrue(file("region-templates.yml").contains("rex_set:"));
        // reset is refused once the selected publish template has listings
        click("Rex", s.run("Rex: /nrm setupaction publish"), "rex-shops", "shift_left");
        assertTrue(has(s.run("Rex: /nrm setupaction reset"), "Rex <- Published setups cannot be reset."));
        // Exit leaves without applying
        out = s.run("Rex: /nrm setupaction review");
        assertTrue(has(click("Rex", out, "Exit"), "Rex <- Setup wizard closed."));
    }

    @Test
    void publishTemplatesImportApplyUnpublishEditAndDelete() throws Exception {
        regions("Pat", "shop71", "shop72");
        s.run("Pat: /nrm publish world shop72 s72 shop_default BUY 100 - -");
        List<String> out = s.run("Pat: /nrm setupaction publish");
        // Opening the publish screen imports a listing that no template covers yet, using its shop
        // id as the template name.
        assertTrue(has(out, "\"s72\" | Template Name: s72"), "a listing not yet covered is imported");
        assertTrue(file("publish-templates.yml").contains("s72:"));

        // Clicking a published template unpublishes its listings, and clicking it again
        // republishes them.
        out = click("Pat", out, "s72");
        assertTrue(has(out, "Pat <- Unpublished listings for: s72"));
        assertEquals(0, s.count("select count(*) from nrm_listings where region_id = ?", "shop72"));
        out = click("Pat", out, "s72");
        assertTrue(has(out, "Pat <- Published 1 listings."));
        assertEquals(1, s.count("select count(*) from nrm_listings where region_id = ?", "shop72"));

        out = click("Pat", out, "s72", "shift_left");
        assertTrue(has(out, "Pat sees \"Edit Publish Listing Template\""));
        click("Pat", out, "World: world");
        out = s.run("dialog Pat Save value=here");
        assertTrue(has(click("Pat", out, "Save"), "Pat <- Saved publish listing template: s72"));

        out = s.run("Pat: /nrm setupaction publish");
        assertTrue(has(click("Pat", out, "s72", "right"), "Pat <- This template is used by published listings."));
        // Unpublishing first lets the right-click go on to the typed DELETE confirmation.
        click("Pat", out, "s72");
        out = click("Pat", s.run("Pat: /nrm setupaction publish"), "s72", "right");
        assertTrue(has(out, "Pat dialog \"Type DELETE to confirm\""));
        assertTrue(has(s.run("dialog Pat Save value=DELETE"), "Pat <- Deleted publish listing template: s72"));
        assertFalse(file("publish-templates.yml").contains("s72:"));
    }

    @Test
    void anIncompletePublishTemplateIsNeitherSavedNorApplied() throws Exception {
        s.run("join Ivy op");
        Path f = s.runDir().resolve("plugins/NexusRegionManager/publish-templates.yml");
        String yml = file("publish-templates.yml");
        // The entry is added under the publishTemplates key, which is written first if the file
        // lacks it. The entry has an empty flagTemplateId and names a region set that no test
        // creates.
        Files.writeString(f, (yml.contains("publishTemplates:") ? yml : "publishTemplates:\n")
                + "  ivy_half:\n    world: world\n    regionTemplateId: ivy_set\n    flagTemplateId: ''\n    pricePlanId: prices_default\n");
        List<String> out = s.run("Ivy: /nrm setupaction publish");
        assertTrue(has(click("Ivy", out, "ivy_half"), "Ivy <- Publish template incomplete or broken."));
        out = click("Ivy", out, "ivy_half", "shift_left");
        assertTrue(has(click("Ivy", out, "Save"), "Ivy <- Publish template is incomplete."));
        assertTrue(has(click("Ivy", out, "Apply Now"), "Ivy <- Publish template is incomplete."));
    }

    @Test
    void adminManagementAndPathTracingScreens() {
        s.run("join Ada op");
        // The Admin Management item is reachable from the detect screen, and Path Tracing opens
        // from there.
        List<String> out = click("Ada", s.run("Ada: /nrm setupaction detect"), "Admin Management");
        assertTrue(has(out, "Ada sees \"Admin Management\""));
        out = click("Ada", out, "Path Tracing");
        // This server never records a highway, so the screen shows it as not set with zero points
        // and no branches.
        assertTrue(has(out, "\"Highway\" | Status: Not set | Points: 0") && has(out, "\"Branches\" | Count: 0"));
        out = click("Ada", out, "Back");
        assertTrue(has(click("Ada", out, "Publish Listing Templates"), "Ada sees \"Publish Listing Templates\""));
    }

    @Test
    void resetDeletesWhatTheSetupCreatedAndDraftsSurviveAQuit() throws Exception {
        s.run("join Zoe op");
        click("Zoe", s.run("Zoe: /nrm setupaction prices"), "Create Price Sub-Template", "right");
        // Closing the menu leaves the dialog's result in a draft file.
        s.run("dialog Zoe Save value=zoe_prices", "close Zoe");
        assertTrue(drafts().contains("\"zoe_prices\""));
        // Quitting and rejoining must bring the draft back into the hub.
        s.run("quit Zoe", "join Zoe op");
        List<String> out = s.run("Zoe: /nrm setup");
        assertTrue(has(out, "Price: zoe_prices"), "the draft is restored");
        assertTrue(has(out, "TNT \"Reset Current Setup\""));
        out = s.run("Zoe: /nrm setupaction reset");
        assertTrue(has(out, "Zoe <- Current setup reset. You can start again."));
        // Reset removes the price plan row and the draft that the setup created.
        assertEquals(0, s.count("select count(*) from nrm_price_plans where id = ?", "zoe_prices"));
        assertFalse(drafts().contains("zoe_prices"));
    }
}
