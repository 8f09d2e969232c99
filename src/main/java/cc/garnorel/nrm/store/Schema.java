/*
 * Creates every table the plugin's store uses by running a fixed series of CREATE TABLE IF NOT
 * EXISTS statements in MySQL syntax over a single connection taken from Database. After the tables
 * exist, the same connection and statement go to SchemaMigrator, so the migrator runs only against
 * tables that are already present. Because every statement that runs is guarded by IF NOT EXISTS,
 * calling ensure again on an existing database creates nothing new and leaves existing tables as
 * they are. Any failure, from opening the connection through migration, surfaces as one unchecked
 * RuntimeException.
 */
package cc.garnorel.nrm.store;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Statement;

public final class Schema {
    /**
     * Reminder rows are keyed by the triple (shop_id, rent_end_sec, hours), so a shop can hold one
     * row per rental end time per hours value. For example, reminders at 24 and 1 hours before the
     * same end time are two rows, but inserting 24 twice for that end time breaks the key. ts
     * defaults to 0 when an insert omits it.
     */
    private static final String MYSQL_REMINDERS =
        "CREATE TABLE IF NOT EXISTS nrm_reminders (" +
        "shop_id VARCHAR(64) NOT NULL," +
        "rent_end_sec BIGINT NOT NULL," +
        "hours INT NOT NULL," +
        "ts BIGINT NOT NULL DEFAULT 0," +
        "PRIMARY KEY (shop_id, rent_end_sec, hours)" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;";

    private static final String COMPAT_REMINDERS =
        "CREATE TABLE IF NOT EXISTS nrm_reminders (" +
        "shop_id TEXT NOT NULL," +
        "rent_end_sec INTEGER NOT NULL," +
        "hours INTEGER NOT NULL," +
        "ts INTEGER NOT NULL DEFAULT 0," +
        "PRIMARY KEY (shop_id, rent_end_sec, hours)" +
        ");";

    private static final String COMPAT_SCHEMA_VERSION =
        "CREATE TABLE IF NOT EXISTS nrm_schema_version (version INTEGER NOT NULL)";

    /**
     * This table has no primary key or unique index, so nothing at the database level stops it
     * from holding several version rows.
     */
    private static final String MYSQL_SCHEMA_VERSION =
        "CREATE TABLE IF NOT EXISTS nrm_schema_version (version INT NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_TEMPLATES =
        "CREATE TABLE IF NOT EXISTS nrm_templates (" +
        "id TEXT PRIMARY KEY," +
        "kind TEXT NOT NULL," +
        "json TEXT NOT NULL," +
        "created_at INTEGER NOT NULL DEFAULT 0," +
        "updated_at INTEGER NOT NULL DEFAULT 0" +
        ")";

    /**
     * Templates are keyed by an id of at most 64 characters. The body is kept as LONGTEXT JSON, so
     * documents are not held to the 64 KB limit of a plain MySQL TEXT column. Both timestamps
     * default to 0 for inserts that leave them out.
     */
    private static final String MYSQL_TEMPLATES =
        "CREATE TABLE IF NOT EXISTS nrm_templates (" +
        "id VARCHAR(64) PRIMARY KEY," +
        "kind VARCHAR(32) NOT NULL," +
        "json LONGTEXT NOT NULL," +
        "created_at BIGINT NOT NULL DEFAULT 0," +
        "updated_at BIGINT NOT NULL DEFAULT 0" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_PRICE_PLANS =
        "CREATE TABLE IF NOT EXISTS nrm_price_plans (" +
        "id TEXT PRIMARY KEY," +
        "json TEXT NOT NULL," +
        "created_at INTEGER NOT NULL DEFAULT 0," +
        "updated_at INTEGER NOT NULL DEFAULT 0" +
        ")";

    /**
     * Price plans follow the template layout without a kind column: one JSON document per id, with
     * timestamps defaulting to 0.
     */
    private static final String MYSQL_PRICE_PLANS =
        "CREATE TABLE IF NOT EXISTS nrm_price_plans (" +
        "id VARCHAR(64) PRIMARY KEY," +
        "json LONGTEXT NOT NULL," +
        "created_at BIGINT NOT NULL DEFAULT 0," +
        "updated_at BIGINT NOT NULL DEFAULT 0" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_LISTINGS =
        "CREATE TABLE IF NOT EXISTS nrm_listings (" +
        "shop_id TEXT PRIMARY KEY," +
        "region_id TEXT NOT NULL," +
        "world TEXT NOT NULL," +
        "template_id TEXT NOT NULL," +
        "mode TEXT NOT NULL," +
        "state TEXT NOT NULL," +
        "buy_price REAL," +
        "rent_price REAL," +
        "rent_period_sec INTEGER," +
        "currency_id TEXT," +
        "rent_end_sec INTEGER," +
        "owner_uuid TEXT," +
        "flag_group_id TEXT," +
        "entity_profile_id TEXT," +
        "hotel INTEGER NOT NULL," +
        "region_priority INTEGER NOT NULL," +
        "last_owner_seen_sec INTEGER NOT NULL DEFAULT 0," +
        "created_at INTEGER NOT NULL DEFAULT 0," +
        "updated_at INTEGER NOT NULL DEFAULT 0" +
        ")";

    /**
     * Holds one row per shop_id. The price, rent period, currency, rent end and owner columns are
     * nullable, so a listing can exist before it is priced or owned. owner_uuid's 36 characters
     * fit the hyphenated text form of a UUID. The world and (world, region_id) indexes serve
     * lookups by world alone and by world plus region, owner_uuid serves per-owner queries, and
     * state serves filtering by listing state.
     */
    private static final String MYSQL_LISTINGS =
        "CREATE TABLE IF NOT EXISTS nrm_listings (" +
        "shop_id VARCHAR(64) PRIMARY KEY," +
        "region_id VARCHAR(64) NOT NULL," +
        "world VARCHAR(64) NOT NULL," +
        "template_id VARCHAR(64) NOT NULL," +
        "mode VARCHAR(16) NOT NULL," +
        "state VARCHAR(16) NOT NULL," +
        "buy_price DOUBLE NULL," +
        "rent_price DOUBLE NULL," +
        "rent_period_sec BIGINT NULL," +
        "currency_id VARCHAR(64) NULL," +
        "rent_end_sec BIGINT NULL," +
        "owner_uuid VARCHAR(36) NULL," +
        "flag_group_id VARCHAR(64) NULL," +
        "entity_profile_id VARCHAR(64) NULL," +
        "hotel TINYINT NOT NULL," +
        "region_priority INT NOT NULL," +
        "last_owner_seen_sec BIGINT NOT NULL DEFAULT 0," +
        "created_at BIGINT NOT NULL DEFAULT 0," +
        "updated_at BIGINT NOT NULL DEFAULT 0," +
        "INDEX idx_nrm_listings_world (world)," +
        "INDEX idx_nrm_listings_world_region (world, region_id)," +
        "INDEX idx_nrm_listings_owner (owner_uuid)," +
        "INDEX idx_nrm_listings_state (state)" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_HIGHWAY =
        "CREATE TABLE IF NOT EXISTS nrm_highway (" +
        "id TEXT PRIMARY KEY," +
        "world TEXT NOT NULL," +
        "json TEXT NOT NULL," +
        "updated_at INTEGER NOT NULL DEFAULT 0" +
        ")";

    /**
     * The highway id column is limited to 16 characters, narrower than the 64 used for ids
     * elsewhere. Inserting a longer id fails under MySQL strict mode or is truncated otherwise.
     */
    private static final String MYSQL_HIGHWAY =
        "CREATE TABLE IF NOT EXISTS nrm_highway (" +
        "id VARCHAR(16) PRIMARY KEY," +
        "world VARCHAR(64) NOT NULL," +
        "json LONGTEXT NOT NULL," +
        "updated_at BIGINT NOT NULL DEFAULT 0" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_BRANCHES =
        "CREATE TABLE IF NOT EXISTS nrm_branches (" +
        "region_id TEXT PRIMARY KEY," +
        "world TEXT NOT NULL," +
        "attach_index INTEGER NOT NULL," +
        "attach_x REAL NOT NULL," +
        "attach_y REAL NOT NULL," +
        "attach_z REAL NOT NULL," +
        "json TEXT NOT NULL," +
        "updated_at INTEGER NOT NULL DEFAULT 0" +
        ")";

    /**
     * Keyed by region_id, so each region carries at most one branch row. The attach point is
     * stored as an integer index plus double-precision x, y and z, with the branch data itself in
     * JSON.
     */
    private static final String MYSQL_BRANCHES =
        "CREATE TABLE IF NOT EXISTS nrm_branches (" +
        "region_id VARCHAR(64) PRIMARY KEY," +
        "world VARCHAR(64) NOT NULL," +
        "attach_index INT NOT NULL," +
        "attach_x DOUBLE NOT NULL," +
        "attach_y DOUBLE NOT NULL," +
        "attach_z DOUBLE NOT NULL," +
        "json LONGTEXT NOT NULL," +
        "updated_at BIGINT NOT NULL DEFAULT 0" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_SHOP_POINTS =
        "CREATE TABLE IF NOT EXISTS nrm_shop_points (" +
        "shop_id TEXT PRIMARY KEY," +
        "world TEXT NOT NULL," +
        "x REAL NOT NULL," +
        "y REAL NOT NULL," +
        "z REAL NOT NULL," +
        "created_at INTEGER NOT NULL DEFAULT 0" +
        ")";

    /**
     * One point per shop, stored as double coordinates so positions inside a block are kept. The
     * world index supports loading all points of one world.
     */
    private static final String MYSQL_SHOP_POINTS =
        "CREATE TABLE IF NOT EXISTS nrm_shop_points (" +
        "shop_id VARCHAR(64) PRIMARY KEY," +
        "world VARCHAR(64) NOT NULL," +
        "x DOUBLE NOT NULL," +
        "y DOUBLE NOT NULL," +
        "z DOUBLE NOT NULL," +
        "created_at BIGINT NOT NULL DEFAULT 0," +
        "INDEX idx_nrm_shop_points_world (world)" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_SIGN_MARKERS =
        "CREATE TABLE IF NOT EXISTS nrm_markers (" +
        "id TEXT PRIMARY KEY," +
        "listing_id TEXT NOT NULL," +
        "world TEXT NOT NULL," +
        "x INTEGER NOT NULL," +
        "y INTEGER NOT NULL," +
        "z INTEGER NOT NULL," +
        "type TEXT NOT NULL," +
        "created_at INTEGER NOT NULL DEFAULT 0" +
        ")";

    /**
     * Marker coordinates are integers, i.e. block positions. The (world, x, y, z) index is not
     * unique, so several markers may share one block. idx_nrm_markers_listing serves fetching all
     * markers of a listing.
     */
    private static final String MYSQL_SIGN_MARKERS =
        "CREATE TABLE IF NOT EXISTS nrm_markers (" +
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
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    /**
     * Waypoints are keyed by (world, region_id), so the same region id in two worlds is stored as
     * two rows. Lookups by region_id alone cannot use that key, because a composite index only
     * serves queries on its leading columns. The separate region index covers that case. yaw and
     * pitch default to 0.
     */
    private static final String MYSQL_SHOP_WAYPOINTS =
        "CREATE TABLE IF NOT EXISTS nrm_shop_waypoints (" +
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
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    /**
     * A shop with a row here counts as open unless is_open is set to 0, since is_open defaults to
     * 1.
     */
    private static final String MYSQL_SHOP_SIGN_STATE =
        "CREATE TABLE IF NOT EXISTS nrm_shop_sign_state (" +
        "shop_id VARCHAR(64) PRIMARY KEY," +
        "is_open TINYINT NOT NULL DEFAULT 1," +
        "updated_at BIGINT NOT NULL DEFAULT 0" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    /**
     * tenant_reset_allowed defaults to 0, so an inserted row grants nothing unless the flag is set
     * explicitly.
     */
    private static final String MYSQL_SHOP_RESET_POLICY =
        "CREATE TABLE IF NOT EXISTS nrm_shop_reset_policy (" +
        "shop_id VARCHAR(64) PRIMARY KEY," +
        "tenant_reset_allowed TINYINT NOT NULL DEFAULT 0," +
        "updated_at BIGINT NOT NULL DEFAULT 0" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_AUCTIONS =
        "CREATE TABLE IF NOT EXISTS nrm_auctions (" +
        "shop_id TEXT PRIMARY KEY," +
        "auction_type TEXT NOT NULL DEFAULT 'INACTIVITY'," +
        "seller_uuid TEXT," +
        "state TEXT NOT NULL," +
        "starts_at INTEGER NOT NULL," +
        "ends_at INTEGER NOT NULL," +
        "min_bid REAL," +
        "highest_bid REAL," +
        "highest_bidder TEXT," +
        "owner_confirm_deadline_sec INTEGER," +
        "owner_returned_sec INTEGER," +
        "updated_at INTEGER NOT NULL DEFAULT 0" +
        ")";

    /**
     * Keyed by shop_id, so a shop has at most one auction row at a time. A new auction for the
     * same shop must overwrite or remove the old row. auction_type defaults to 'INACTIVITY' when
     * omitted. Indexes on state, ends_at and auction_type support scanning for auctions in a given
     * state, ending before a time, or of a given type.
     */
    private static final String MYSQL_AUCTIONS =
        "CREATE TABLE IF NOT EXISTS nrm_auctions (" +
        "shop_id VARCHAR(64) PRIMARY KEY," +
        "auction_type VARCHAR(24) NOT NULL DEFAULT 'INACTIVITY'," +
        "seller_uuid VARCHAR(36) NULL," +
        "state VARCHAR(16) NOT NULL," +
        "starts_at BIGINT NOT NULL," +
        "ends_at BIGINT NOT NULL," +
        "min_bid DOUBLE NULL," +
        "highest_bid DOUBLE NULL," +
        "highest_bidder VARCHAR(36) NULL," +
        "owner_confirm_deadline_sec BIGINT NULL," +
        "owner_returned_sec BIGINT NULL," +
        "updated_at BIGINT NOT NULL DEFAULT 0," +
        "INDEX idx_nrm_auctions_state (state)," +
        "INDEX idx_nrm_auctions_ends (ends_at)," +
        "INDEX idx_nrm_auctions_type (auction_type)" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_BIDS =
        "CREATE TABLE IF NOT EXISTS nrm_bids (" +
        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "shop_id TEXT NOT NULL," +
        "bidder_uuid TEXT NOT NULL," +
        "amount REAL NOT NULL," +
        "created_at INTEGER NOT NULL" +
        ")";

    /**
     * Each bid gets its own auto-increment id, so one bidder may have many rows for the same shop.
     * The (shop_id, amount) index lets the highest or lowest bid of a shop be read in index order.
     * created_at defaults to 0 here, while the bids table used for other databases has no such
     * default.
     */
    private static final String MYSQL_BIDS =
        "CREATE TABLE IF NOT EXISTS nrm_bids (" +
        "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY," +
        "shop_id VARCHAR(64) NOT NULL," +
        "bidder_uuid VARCHAR(36) NOT NULL," +
        "amount DOUBLE NOT NULL," +
        "created_at BIGINT NOT NULL DEFAULT 0," +
        "INDEX idx_nrm_bids_shop (shop_id)," +
        "INDEX idx_nrm_bids_amount (shop_id, amount)" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_HOTEL_BLOCKS =
        "CREATE TABLE IF NOT EXISTS nrm_hotel_blocks (" +
        "shop_id TEXT NOT NULL," +
        "world TEXT NOT NULL," +
        "x INTEGER NOT NULL," +
        "y INTEGER NOT NULL," +
        "z INTEGER NOT NULL," +
        "owner_uuid TEXT NOT NULL," +
        "placed_at INTEGER NOT NULL," +
        "PRIMARY KEY (shop_id, world, x, y, z)" +
        ")";

    /**
     * A placed block is identified by its shop together with its integer world coordinates, so the
     * same coordinates can appear once under each shop. The owner index supports finding
     * everything one player has placed.
     */
    private static final String MYSQL_HOTEL_BLOCKS =
        "CREATE TABLE IF NOT EXISTS nrm_hotel_blocks (" +
        "shop_id VARCHAR(64) NOT NULL," +
        "world VARCHAR(64) NOT NULL," +
        "x INT NOT NULL," +
        "y INT NOT NULL," +
        "z INT NOT NULL," +
        "owner_uuid VARCHAR(36) NOT NULL," +
        "placed_at BIGINT NOT NULL," +
        "PRIMARY KEY (shop_id, world, x, y, z)," +
        "INDEX idx_nrm_hotel_owner (owner_uuid)" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_MEMBERS =
        "CREATE TABLE IF NOT EXISTS nrm_members (" +
        "shop_id TEXT NOT NULL," +
        "member_uuid TEXT NOT NULL," +
        "role TEXT NOT NULL," +
        "added_at INTEGER NOT NULL," +
        "PRIMARY KEY (shop_id, member_uuid)" +
        ")";

    /**
     * The key (shop_id, member_uuid) gives one row, and so one role, per member per shop. Changing
     * a role means updating that row, not adding another.
     */
    private static final String MYSQL_MEMBERS =
        "CREATE TABLE IF NOT EXISTS nrm_members (" +
        "shop_id VARCHAR(64) NOT NULL," +
        "member_uuid VARCHAR(36) NOT NULL," +
        "role VARCHAR(16) NOT NULL," +
        "added_at BIGINT NOT NULL," +
        "PRIMARY KEY (shop_id, member_uuid)," +
        "INDEX idx_nrm_members_shop (shop_id)" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_FLAG_OVERRIDES =
        "CREATE TABLE IF NOT EXISTS nrm_flag_overrides (" +
        "listing_id TEXT NOT NULL," +
        "region_id TEXT NOT NULL," +
        "flag_key TEXT NOT NULL," +
        "flag_value TEXT NOT NULL," +
        "updated_at INTEGER NOT NULL," +
        "PRIMARY KEY (listing_id, region_id, flag_key)" +
        ")";

    /**
     * One value per flag key per region per listing, as enforced by the three-column key.
     * flag_value is capped at 255 characters. Separate listing and region indexes serve lookups on
     * either column alone.
     */
    private static final String MYSQL_FLAG_OVERRIDES =
        "CREATE TABLE IF NOT EXISTS nrm_flag_overrides (" +
        "listing_id VARCHAR(64) NOT NULL," +
        "region_id VARCHAR(64) NOT NULL," +
        "flag_key VARCHAR(64) NOT NULL," +
        "flag_value VARCHAR(255) NOT NULL," +
        "updated_at BIGINT NOT NULL DEFAULT 0," +
        "PRIMARY KEY (listing_id, region_id, flag_key)," +
        "INDEX idx_nrm_flag_listing (listing_id)," +
        "INDEX idx_nrm_flag_region (region_id)" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_SNAPSHOTS =
        "CREATE TABLE IF NOT EXISTS nrm_snapshots (" +
        "shop_id TEXT PRIMARY KEY," +
        "format TEXT NOT NULL," +
        "file TEXT NOT NULL," +
        "created_at INTEGER NOT NULL DEFAULT 0," +
        "updated_at INTEGER NOT NULL DEFAULT 0" +
        ")";

    /**
     * One snapshot record per shop: format names the stored format and file holds a name or path
     * of at most 255 characters.
     */
    private static final String MYSQL_SNAPSHOTS =
        "CREATE TABLE IF NOT EXISTS nrm_snapshots (" +
        "shop_id VARCHAR(64) PRIMARY KEY," +
        "format VARCHAR(32) NOT NULL," +
        "file VARCHAR(255) NOT NULL," +
        "created_at BIGINT NOT NULL DEFAULT 0," +
        "updated_at BIGINT NOT NULL DEFAULT 0" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_AUDIT =
        "CREATE TABLE IF NOT EXISTS nrm_audit (" +
        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "ts INTEGER NOT NULL," +
        "actor_uuid TEXT," +
        "action TEXT NOT NULL," +
        "shop_id TEXT," +
        "details TEXT" +
        ")";

    /**
     * In MySQL, KEY in a table definition is a synonym for INDEX, so shop_id and ts are plain
     * non-unique indexes for filtering audit rows by shop or by time. actor_uuid, shop_id and
     * details are nullable, so entries without an actor or shop are allowed.
     */
    private static final String MYSQL_AUDIT =
        "CREATE TABLE IF NOT EXISTS nrm_audit (" +
        "id BIGINT NOT NULL AUTO_INCREMENT," +
        "ts BIGINT NOT NULL," +
        "actor_uuid VARCHAR(36) NULL," +
        "action VARCHAR(32) NOT NULL," +
        "shop_id VARCHAR(64) NULL," +
        "details LONGTEXT NULL," +
        "PRIMARY KEY (id)," +
        "KEY idx_shop (shop_id)," +
        "KEY idx_ts (ts)" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_REGION_STATS =
        "CREATE TABLE IF NOT EXISTS nrm_region_stats (" +
        "shop_id TEXT NOT NULL," +
        "owner_uuid TEXT NOT NULL," +
        "enters INTEGER NOT NULL DEFAULT 0," +
        "leaves INTEGER NOT NULL DEFAULT 0," +
        "updated_at INTEGER NOT NULL DEFAULT 0," +
        "PRIMARY KEY (shop_id, owner_uuid)" +
        ")";

    /**
     * Counters are BIGINT and start at 0. The (shop_id, owner_uuid) key keeps one pair of enter
     * and leave counts per shop per owner.
     */
    private static final String MYSQL_REGION_STATS =
        "CREATE TABLE IF NOT EXISTS nrm_region_stats (" +
        "shop_id VARCHAR(64) NOT NULL," +
        "owner_uuid VARCHAR(36) NOT NULL," +
        "enters BIGINT NOT NULL DEFAULT 0," +
        "leaves BIGINT NOT NULL DEFAULT 0," +
        "updated_at BIGINT NOT NULL DEFAULT 0," +
        "PRIMARY KEY (shop_id, owner_uuid)," +
        "INDEX idx_nrm_region_stats_shop (shop_id)" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    // --- Subleases ---
    private static final String COMPAT_SUBLEASES =
        "CREATE TABLE IF NOT EXISTS nrm_subleases (" +
        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "shop_id TEXT NOT NULL," +
        "sub_region_id TEXT NOT NULL," +
        "status TEXT NOT NULL," +
        "pending_price REAL," +
        "pending_days INTEGER," +
        "owner_uuid TEXT NOT NULL," +
        "tenant_uuid TEXT NOT NULL," +
        "rent_price REAL NOT NULL," +
        "rent_period_sec INTEGER NOT NULL," +
        "expires_at INTEGER NOT NULL," +
        "created_at INTEGER NOT NULL" +
        ")";

    /**
     * Each sublease gets an auto-increment id, so the same sub-region may appear in several rows
     * over time. pending_price and pending_days are the only nullable value columns. The shop,
     * sub-region, owner and tenant indexes each serve lookups on that column alone.
     */
    private static final String MYSQL_SUBLEASES =
        "CREATE TABLE IF NOT EXISTS nrm_subleases (" +
        "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY," +
        "shop_id VARCHAR(64) NOT NULL," +
        "sub_region_id VARCHAR(64) NOT NULL," +
        "status VARCHAR(24) NOT NULL," +
        "pending_price DOUBLE NULL," +
        "pending_days INT NULL," +
        "owner_uuid VARCHAR(36) NOT NULL," +
        "tenant_uuid VARCHAR(36) NOT NULL," +
        "rent_price DOUBLE NOT NULL," +
        "rent_period_sec BIGINT NOT NULL," +
        "expires_at BIGINT NOT NULL," +
        "created_at BIGINT NOT NULL," +
        "INDEX idx_nrm_subleases_shop (shop_id)," +
        "INDEX idx_nrm_subleases_sub (sub_region_id)," +
        "INDEX idx_nrm_subleases_owner (owner_uuid)," +
        "INDEX idx_nrm_subleases_tenant (tenant_uuid)" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_SUBLEASE_REGIONS =
        "CREATE TABLE IF NOT EXISTS nrm_sublease_regions (" +
        "region_id TEXT PRIMARY KEY," +
        "shop_id TEXT NOT NULL," +
        "name TEXT NOT NULL," +
        "world TEXT NOT NULL," +
        "created_at INTEGER NOT NULL" +
        ")";

    /**
     * Keyed by region_id, so a given sub-region id belongs to at most one shop. The shop index
     * serves listing all sub-regions of a shop.
     */
    private static final String MYSQL_SUBLEASE_REGIONS =
        "CREATE TABLE IF NOT EXISTS nrm_sublease_regions (" +
        "region_id VARCHAR(64) PRIMARY KEY," +
        "shop_id VARCHAR(64) NOT NULL," +
        "name VARCHAR(64) NOT NULL," +
        "world VARCHAR(64) NOT NULL," +
        "created_at BIGINT NOT NULL," +
        "INDEX idx_nrm_sublease_shop (shop_id)" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_SUBLEASE_INVITES =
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
        ")";

    /**
     * Invites store the term as whole days in rent_days, whereas sublease rows store it as seconds
     * in rent_period_sec. Code moving an invite into a sublease has to convert between the two.
     * Indexes cover pending invites by tenant and by shop.
     */
    private static final String MYSQL_SUBLEASE_INVITES =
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
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_RENTER_FLAG_OVERRIDES =
        "CREATE TABLE IF NOT EXISTS nrm_renter_flag_overrides (" +
        "contract_id INTEGER NOT NULL," +
        "region_id TEXT NOT NULL," +
        "flag_key TEXT NOT NULL," +
        "flag_value TEXT NOT NULL," +
        "updated_at INTEGER NOT NULL," +
        "PRIMARY KEY (contract_id, region_id, flag_key)" +
        ")";

    /**
     * Overrides here are keyed by a numeric contract_id rather than a listing id. This allows one
     * value per flag per region per contract. The extra region index covers lookups that do not
     * start from the contract.
     */
    private static final String MYSQL_RENTER_FLAG_OVERRIDES =
        "CREATE TABLE IF NOT EXISTS nrm_renter_flag_overrides (" +
        "contract_id BIGINT NOT NULL," +
        "region_id VARCHAR(64) NOT NULL," +
        "flag_key VARCHAR(64) NOT NULL," +
        "flag_value VARCHAR(255) NOT NULL," +
        "updated_at BIGINT NOT NULL DEFAULT 0," +
        "PRIMARY KEY (contract_id, region_id, flag_key)," +
        "INDEX idx_nrm_rfo_region (region_id)" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String COMPAT_RENTER_FLAG_ALLOWED =
        "CREATE TABLE IF NOT EXISTS nrm_renter_flag_allowed (" +
        "listing_id TEXT NOT NULL," +
        "region_id TEXT NOT NULL," +
        "flag_key TEXT NOT NULL," +
        "PRIMARY KEY (listing_id, region_id, flag_key)" +
        ")";

    /**
     * The row has no value column; its presence alone marks a flag key as allowed for that listing
     * and region, and deleting it withdraws the permission.
     */
    private static final String MYSQL_RENTER_FLAG_ALLOWED =
        "CREATE TABLE IF NOT EXISTS nrm_renter_flag_allowed (" +
        "listing_id VARCHAR(64) NOT NULL," +
        "region_id VARCHAR(64) NOT NULL," +
        "flag_key VARCHAR(64) NOT NULL," +
        "PRIMARY KEY (listing_id, region_id, flag_key)," +
        "INDEX idx_nrm_rfa_listing (listing_id)," +
        "INDEX idx_nrm_rfa_region (region_id)" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    /**
     * Holds only static members, so the private constructor blocks instances.
     */
    private Schema() {}

    /**
     * Must run before any code reads or writes these tables. It can be called more than once,
     * since existing tables are skipped, but it never alters the columns of a table that already
     * exists. Such changes are left to SchemaMigrator.
     */
    public static void ensure(Database db) {
        // try-with-resources closes the connection only after every statement and the migration
        // have finished, so the migrator's work shares this connection's lifetime.
        try (Connection c = db.getConnection()) {
            c.getMetaData();
            // Only the MySQL schema is created, whatever the JDBC URL says.
            boolean mysql = true;
            // One Statement is reused for all DDL and then passed on to the migrator, which
            // therefore must not close it.
            try (Statement st = c.createStatement()) {
                // Statements run one at a time in this order. If one fails, the remaining ones are
                // not run, but tables already created stay, because MySQL commits each CREATE
                // TABLE implicitly.
                st.executeUpdate(MYSQL_SCHEMA_VERSION);
                st.executeUpdate(MYSQL_TEMPLATES);
                st.executeUpdate(MYSQL_PRICE_PLANS);
                st.executeUpdate(MYSQL_LISTINGS);
                st.executeUpdate(MYSQL_HIGHWAY);
                st.executeUpdate(MYSQL_BRANCHES);
                st.executeUpdate(MYSQL_SHOP_POINTS);
                st.executeUpdate(MYSQL_SIGN_MARKERS);
                st.executeUpdate(MYSQL_AUCTIONS);
                st.executeUpdate(MYSQL_BIDS);
                st.executeUpdate(MYSQL_HOTEL_BLOCKS);
                st.executeUpdate(MYSQL_MEMBERS);
                st.executeUpdate(MYSQL_FLAG_OVERRIDES);
                st.executeUpdate(MYSQL_RENTER_FLAG_OVERRIDES);
                st.executeUpdate(MYSQL_RENTER_FLAG_ALLOWED);
                st.executeUpdate(MYSQL_SNAPSHOTS);
                st.executeUpdate(MYSQL_AUDIT);
                st.executeUpdate(MYSQL_REGION_STATS);
                st.executeUpdate(MYSQL_SUBLEASES);
                st.executeUpdate(MYSQL_SUBLEASE_REGIONS);
                st.executeUpdate(MYSQL_SUBLEASE_INVITES);
                // Отдельные MySQL-only таблицы (compat-аналогов нет).
                st.executeUpdate(MYSQL_SHOP_WAYPOINTS);
                st.executeUpdate(MYSQL_SHOP_SIGN_STATE);
                st.executeUpdate(MYSQL_SHOP_RESET_POLICY);
                st.executeUpdate(MYSQL_REMINDERS);
                // Runs last, after every table above exists, so migration steps can assume those
                // tables are present. It receives the mysql flag, which is always true here.
                SchemaMigrator.migrate(db, c, st, mysql);
            }
        } catch (Exception e) {
            // Checked SQL errors and runtime errors alike are wrapped, so callers see one
            // unchecked exception type with the original kept as its cause.
            throw new RuntimeException("Failed to ensure DB schema", e);
        }
    }

    private static boolean isMySql(DatabaseMetaData md) {
        try {
            String url = md.getURL();
            if (url == null) return false;
            String u = url.toLowerCase();
            return u.startsWith("jdbc:mysql:") || u.startsWith("jdbc:mariadb:");
        } catch (Exception e) {
            return false;
        }
    }
}
