package cc.garnorel.nrm;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import org.bukkit.Bukkit;
import org.bukkit.standin.StandInServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The stand-in server with NRM, booted in-process in a fresh run folder. Full mode gets a database
 * of its own on the local MariaDB, dropped again on close.
 */
public final class NrmServer implements AutoCloseable {
    static final String ROOT_URL = "jdbc:mysql://127.0.0.1:3306/?user=root&password=";

    private final Path runDir;
    private final String database;
    private final StandInServer server;

    private NrmServer(Path runDir, String database, StandInServer server) {
        this.runDir = runDir;
        this.database = database;
        this.server = server;
    }

    /** Full mode: the README's config.yml lines, pointing at a new database. Extra lines are appended. */
    public static NrmServer full(String... extraConfig) throws Exception {
        String db = "nrm_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        sql("CREATE DATABASE " + db);
        List<String> config = new ArrayList<>(List.of(
                "mysql:",
                "  enabled: true",
                "  host: localhost",
                "  port: 3306",
                "  database: " + db,
                "  username: root",
                "  password: ''"));
        config.addAll(List.of(extraConfig));
        return boot(db, config);
    }

    /** JSON fallback mode: mysql.enabled false, as the bundled config.yml has it. */
    public static NrmServer fallback() throws Exception {
        return boot(null, List.of());
    }

    /** No database of its own: just these config.yml lines. */
    public static NrmServer withConfig(String... config) throws Exception {
        return boot(null, List.of(config));
    }

    private static NrmServer boot(String db, List<String> config) throws IOException {
        Path run = Files.createTempDirectory("nrm-run");
        if (!config.isEmpty()) {
            Path cfg = run.resolve("plugins/NexusRegionManager/config.yml");
            Files.createDirectories(cfg.getParent());
            Files.write(cfg, config);
        }
        StandInServer server = StandInServer.start(run.toFile());
        return new NrmServer(run, db, server);
    }

    /** Runs console lines in order; returns what they printed. */
    public List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(server.run(line));
        }
        return out;
    }

    public List<String> output() {
        return server.output();
    }

    public Path runDir() {
        return runDir;
    }

    public StandInServer server() {
        return server;
    }

    /** A JDBC connection to this server's database. */
    public Connection db() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + database + "?user=root&password=");
    }

    /** The first column of the first row the query gives, or null when it gives none. */
    public String value(String query, Object... values) throws SQLException {
        try (Connection c = db(); PreparedStatement ps = prepare(c, query, values); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The first column of the first row as a number, such as a COUNT(*). */
    public int count(String query, Object... values) throws SQLException {
        try (Connection c = db(); PreparedStatement ps = prepare(c, query, values); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }

    public void update(String statement, Object... values) throws SQLException {
        try (Connection c = db(); PreparedStatement ps = prepare(c, statement, values)) {
            ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... values) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
        return ps;
    }

    /** True when one of the lines contains part. */
    public static boolean has(List<String> lines, String part) {
        return lines.stream().anyMatch(l -> l.contains(part));
    }

    /** The player's UUID, as the server gives it for the name. */
    public static UUID id(String player) {
        return Bukkit.getOfflinePlayer(player).getUniqueId();
    }

    /** A WorldGuard region of the world "world", or null. */
    public static ProtectedRegion region(String id) {
        return WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(BukkitAdapter.adapt(Bukkit.getWorld("world"))).getRegion(id);
    }

    static void sql(String statement) throws SQLException {
        try (Connection c = DriverManager.getConnection(ROOT_URL); Statement s = c.createStatement()) {
            s.execute(statement);
        }
    }

    @Override
    public void close() throws Exception {
        server.stop();
        if (database != null) {
            sql("DROP DATABASE IF EXISTS " + database);
        }
        try (Stream<Path> files = Files.walk(runDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
