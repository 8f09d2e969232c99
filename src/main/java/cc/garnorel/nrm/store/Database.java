/*
 * Builds a pooled MySQL connection source from the plugin configuration and lends out connections
 * from it. Create it once through create, which fails with IllegalStateException before any pool
 * is opened if MySQL is disabled or no non-blank JDBC URL is available. Repositories then borrow
 * connections with getConnection, and close shuts the whole pool.
 */
package cc.garnorel.nrm.store;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.lib.hikari.HikariConfig;
import cc.garnorel.nrm.lib.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.logging.Logger;

public final class Database implements AutoCloseable {

    private final HikariDataSource ds;

    private Database(HikariDataSource ds) {
        this.ds = ds;
    }

    public static Database create(Logger logger, File dataFolder, NRMConfig.Database cfg) {
        Objects.requireNonNull(logger, "logger");
        Objects.requireNonNull(dataFolder, "dataFolder");
        Objects.requireNonNull(cfg, "cfg");

        if (cfg.mysql() == null || !cfg.mysql().enabled()) {
            throw new IllegalStateException("MySQL is disabled");
        }

        HikariConfig hc = new HikariConfig();
        hc.setPoolName("NRM-DB");
        hc.setAutoCommit(true);
        // Hikari timeouts are in milliseconds, so borrowing a connection waits up to 10 seconds
        // and a liveness check up to 5 seconds.
        hc.setConnectionTimeout(10_000);
        hc.setValidationTimeout(5_000);

        String jdbcUrl = cfg.mysql().effectiveJdbcUrl();
        if (jdbcUrl == null || jdbcUrl.isBlank()) {
            throw new IllegalStateException("MySQL JDBC URL is empty. Check mysql.host/mysql.port/mysql.database or mysql.jdbcUrl");
        }

        // Драйвер задаётся только по имени класса — Hikari подгрузит его сам.
        hc.setDriverClassName("com.mysql.cj.jdbc.Driver");
        hc.setJdbcUrl(jdbcUrl);
        hc.setUsername(cfg.mysql().username());
        hc.setPassword(cfg.mysql().password());

        int poolSize = cfg.mysql().poolSize();
        // A size of 0 or below is not passed on, so the pool keeps Hikari's default maximum.
        if (poolSize > 0) hc.setMaximumPoolSize(poolSize);

        HikariDataSource ds = new HikariDataSource(hc);
        logger.fine("NRM database ready: " + hc.getJdbcUrl());
        return new Database(ds);
    }

    public boolean isMysql() {
        return true;
    }

    /**
     * Each call borrows a pooled connection, and the caller must close it to return it to the
     * pool, as the repositories do with try-with-resources.
     */
    public Connection getConnection() throws SQLException {
        return ds.getConnection();
    }

    @Override
    public void close() {
        ds.close();
    }
}
