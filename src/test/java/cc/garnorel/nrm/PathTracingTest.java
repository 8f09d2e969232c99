/*
 * Tests highway recording, branch recording and path tracing by sending console lines to one
 * in-process server and checking the lines it prints. All three tests share the server `s`, which
 * is booted once with a 2-second path render timeout, a WorldGuard region shop1 published as
 * listing s1, an op Alice and a plain player Bob. The tests must run in order: branch setup needs
 * the saved highway, and path tracing needs the saved branch. `walk` turns a straight route into
 * one-block tp steps, so each recorder sees every block Alice crosses.
 */
package cc.garnorel.nrm;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.ArrayList;
import java.util.List;

import static cc.garnorel.nrm.NrmServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /nrm highway, /nrm branch and /nrm path on one server: each job needs the one before it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PathTracingTest {

    /**
     * Shared by every test, so a highway or branch saved by one test is still there for the next.
     */
    static NrmServer s;

    @BeforeAll
    static void boot() throws Exception {
        // The 2-second timeout is what lets the last test see "Path tracing timed out." after
        // waiting 3.5 s.
        s = NrmServer.full("pathTracing:", "  render:", "    timeoutSeconds: 2");
        // shop1 spans x 30..40, y 60..70, z 30..40. A later branch walk from (12, 12) towards (31,
        // 31) crosses into it.
        s.run("join Alice op", "select Alice 30 60 30 40 70 40", "Alice: /rg define shop1",
                "Alice: /nrm publish world shop1 s1 shop_default BUY 100 - -", "join Bob");
    }

    @AfterAll
    static void close() throws Exception {
        s.close();
    }

    /** tp lines walking Alice in a straight line, one block a step, from (x0, z0) to (x1, z1). */
    static String[] walk(int x0, int z0, int x1, int z1) {
        List<String> lines = new ArrayList<>();
        // The step count is the larger axis distance. For example, walk(0, 0, 12, 0) gives n = 12,
        // and walk(12, 12, 31, 31) gives n = 19. When n is 0 the loop never runs and never
        // divides, so equal endpoints give an empty array.
        int n = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
        for (int i = 1; i <= n; i++) {
            // Starting i at 1 skips the start point, which the caller already stands on. When i =
            // n the step lands exactly on (x1, z1), and the integer division in between rounds
            // toward zero.
            lines.add("tp Alice world " + (x0 + (x1 - x0) * i / n) + " 64 " + (z0 + (z1 - z0) * i / n));
        }
        return lines.toArray(String[]::new);
    }

    @Test
    @Order(1)
    void highwayIsRecordedWhileTheAdminWalksAndSaved() throws Exception {
        assertTrue(has(s.run("Bob: /nrm highway setup"), "Bob <- No permission."));
        s.run("perm Bob nrm.admin.use");
        // The refusal is expected to stay even after Bob is given nrm.admin.use.
        assertTrue(has(s.run("Bob: /nrm highway setup"), "Bob <- No permission."));
        assertTrue(has(s.run("Alice: /nrm branch setup"), "No highway exists."));
        assertTrue(has(s.run("Alice: /nrm highway start"), "No highway setup."));

        // Recording begins at the origin, so walking back to (0, 0) later closes the loop.
        s.run("Alice: /nrm highway setup", "tp Alice world 0 64 0");
        assertTrue(has(s.run("Alice: /nrm highway start"), "Highway recording started."));
        s.run(walk(0, 0, 12, 0));
        // After one straight 12-block leg the route is not closed, so finish is refused and the
        // session stays open.
        assertTrue(has(s.run("Alice: /nrm highway finish"), "Loop not detected."));
        assertTrue(has(s.run("Alice: /nrm highway pause"), "Highway recording paused."));
        // Alice moves to (12, 6) while paused, then resumes from there.
        s.run("tp Alice world 12 64 6");
        assertTrue(has(s.run("Alice: /nrm highway start"), "Highway recording resumed."));
        s.run(walk(12, 6, 12, 12));
        s.run(walk(12, 12, 0, 12));
        // The loop message comes during the final leg back to the origin, before finish is sent.
        assertTrue(has(s.run(walk(0, 12, 0, 0)), "Alice <- Loop detected."));
        assertTrue(has(s.run("Alice: /nrm highway finish"), "Highway saved. Points: 40"));
        assertEquals(1, s.count("SELECT COUNT(*) FROM nrm_highway WHERE world='world'"));

        // A fresh setup followed by stop discards the session, so the following finish has no
        // session to save.
        s.run("Alice: /nrm highway setup");
        assertTrue(has(s.run("Alice: /nrm highway stop"), "Highway session cancelled."));
        assertTrue(has(s.run("Alice: /nrm highway finish"), "No highway session to finish."));
    }

    @Test
    @Order(2)
    void branchIsRecordedToAShopWithTheChatAnswer() throws Exception {
        assertTrue(has(s.run("Alice: /nrm branch start"), "No branch setup."));
        // (12, 12) is a corner of the recorded highway, so branch setup can snap its attach point
        // to a recorded point.
        s.run("tp Alice world 12 64 12");
        assertTrue(has(s.run("Alice: /nrm branch setup"), "Attach snapped to highway point #"));
        s.run("Alice: /nrm branch start");
        assertTrue(has(s.run(walk(12, 12, 31, 31)), "Alice <- Detected region shop1. Create branch?"));
        // "maybe" is neither answer, so the question is asked again. "no" keeps recording. None of
        // these answers may show up as public chat.
        List<String> answers = s.run("Alice: maybe", "wait 0.2", "Alice: no", "wait 0.2");
        assertTrue(has(answers, "Alice <- Type yes or no."));
        assertTrue(has(answers, "Alice <- Continuing branch recording."));
        assertFalse(has(answers, "<Alice>"), "the answers are not broadcast");
        // After the "no" answer, moving further into shop1 asks the question again.
        assertTrue(has(s.run(walk(31, 31, 33, 33)), "Detected region shop1."));
        assertTrue(has(s.run("Alice: yes", "wait 0.2"), "Alice <- Branch saved for region shop1"));
        assertTrue(has(s.run("Alice: /nrm branch finish"), "Branch mode ended."));
        assertEquals(1, s.count("SELECT COUNT(*) FROM nrm_branches WHERE region_id='shop1' AND world='world'"));
    }

    @Test
    @Order(3)
    void pathShowsTheWayUntilArrivalCancelOrTimeout() {
        assertTrue(has(s.run("Bob: /nrm path nothere"), "Bob <- No branch configured for nothere."));

        // Bob stands at 0 64 0 on the highway; the route ends where the branch entered shop1.
        assertTrue(has(s.run("Bob: /nrm path shop1"), "Bob <- Path tracing started to shop1."));
        // Two particle snapshots taken 0.5 s apart must differ while tracing is running, and stay
        // equal once it has stopped.
        String before = s.run("particles Bob").get(0);
        assertNotEquals(before, s.run("wait 0.5", "particles Bob").get(0));
        // (32, 32) lies inside shop1, near where the branch entered it.
        assertTrue(has(s.run("tp Bob world 32 64 32", "wait 0.5"), "Bob <- Destination reached."));
        String after = s.run("particles Bob").get(0);
        assertEquals(after, s.run("wait 0.5", "particles Bob").get(0));

        s.run("tp Bob world 0 64 0");
        // Looking up the shop by its listing id also starts a trace to its region.
        assertTrue(has(s.run("Bob: /market find s1"), "Bob <- Path tracing started to shop1."));
        assertTrue(has(s.run("Bob: /nrm path cancel"), "Path tracing cancelled."));
        String cancelled = s.run("particles Bob").get(0);
        assertEquals(cancelled, s.run("wait 0.5", "particles Bob").get(0));

        // The browse menu lists s1 in slot 0; shift-right traces it, until the 2 s timeout.
        s.run("Bob: /market");
        assertTrue(has(s.run("click Bob 0 shift_right"), "Bob <- Path tracing started to shop1."));
        // 3.5 s is longer than the 2-second timeout set at boot.
        assertTrue(has(s.run("wait 3.5"), "Bob <- Path tracing timed out."));
    }
}
