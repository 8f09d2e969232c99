/*
 * Starts the plugin on a test server and checks how it comes up and shuts down. A full server must
 * log its version banner and an initial bStats snapshot with no exception, create its nrm_listings
 * table and answer console help. A fallback server, or one whose MySQL host refuses connections,
 * must switch to JSON mode and answer player commands with the fallback notice. One test builds a
 * JDBC URL from MySQL settings without starting any server. Each server is opened in
 * try-with-resources, so it is closed even when an assertion fails.
 */
package cc.garnorel.nrm;

import cc.garnorel.nrm.config.NRMConfig;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import static cc.garnorel.nrm.NrmServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartStopTest {

    @Test
    void fullModeStartsWithTablesAndStops() throws Exception {
        try (NrmServer s = NrmServer.full()) {
            // The one-second wait lets startup tasks run before the log is read.
            s.run("wait 1");
            List<String> out = s.output();
            assertTrue(has(out, "Nexus Region Manager v1.0.0"), String.join("\n", out));
            assertTrue(has(out, "bStats initial snapshot: managed=0"));
            assertFalse(has(out, "Exception"), String.join("\n", out));
            // Looks the table up by exact name in the database metadata; a single row proves the
            // schema was created at startup, and both the connection and the result set close with
            // the block.
            try (Connection c = s.db(); ResultSet rs = c.getMetaData().getTables(null, null, "nrm_listings", null)) {
                assertTrue(rs.next());
            }
            assertTrue(has(s.run("console: nrm help"), "/nrm"));
            assertTrue(has(s.run("stop"), "NRM disabled."));
        }
    }

    @Test
    void builtJdbcUrlLeavesTlsOnAndKeyRetrievalOff() {
        // The port is given as 0, yet the next assertion expects 3306 in the built URL.
        String url = new NRMConfig.Database.Mysql(true, "db.example", 0, "nrm", "", "nrm", "secret", 4).effectiveJdbcUrl();
        assertTrue(url.startsWith("jdbc:mysql://db.example:3306/nrm?"), url);
        // Neither a TLS-disabling parameter nor public-key retrieval may appear anywhere in the
        // generated query string.
        assertFalse(url.contains("useSSL=false") || url.contains("allowPublicKeyRetrieval=true"), url);
    }

    @Test
    void fallbackModeAnswersEveryCommandWithTheNotice() throws Exception {
        try (NrmServer s = NrmServer.fallback()) {
            s.run("wait 1");
            assertTrue(has(s.output(), "NRM started in JSON fallback mode."));
            // The fallback store lives in the plugin's data folder under the server's run
            // directory.
            Path file = s.runDir().resolve("plugins/NexusRegionManager/fallback.json");
            assertTrue(Files.exists(file));
            s.run("join Alice");
            for (String command : List.of("/nrm", "/market buy x", "/rental")) {
                assertTrue(has(s.run("Alice: " + command), "Alice <- NRM is running in JSON fallback mode"), command);
            }
            // FallbackTabCompleter offers nothing, not even player names.
            assertTrue(s.run("tab Alice /market A").contains("Alice tab: "));
            String started = Files.readString(file);
            assertTrue(has(s.run("stop"), "NRM disabled."));
            // The save at stop writes the shutdown time.
            assertNotEquals(started, Files.readString(file));
        }
    }

    @Test
    void unreachableDatabaseFallsBack() throws Exception {
        // Port 1 on the loopback host gives a database that cannot be reached, so startup must
        // take the JSON fallback path.
        try (NrmServer s = NrmServer.withConfig("mysql:", "  enabled: true", "  host: 127.0.0.1", "  port: 1", "  database: none")) {
            s.run("wait 1");
            assertTrue(has(s.output(), "Failed to connect to MySQL. Falling back to JSON mode."));
            // Keys missing from the server's config.yml are filled in from the bundled defaults.
            assertTrue(Files.readString(s.runDir().resolve("plugins/NexusRegionManager/config.yml")).contains("cooldownSeconds: 0"));
            s.run("join Alice");
            assertTrue(has(s.run("Alice: /nrm"), "Alice <- NRM is running in JSON fallback mode"));
        }
    }
}
