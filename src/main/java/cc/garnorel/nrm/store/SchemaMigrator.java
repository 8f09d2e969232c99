/*
 * Brings the nrm_ tables up to schema version 15 by running numbered upgrade steps in order, and
 * keeps its progress in a one-row nrm_schema_version table. migrate reads the stored version and
 * runs each step whose number is above it. It writes the new number after each step, so a run that
 * stops partway resumes at the first unfinished step the next time. Most steps first ask the
 * database metadata (tableExists, columnExists, indexExists) and then add only what is missing,
 * using MySQL or non-MySQL DDL according to the mysql flag. Exceptions that escape a step are
 * wrapped in a RuntimeException, while several single statements swallow their own errors.
 */
package cc.garnorel.nrm.store;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Handles schema creation and versioned upgrades.
 */
final class SchemaMigrator {
    /**
     * Highest step number. The final check in migrate writes this number without running any DDL,
     * so a new step needs its own guarded block before that check, not just a larger LATEST.
     */
    private static final int LATEST = 15;

    /**
     * Private constructor, because the class holds only static methods and is never instantiated.
     */
    private SchemaMigrator() {}

    /**
     * Uses the caller's Connection and Statement and closes neither of them: st runs the steps'
     * DDL, and c runs the version queries and metadata lookups. Each step is guarded by current <
     * n. Example: a stored version of 9 skips v1 to v9, runs v10 to v15, and writes 10, 11, 12,
     * 13, 14 and 15 in turn. On a database already at 15, only the version-table CREATE and
     * readVersion run.
     */
    static void migrate(Database db, Connection c, Statement st, boolean mysql) {
        // Any checked exception from the statements or metadata calls below ends up wrapped at the
        // catch.
        try {
            // Ensure version table exists
            st.executeUpdate(mysql
                    ? "CREATE TABLE IF NOT EXISTS nrm_schema_version (version INT NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
                    : "CREATE TABLE IF NOT EXISTS nrm_schema_version (version INTEGER NOT NULL)");
            // Returns -1 when the table has no row, which is the case on a fresh database where
            // the CREATE above has just made it.
            int current = readVersion(c);
            if (current < 0) {
                // no version row yet: start from 0 and run every step
                writeVersion(c, 0);
                current = 0;
            }
            // v1: nrm_members.role
            if (current < 1) {
                // Every step follows the same order: make the change, persist the step number,
                // then advance current. If the change throws, the write is skipped and the step
                // runs again on the next migrate.
                ensureMembersRoleColumn(c, st, mysql);
                writeVersion(c, 1);
                current = 1;
            }
            // v2: nrm_templates timestamps as BIGINT (MySQL only)
            if (current < 2) {
                // Only MySQL changes column types in this step. On other databases v2 just records
                // the version.
                if (mysql) {
                    // Failures of each MODIFY are swallowed, for example when nrm_templates does
                    // not exist, so version 2 is still written.
                    try { st.executeUpdate("ALTER TABLE nrm_templates MODIFY created_at BIGINT NOT NULL DEFAULT 0"); } catch (Exception ignored) {}
                    try { st.executeUpdate("ALTER TABLE nrm_templates MODIFY updated_at BIGINT NOT NULL DEFAULT 0"); } catch (Exception ignored) {}
                }
                writeVersion(c, 2);
                current = 2;
            }
            // v3: ensure nrm_auctions has owner_confirm_* columns (if table present)
            if (current < 3) {
                // Adds the two nullable owner_confirm seconds columns only when nrm_auctions
                // exists.
                ensureAuctionsOwnerConfirmColumns(c, st, mysql);
                writeVersion(c, 3);
                current = 3;
            }
            // v4: ensure rent fields on listings if table present
            if (current < 4) {
                // Adds the rent period, rent end and last-owner-seen columns to nrm_listings when
                // that table exists.
                ensureListingsRentAndSeenColumns(c, st, mysql);
                writeVersion(c, 4);
                current = 4;
            }
            // v5: rebuild nrm_sublease_regions (if present); region_id becomes VARCHAR(64) on MySQL
            if (current < 5) {
                // Rebuilds nrm_sublease_regions whenever it exists, whatever its current columns
                // are.
                ensureSubLeaseRegionsTable(c, st, mysql);
                writeVersion(c, 5);
                current = 5;
            }
            // v6: ensure nrm_subleases has sub_region_id column if table present
            if (current < 6) {
                // Adds sub_region_id to nrm_subleases. On MySQL existing rows get '' and elsewhere
                // they get NULL.
                ensureSubLeaseSubRegionColumn(c, st, mysql);
                writeVersion(c, 6);
                current = 6;
            }
            // v7: create nrm_sublease_invites table
            if (current < 7) {
                // Creates nrm_sublease_invites, and does nothing if the table is already there.
                ensureSubLeaseInvitesTable(c, st, mysql);
                writeVersion(c, 7);
                current = 7;
            }
            // v8: add pending flow columns to subleases and allow status storage
            if (current < 8) {
                // Adds status and the two pending columns. Existing subleases read status 'ACTIVE'
                // through the column default.
                ensureSubLeasePendingColumns(c, st, mysql);
                writeVersion(c, 8);
                current = 8;
            }
            // v9: migrate flag overrides to region+flag schema
            if (current < 9) {
                // Converts overrides keyed by shop_id into rows keyed by listing and region. An
                // override whose shop_id has no row in nrm_listings is not carried over.
                ensureFlagOverridesV2(c, st, mysql);
                writeVersion(c, 9);
                current = 9;
            }
            // v10: renter per-contract flag overrides and allowed renter flags
            if (current < 10) {
                // Creates the two renter flag tables empty; no rows are copied into them.
                ensureRenterFlagTables(c, st, mysql);
                writeVersion(c, 10);
                current = 10;
            }
            // v11: add currency_id column to listings
            if (current < 11) {
                // Adds a nullable currency_id, so existing listings hold NULL there.
                ensureListingsCurrencyColumn(c, st, mysql);
                writeVersion(c, 11);
                current = 11;
            }
            // v12: ensure nrm_shop_waypoints table exists
            if (current < 12) {
                // Creates the waypoint table only when it is absent.
                ensureShopWaypointsTable(c, st, mysql);
                writeVersion(c, 12);
                current = 12;
            }
            // v13: ensure auction_type and seller_uuid columns exist
            if (current < 13) {
                // Adds auction_type and seller_uuid. Existing auctions get auction_type
                // 'INACTIVITY' from the default.
                ensureAuctionTypeColumns(c, st, mysql);
                writeVersion(c, 13);
                current = 13;
            }
            // v14: create nrm_shop_reset_policy table
            if (current < 14) {
                // Creates the per-shop reset policy table only when it is absent.
                ensureShopResetPolicyTable(c, st, mysql);
                writeVersion(c, 14);
                current = 14;
            }
            // v15: ensure sign markers and reminders tables and common indexes
            if (current < 15) {
                // Creates nrm_markers and nrm_reminders if they are absent, then adds three
                // indexes where their tables exist.
                ensureLookupTablesAndIndexes(c, st, mysql);
                writeVersion(c, 15);
                current = 15;
            }
            // Only a version below LATEST is raised. A stored version above LATEST skips every
            // step and is left as it is, not lowered.
            if (current <= LATEST && current < LATEST) {
                writeVersion(c, LATEST);
            }
        } catch (Exception e) {
            // Version rows written by completed steps are not undone here, so the next migrate
            // starts after the last step that reached writeVersion.
            throw new RuntimeException("Schema migration failed", e);
        }
    }

    /**
     * Reads just the first row, so any extra rows do not affect the result. Returns the stored
     * number, or -1 when the table is empty.
     */
    private static int readVersion(Connection c) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("SELECT version FROM nrm_schema_version LIMIT 1");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) return rs.getInt(1);
            return -1;
        }
    }

    /**
     * Replaces the table's contents with one row by running a DELETE and then an INSERT as
     * separate statements. With auto-commit on, a failure between the two leaves the table empty,
     * and the next readVersion returns -1 so migration starts again from 0.
     */
    private static void writeVersion(Connection c, int version) throws Exception {
        try (Statement st = c.createStatement()) { st.executeUpdate("DELETE FROM nrm_schema_version"); }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO nrm_schema_version(version) VALUES(?)")) {
            ps.setInt(1, version); ps.executeUpdate();
        }
    }

    /**
     * Searches the connection's catalog in any schema, first with the names as given and then in
     * upper case for databases that store identifiers that way. Returns false only when both
     * lookups are empty. JDBC treats these names as LIKE patterns, so the '_' in "rent_end_sec"
     * also matches any single character, such as in "rentXend_sec".
     */
    private static boolean columnExists(Connection c, String table, String column) throws Exception {
        DatabaseMetaData meta = c.getMetaData();
        // May be null. In JDBC metadata calls a null catalog means the catalog is not used to
        // narrow the search.
        String catalog = safeCatalog(c);
        try (ResultSet rs = meta.getColumns(catalog, null, table, column)) { if (rs.next()) return true; }
        try (ResultSet rs = meta.getColumns(catalog, null, table.toUpperCase(), column.toUpperCase())) { return rs.next(); }
    }

    /**
     * Same two-pass lookup as columnExists, restricted to type "TABLE", so a view with the same
     * name does not count.
     */
    private static boolean tableExists(Connection c, String table) throws Exception {
        DatabaseMetaData meta = c.getMetaData();
        String catalog = safeCatalog(c);
        try (ResultSet rs = meta.getTables(catalog, null, table, new String[]{"TABLE"})) { if (rs.next()) return true; }
        try (ResultSet rs = meta.getTables(catalog, null, table.toUpperCase(), new String[]{"TABLE"})) { return rs.next(); }
    }

    /**
     * unique=false lists unique and non-unique indexes alike, and approximate=false asks the
     * driver for exact values. Names are compared ignoring case, so "IDX_NRM_MARKERS_LOCATION"
     * matches the lower-case name.
     */
    private static boolean indexExists(Connection c, String table, String index) throws Exception {
        DatabaseMetaData meta = c.getMetaData();
        String catalog = safeCatalog(c);
        try (ResultSet rs = meta.getIndexInfo(catalog, null, table, false, false)) {
            while (rs.next()) {
                // Statistic rows in getIndexInfo have a null INDEX_NAME, hence the null check
                // before comparing.
                String found = rs.getString("INDEX_NAME");
                if (found != null && found.equalsIgnoreCase(index)) return true;
            }
        }
        // Try uppercase too
        try (ResultSet rs = meta.getIndexInfo(catalog, null, table.toUpperCase(), false, false)) {
            while (rs.next()) {
                String found = rs.getString("INDEX_NAME");
                if (found != null && found.equalsIgnoreCase(index)) return true;
            }
        }
        // Reached only when neither the given spelling nor the upper-case spelling of the table
        // lists the index.
        return false;
    }

    private static String safeCatalog(Connection c) {
        // When the driver cannot report a catalog, returns null instead of throwing, which widens
        // the metadata searches to every catalog.
        try { return c.getCatalog(); } catch (Exception ignored) { return null; }
    }

    /**
     * Unlike columnExists, this method passes a null catalog and tries the upper-case names only
     * when the first getColumns call throws, not when it just finds nothing.
     */
    private static void ensureMembersRoleColumn(Connection c, Statement st, boolean mysql) throws Exception {
        if (!tableExists(c, "nrm_members")) return;
        DatabaseMetaData meta = c.getMetaData();
        boolean has = false;
        try (ResultSet rs = meta.getColumns(null, null, "nrm_members", "role")) {
            has = rs.next();
        } catch (Exception ignored) {
            // retry uppercase
            try (ResultSet rs = meta.getColumns(null, null, "NRM_MEMBERS", "ROLE")) {
                has = rs.next();
            }
        }
        if (!has) {
            // Existing member rows receive 'MEMBER' through the NOT NULL DEFAULT, which lets the
            // column be added to a table that already has rows.
            if (mysql) st.executeUpdate("ALTER TABLE nrm_members ADD COLUMN role VARCHAR(16) NOT NULL DEFAULT 'MEMBER'");
            else st.executeUpdate("ALTER TABLE nrm_members ADD COLUMN role TEXT NOT NULL DEFAULT 'MEMBER'");
        }
    }

    /**
     * Each column is checked separately, so after a partial earlier run only the missing column is
     * added. The values are seconds, stored as INTEGER off MySQL and BIGINT on MySQL, and both
     * columns allow NULL.
     */
    private static void ensureAuctionsOwnerConfirmColumns(Connection c, Statement st, boolean mysql) throws Exception {
        if (!tableExists(c, "nrm_auctions")) return;
        // Use DatabaseMetaData-based 'exists' checks; avoid try/catch swallowing errors.
        if (!mysql) {
            if (!columnExists(c, "nrm_auctions", "owner_confirm_deadline_sec")) {
                st.executeUpdate("ALTER TABLE nrm_auctions ADD COLUMN owner_confirm_deadline_sec INTEGER");
            }
            if (!columnExists(c, "nrm_auctions", "owner_returned_sec")) {
                st.executeUpdate("ALTER TABLE nrm_auctions ADD COLUMN owner_returned_sec INTEGER");
            }
        } else {
            if (!columnExists(c, "nrm_auctions", "owner_confirm_deadline_sec")) {
                st.executeUpdate("ALTER TABLE nrm_auctions ADD COLUMN owner_confirm_deadline_sec BIGINT NULL");
            }
            if (!columnExists(c, "nrm_auctions", "owner_returned_sec")) {
                st.executeUpdate("ALTER TABLE nrm_auctions ADD COLUMN owner_returned_sec BIGINT NULL");
            }
        }
    }

    /**
     * seller_uuid is nullable, so existing auctions have no seller. VARCHAR(36) fits the
     * 36-character text form of a UUID.
     */
    private static void ensureAuctionTypeColumns(Connection c, Statement st, boolean mysql) throws Exception {
        if (!tableExists(c, "nrm_auctions")) return;
        if (!mysql) {
            if (!columnExists(c, "nrm_auctions", "auction_type")) {
                st.executeUpdate("ALTER TABLE nrm_auctions ADD COLUMN auction_type TEXT NOT NULL DEFAULT 'INACTIVITY'");
            }
            if (!columnExists(c, "nrm_auctions", "seller_uuid")) {
                st.executeUpdate("ALTER TABLE nrm_auctions ADD COLUMN seller_uuid TEXT");
            }
        } else {
            if (!columnExists(c, "nrm_auctions", "auction_type")) {
                st.executeUpdate("ALTER TABLE nrm_auctions ADD COLUMN auction_type VARCHAR(24) NOT NULL DEFAULT 'INACTIVITY'");
            }
            if (!columnExists(c, "nrm_auctions", "seller_uuid")) {
                st.executeUpdate("ALTER TABLE nrm_auctions ADD COLUMN seller_uuid VARCHAR(36) NULL");
            }
        }
    }

    /**
     * The two rent columns are nullable. last_owner_seen_sec is NOT NULL DEFAULT 0, so existing
     * listings read 0 there.
     */
    private static void ensureListingsRentAndSeenColumns(Connection c, Statement st, boolean mysql) throws Exception {
        if (!tableExists(c, "nrm_listings")) return;
        if (!mysql) {
            if (!columnExists(c, "nrm_listings", "rent_period_sec")) st.executeUpdate("ALTER TABLE nrm_listings ADD COLUMN rent_period_sec INTEGER");
            if (!columnExists(c, "nrm_listings", "rent_end_sec")) st.executeUpdate("ALTER TABLE nrm_listings ADD COLUMN rent_end_sec INTEGER");
            if (!columnExists(c, "nrm_listings", "last_owner_seen_sec")) st.executeUpdate("ALTER TABLE nrm_listings ADD COLUMN last_owner_seen_sec INTEGER NOT NULL DEFAULT 0");
        } else {
            if (!columnExists(c, "nrm_listings", "rent_period_sec")) st.executeUpdate("ALTER TABLE nrm_listings ADD COLUMN rent_period_sec BIGINT NULL");
            if (!columnExists(c, "nrm_listings", "rent_end_sec")) st.executeUpdate("ALTER TABLE nrm_listings ADD COLUMN rent_end_sec BIGINT NULL");
            if (!columnExists(c, "nrm_listings", "last_owner_seen_sec")) st.executeUpdate("ALTER TABLE nrm_listings ADD COLUMN last_owner_seen_sec BIGINT NOT NULL DEFAULT 0");
        }
    }

    /**
     * A single early-return check covers both dialects, and only the column type differs between
     * them.
     */
    private static void ensureListingsCurrencyColumn(Connection c, Statement st, boolean mysql) throws Exception {
        if (!tableExists(c, "nrm_listings")) return;
        if (columnExists(c, "nrm_listings", "currency_id")) return;
        if (!mysql) {
            st.executeUpdate("ALTER TABLE nrm_listings ADD COLUMN currency_id TEXT");
        } else {
            st.executeUpdate("ALTER TABLE nrm_listings ADD COLUMN currency_id VARCHAR(64) NULL");
        }
    }

    /**
     * Rebuilds the table by copying into nrm_sublease_regions_new, dropping the old table and
     * renaming the new one. Every statement ignores its own failure, except the MySQL copy: a
     * failed copy stops the rebuild before the old table is dropped. CREATE IF NOT EXISTS reuses a
     * _new table left over from an interrupted run.
     */
    private static void ensureSubLeaseRegionsTable(Connection c, Statement st, boolean mysql) throws Exception {
        // Returns without creating anything when the table is absent, because the rebuild only
        // moves rows that already exist.
        if (!tableExists(c, "nrm_sublease_regions")) return;
        // The column check does not change the outcome; the table is rebuilt either way.
        if (columnExists(c, "nrm_sublease_regions", "region_id")) {
        }
        if (mysql) {
            try {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS nrm_sublease_regions_new (" +
                        "region_id VARCHAR(64) PRIMARY KEY," +
                        "shop_id VARCHAR(64) NOT NULL," +
                        "name VARCHAR(64) NOT NULL," +
                        "world VARCHAR(64) NOT NULL," +
                        "created_at BIGINT NOT NULL," +
                        "INDEX idx_nrm_sublease_shop (shop_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            } catch (Exception ignored) {}
            // INSERT IGNORE skips source rows whose region_id is already in the _new table. Rows
            // left there by an interrupted run therefore keep their values instead of failing the
            // copy.
            st.executeUpdate("INSERT IGNORE INTO nrm_sublease_regions_new(region_id,shop_id,name,world,created_at) SELECT region_id,shop_id,name,world,created_at FROM nrm_sublease_regions");
            try { st.executeUpdate("DROP TABLE nrm_sublease_regions"); } catch (Exception ignored) {}
            // If the DROP failed, this rename fails as well and is swallowed, which leaves both
            // tables in place.
            try { st.executeUpdate("RENAME TABLE nrm_sublease_regions_new TO nrm_sublease_regions"); } catch (Exception ignored) {}
            // Returns here so that the non-MySQL statements below do not also run.
            return;
        }
        // SQLite path
        try {
            // Unlike the MySQL definition, this table is created without a shop_id index.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS nrm_sublease_regions_new (region_id TEXT PRIMARY KEY,shop_id TEXT NOT NULL,name TEXT NOT NULL,world TEXT NOT NULL,created_at INTEGER NOT NULL)");
        } catch (Exception ignored) {}
        try { st.executeUpdate("INSERT INTO nrm_sublease_regions_new(region_id,shop_id,name,world,created_at) SELECT region_id,shop_id,name,world,created_at FROM nrm_sublease_regions"); } catch (Exception ignored) {}
        try { st.executeUpdate("DROP TABLE nrm_sublease_regions"); } catch (Exception ignored) {}
        // Uses the ALTER TABLE ... RENAME TO form; the MySQL branch uses RENAME TABLE.
        try { st.executeUpdate("ALTER TABLE nrm_sublease_regions_new RENAME TO nrm_sublease_regions"); } catch (Exception ignored) {}
    }

    /**
     * On MySQL the new column is NOT NULL DEFAULT '', so existing rows hold the empty string.
     * Elsewhere the column is nullable TEXT and existing rows hold NULL.
     */
    private static void ensureSubLeaseSubRegionColumn(Connection c, Statement st, boolean mysql) throws Exception {
        if (!tableExists(c, "nrm_subleases")) return;
        if (!mysql) {
            if (!columnExists(c, "nrm_subleases", "sub_region_id")) {
                st.executeUpdate("ALTER TABLE nrm_subleases ADD COLUMN sub_region_id TEXT");
            }
            return;
        }
        if (!columnExists(c, "nrm_subleases", "sub_region_id")) {
            st.executeUpdate("ALTER TABLE nrm_subleases ADD COLUMN sub_region_id VARCHAR(64) NOT NULL DEFAULT ''");
            // Created only on MySQL and only in the same call that added the column. A failure
            // here, for example from a name that already exists, is ignored.
            try { st.executeUpdate("CREATE INDEX idx_nrm_subleases_sub ON nrm_subleases(sub_region_id)"); } catch (Exception ignored) {}
        }
    }

    /**
     * Both the existence check and IF NOT EXISTS leave an existing table untouched. On either
     * dialect the id is generated by the database.
     */
    private static void ensureSubLeaseInvitesTable(Connection c, Statement st, boolean mysql) throws Exception {
        if (tableExists(c, "nrm_sublease_invites")) return;
        if (mysql) {
            st.executeUpdate(
                "CREATE TABLE IF NOT EXISTS nrm_sublease_invites (" +
                "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY," +
                "shop_id VARCHAR(64) NOT NULL," +
                "sub_region_id VARCHAR(64) NOT NULL," +
                "owner_uuid VARCHAR(36) NOT NULL," +
                "tenant_uuid VARCHAR(36) NOT NULL," +
                "rent_price DOUBLE NOT NULL," +
                "rent_days INT NOT NULL," +
                "expires_at BIGINT NOT NULL," +
                "created_at BIGINT NOT NULL," +
                "INDEX idx_nrm_sublease_inv_tenant (tenant_uuid)," +
                "INDEX idx_nrm_sublease_inv_shop (shop_id)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
            );
        } else {
            st.executeUpdate(
                "CREATE TABLE IF NOT EXISTS nrm_sublease_invites (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "shop_id TEXT NOT NULL," +
                "sub_region_id TEXT NOT NULL," +
                "owner_uuid TEXT NOT NULL," +
                "tenant_uuid TEXT NOT NULL," +
                "rent_price REAL NOT NULL," +
                "rent_days INTEGER NOT NULL," +
                "expires_at INTEGER NOT NULL," +
                "created_at INTEGER NOT NULL" +
                ")"
            );
        }
    }

    /**
     * The MySQL and non-MySQL branches add the same three columns with different types.
     * pending_price and pending_days stay NULL on existing rows.
     */
    private static void ensureSubLeasePendingColumns(Connection c, Statement st, boolean mysql) throws Exception {
        if (!tableExists(c, "nrm_subleases")) return;
        if (!mysql) {
            if (!columnExists(c, "nrm_subleases", "status")) {
                st.executeUpdate("ALTER TABLE nrm_subleases ADD COLUMN status TEXT NOT NULL DEFAULT 'ACTIVE'");
            }
            if (!columnExists(c, "nrm_subleases", "pending_price")) {
                st.executeUpdate("ALTER TABLE nrm_subleases ADD COLUMN pending_price REAL");
            }
            if (!columnExists(c, "nrm_subleases", "pending_days")) {
                st.executeUpdate("ALTER TABLE nrm_subleases ADD COLUMN pending_days INTEGER");
            }
            return;
        }
        if (!columnExists(c, "nrm_subleases", "status")) {
            st.executeUpdate("ALTER TABLE nrm_subleases ADD COLUMN status VARCHAR(24) NOT NULL DEFAULT 'ACTIVE'");
        }
        if (!columnExists(c, "nrm_subleases", "pending_price")) {
            st.executeUpdate("ALTER TABLE nrm_subleases ADD COLUMN pending_price DOUBLE NULL");
        }
        if (!columnExists(c, "nrm_subleases", "pending_days")) {
            st.executeUpdate("ALTER TABLE nrm_subleases ADD COLUMN pending_days INT NULL");
        }
    }

    /**
     * Skips the rebuild only when all four new columns are present. Otherwise the table is
     * expected to have the old columns shop_id, flag, value and updated_at, which the copies below
     * read.
     */
    private static void ensureFlagOverridesV2(Connection c, Statement st, boolean mysql) throws Exception {
        if (!tableExists(c, "nrm_flag_overrides")) return;
        // If new schema columns already exist, skip
        if (columnExists(c, "nrm_flag_overrides", "listing_id") && columnExists(c, "nrm_flag_overrides", "region_id") &&
                columnExists(c, "nrm_flag_overrides", "flag_key") && columnExists(c, "nrm_flag_overrides", "flag_value")) {
            return;
        }
        // On MySQL the new table is built next to the old one, rows are copied, then the old table
        // is dropped and the new one renamed.
        if (mysql) {
            // A failure of the CREATE is swallowed, and IF NOT EXISTS lets a _new table left by an
            // earlier run be reused.
            try {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS nrm_flag_overrides_new (" +
                        "listing_id VARCHAR(64) NOT NULL," +
                        "region_id VARCHAR(64) NOT NULL," +
                        "flag_key VARCHAR(64) NOT NULL," +
                        "flag_value VARCHAR(255) NOT NULL," +
                        "updated_at BIGINT NOT NULL DEFAULT 0," +
                        "PRIMARY KEY (listing_id, region_id, flag_key)," +
                        "INDEX idx_nrm_flag_listing (listing_id)," +
                        "INDEX idx_nrm_flag_region (region_id)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            } catch (Exception ignored) {}
            // Migrate existing rows using listings mapping. A failure stops before the old table is
            // dropped. Maps shop_id to listing_id, flag to flag_key and value to flag_value. The
            // inner join drops overrides whose shop_id has no row in nrm_listings. A shop with
            // listings in several regions gets one copy per region.
            st.executeUpdate("INSERT INTO nrm_flag_overrides_new(listing_id,region_id,flag_key,flag_value,updated_at) " +
                    "SELECT f.shop_id, l.region_id, f.flag, f.value, f.updated_at FROM nrm_flag_overrides f JOIN nrm_listings l ON l.shop_id = f.shop_id");
            // Swap tables
            try { st.executeUpdate("DROP TABLE nrm_flag_overrides"); } catch (Exception ignored) {}
            // Runs after the DROP. If either statement fails, the failure is swallowed and the
            // step is still recorded as done.
            try { st.executeUpdate("RENAME TABLE nrm_flag_overrides_new TO nrm_flag_overrides"); } catch (Exception ignored) {}
            return;
        }
        // SQLite path
        try { st.executeUpdate("ALTER TABLE nrm_flag_overrides RENAME TO nrm_flag_overrides_old"); } catch (Exception ignored) {}
        // On this path the old table has already been moved to nrm_flag_overrides_old, so the new
        // table takes the final name directly and no rename is needed afterwards. Its updated_at
        // column has no default.
        try {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS nrm_flag_overrides (" +
                    "listing_id TEXT NOT NULL," +
                    "region_id TEXT NOT NULL," +
                    "flag_key TEXT NOT NULL," +
                    "flag_value TEXT NOT NULL," +
                    "updated_at INTEGER NOT NULL," +
                    "PRIMARY KEY (listing_id, region_id, flag_key)" +
                    ")");
        } catch (Exception ignored) {}
        // Best-effort migrate
        try {
            // Uses the same column mapping and listings join as the MySQL copy, but here a failure
            // is swallowed.
            st.executeUpdate("INSERT INTO nrm_flag_overrides(listing_id,region_id,flag_key,flag_value,updated_at) " +
                    "SELECT f.shop_id, l.region_id, f.flag, f.value, f.updated_at FROM nrm_flag_overrides_old f JOIN nrm_listings l ON l.shop_id = f.shop_id");
        } catch (Exception ignored) {}
        // The _old table is dropped after the copy attempt, whatever that attempt returned.
        try { st.executeUpdate("DROP TABLE nrm_flag_overrides_old"); } catch (Exception ignored) {}
    }

    /**
     * Creates two independent tables, each only when it is absent. Each composite primary key
     * allows one value per contract (or listing), region and flag key.
     */
    private static void ensureRenterFlagTables(Connection c, Statement st, boolean mysql) throws Exception {
        // Per-contract renter overrides
        if (!tableExists(c, "nrm_renter_flag_overrides")) {
            if (mysql) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS nrm_renter_flag_overrides (" +
                        "contract_id BIGINT NOT NULL," +
                        "region_id VARCHAR(64) NOT NULL," +
                        "flag_key VARCHAR(64) NOT NULL," +
                        "flag_value VARCHAR(255) NOT NULL," +
                        "updated_at BIGINT NOT NULL DEFAULT 0," +
                        "PRIMARY KEY (contract_id, region_id, flag_key)," +
                        "INDEX idx_nrm_rfo_region (region_id)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            } else {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS nrm_renter_flag_overrides (" +
                        "contract_id INTEGER NOT NULL," +
                        "region_id TEXT NOT NULL," +
                        "flag_key TEXT NOT NULL," +
                        "flag_value TEXT NOT NULL," +
                        "updated_at INTEGER NOT NULL," +
                        "PRIMARY KEY (contract_id, region_id, flag_key)" +
                        ")");
            }
        }
        // Allowed (renter-editable) flag keys, listing + region scoped
        if (!tableExists(c, "nrm_renter_flag_allowed")) {
            // This table holds only keys: a row names a flag key for a listing and region, with no
            // value column.
            if (mysql) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS nrm_renter_flag_allowed (" +
                        "listing_id VARCHAR(64) NOT NULL," +
                        "region_id VARCHAR(64) NOT NULL," +
                        "flag_key VARCHAR(64) NOT NULL," +
                        "PRIMARY KEY (listing_id, region_id, flag_key)," +
                        "INDEX idx_nrm_rfa_listing (listing_id)," +
                        "INDEX idx_nrm_rfa_region (region_id)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            } else {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS nrm_renter_flag_allowed (" +
                        "listing_id TEXT NOT NULL," +
                        "region_id TEXT NOT NULL," +
                        "flag_key TEXT NOT NULL," +
                        "PRIMARY KEY (listing_id, region_id, flag_key)" +
                        ")");
            }
        }
    }

    /**
     * The primary key (world, region_id) allows at most one waypoint per region name in each
     * world.
     */
    private static void ensureShopWaypointsTable(Connection c, Statement st, boolean mysql) throws Exception {
        if (tableExists(c, "nrm_shop_waypoints")) return;
        if (mysql) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS nrm_shop_waypoints (" +
                    "world VARCHAR(64) NOT NULL," +
                    "region_id VARCHAR(64) NOT NULL," +
                    "x DOUBLE NOT NULL," +
                    "y DOUBLE NOT NULL," +
                    "z DOUBLE NOT NULL," +
                    "yaw FLOAT NOT NULL DEFAULT 0," +
                    "pitch FLOAT NOT NULL DEFAULT 0," +
                    "updated_at BIGINT NOT NULL DEFAULT 0," +
                    "PRIMARY KEY (world, region_id)," +
                    "INDEX idx_nrm_waypoints_region (region_id)" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Returns so that the non-MySQL CREATE below is not also run.
            return;
        }
        st.executeUpdate("CREATE TABLE IF NOT EXISTS nrm_shop_waypoints (" +
                "world TEXT NOT NULL," +
                "region_id TEXT NOT NULL," +
                "x REAL NOT NULL," +
                "y REAL NOT NULL," +
                "z REAL NOT NULL," +
                "yaw REAL NOT NULL DEFAULT 0," +
                "pitch REAL NOT NULL DEFAULT 0," +
                "updated_at INTEGER NOT NULL DEFAULT 0," +
                "PRIMARY KEY (world, region_id)" +
                ")");
    }

    /**
     * One row per shop_id. tenant_reset_allowed is an integer with default 0.
     */
    private static void ensureShopResetPolicyTable(Connection c, Statement st, boolean mysql) throws Exception {
        if (tableExists(c, "nrm_shop_reset_policy")) return;
        if (mysql) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS nrm_shop_reset_policy (" +
                    "shop_id VARCHAR(64) PRIMARY KEY," +
                    "tenant_reset_allowed TINYINT NOT NULL DEFAULT 0," +
                    "updated_at BIGINT NOT NULL DEFAULT 0" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            return;
        }
        st.executeUpdate("CREATE TABLE IF NOT EXISTS nrm_shop_reset_policy (" +
                "shop_id TEXT PRIMARY KEY," +
                "tenant_reset_allowed INTEGER NOT NULL DEFAULT 0," +
                "updated_at INTEGER NOT NULL DEFAULT 0" +
                ")");
    }

    /**
     * The tables are created first so that the nrm_markers index check below can find the new
     * table. Each index is created only when its table exists and indexExists does not find the
     * name.
     */
    private static void ensureLookupTablesAndIndexes(Connection c, Statement st, boolean mysql) throws Exception {
        // Create nrm_markers if missing
        ensureSignMarkersTable(c, st, mysql);
        // Create nrm_reminders if missing
        ensureRemindersTable(c, st, mysql);
        // Common indexes if tables exist
        if (tableExists(c, "nrm_listings")) {
            // The existence check comes first because CREATE INDEX without IF NOT EXISTS fails on
            // a name already in use. Other failures, such as a missing column, are swallowed.
            if (!indexExists(c, "nrm_listings", "idx_nrm_listings_world_region")) {
                try { st.executeUpdate("CREATE INDEX idx_nrm_listings_world_region ON nrm_listings(world, region_id)"); } catch (Exception ignored) {}
            }
        }
        if (tableExists(c, "nrm_auctions")) {
            if (!indexExists(c, "nrm_auctions", "idx_nrm_auctions_state")) {
                // Needs a state column on nrm_auctions. If the CREATE fails, the error is ignored
                // and version 15 is still written.
                try { st.executeUpdate("CREATE INDEX idx_nrm_auctions_state ON nrm_auctions(state)"); } catch (Exception ignored) {}
            }
        }
        if (tableExists(c, "nrm_markers")) {
            if (!indexExists(c, "nrm_markers", "idx_nrm_markers_location")) {
                try { st.executeUpdate("CREATE INDEX idx_nrm_markers_location ON nrm_markers(world, x, y, z)"); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * The MySQL table declares its listing and location indexes inline, so the caller's location
     * check finds that index and skips it. The non-MySQL table gets its location index only from
     * the caller and has no listing index.
     */
    private static void ensureSignMarkersTable(Connection c, Statement st, boolean mysql) throws Exception {
        if (tableExists(c, "nrm_markers")) return;
        if (mysql) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS nrm_markers (" +
                    "id VARCHAR(64) PRIMARY KEY," +
                    "listing_id VARCHAR(64) NOT NULL," +
                    "world VARCHAR(64) NOT NULL," +
                    "x INT NOT NULL," +
                    "y INT NOT NULL," +
                    "z INT NOT NULL," +
                    "type VARCHAR(32) NOT NULL," +
                    "created_at BIGINT NOT NULL DEFAULT 0," +
                    "INDEX idx_nrm_markers_listing (listing_id)," +
                    "INDEX idx_nrm_markers_location (world, x, y, z)" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            return;
        }
        st.executeUpdate("CREATE TABLE IF NOT EXISTS nrm_markers (" +
                "id TEXT PRIMARY KEY," +
                "listing_id TEXT NOT NULL," +
                "world TEXT NOT NULL," +
                "x INTEGER NOT NULL," +
                "y INTEGER NOT NULL," +
                "z INTEGER NOT NULL," +
                "type TEXT NOT NULL," +
                "created_at INTEGER NOT NULL DEFAULT 0" +
                ")");
    }

    /**
     * The composite key stores each combination of shop, rent end and hours at most once, so a
     * second row with the same three values is rejected.
     */
    private static void ensureRemindersTable(Connection c, Statement st, boolean mysql) throws Exception {
        if (tableExists(c, "nrm_reminders")) return;
        if (mysql) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS nrm_reminders (" +
                    "shop_id VARCHAR(64) NOT NULL," +
                    "rent_end_sec BIGINT NOT NULL," +
                    "hours INT NOT NULL," +
                    "ts BIGINT NOT NULL DEFAULT 0," +
                    "PRIMARY KEY (shop_id, rent_end_sec, hours)" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            return;
        }
        st.executeUpdate("CREATE TABLE IF NOT EXISTS nrm_reminders (" +
                "shop_id TEXT NOT NULL," +
                "rent_end_sec INTEGER NOT NULL," +
                "hours INTEGER NOT NULL," +
                "ts INTEGER NOT NULL DEFAULT 0," +
                "PRIMARY KEY (shop_id, rent_end_sec, hours)" +
                ")");
    }
}
