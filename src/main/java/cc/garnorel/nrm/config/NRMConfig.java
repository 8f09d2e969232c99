/*
 * Reads the plugin's YAML configuration into one immutable tree of records that the rest of the
 * plugin uses as its settings. load reloads the file and first renames a legacy flagGroups section
 * to settingsGroups. It then reads each section through a private reader that applies defaults,
 * clamps and legacy key fallbacks. Config edits made during load are written back with saveConfig.
 * A few records also carry small derived helpers: a JDBC URL, zMenu inventory paths, and hour or
 * day values turned into seconds.
 */
package cc.garnorel.nrm.config;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;
import cc.garnorel.nrm.util.SchedulerCompat;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Color;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Snapshot of every setting read by load. Nested records group related keys, and the maps are
 * keyed by the section ids found in the file.
 */
public record NRMConfig(
        String language,
        LanguageOptions languageOptions,
        Economy economy,
        Database database,
        Shops shops,
        ShopTeleport shopTeleport,
        BrowseGui browseGui,
        GuiMenus guiMenus,
        Defaults defaults,
        SpawnAccess spawnAccess,
        PathTracing pathTracing,
        Visual visual,
        Map<String, DetectGroup> detectGroups,
        Map<String, TemplateDefaults> templateDefaults,
        Map<String, SettingsGroup> settingsGroups,
        Map<String, EntityProfile> entityProfiles,
        Map<String, LimitGroup> limitGroups,
        RenewPolicy renewPolicy,
        Inactivity inactivity,
        OwnerAuction ownerAuction,
        SchematicReset schematicReset
) {
    /**
     * The order of steps matters. Migration runs before anything reads settingsGroups. Shops is
     * read before detect groups because its pad and prefix are their defaults.
     * ensureDefaultSettingsGroups writes into cfg before readSettingsGroups reads it. Save calls
     * happen only when the in-memory config was actually changed.
     */
    public static NRMConfig load(NexusRegionManagerPlugin plugin) {
        plugin.reloadConfig();
        FileConfiguration cfg = plugin.getConfig();
        // Runs first so every later read sees settingsGroups rather than flagGroups. The save
        // persists the rewritten section at once.
        boolean migrated = migrateFlagGroups(cfg);
        if (migrated) {
            plugin.saveConfig();
        }

        // Backfill missing defaults.
        new cc.garnorel.nrm.config.ConfigBackfillService(plugin).backfill();

        Logger log = plugin.getLogger();

        String language = readLanguage(cfg);
        LanguageOptions languageOptions = readLanguageOptions(cfg);
        Economy economy = readEconomy(cfg);
        Database database = readDatabase(cfg);
        Shops shops = readShops(cfg);
        ShopTeleport shopTeleport = readShopTeleport(cfg);
        BrowseGui browseGui = readBrowseGui(cfg);
        GuiMenus guiMenus = readGuiMenus(cfg);
        Defaults defaults = readDefaults(cfg);
        SpawnAccess spawnAccess = readSpawnAccess(cfg);
        PathTracing pathTracing = readPathTracing(cfg);
        Visual visual = readVisual(cfg);
        Map<String, DetectGroup> detectGroups = readDetectGroups(cfg, shops);
        Map<String, TemplateDefaults> templateDefaults = readTemplateDefaults(cfg);
        // This edits cfg in memory only. Saving is held back until all readers have finished, so
        // the file is written at most once here.
        boolean settingsGroupsChanged = ensureDefaultSettingsGroups(cfg);
        Map<String, SettingsGroup> settingsGroups = readSettingsGroups(cfg);
        Map<String, EntityProfile> entityProfiles = readEntityProfiles(cfg);
        Map<String, LimitGroup> limitGroups = readLimitGroups(cfg);
        RenewPolicy renewPolicy = readRenewPolicy(cfg);
        Inactivity inactivity = readInactivity(cfg);
        OwnerAuction ownerAuction = readOwnerAuction(cfg);
        SchematicReset schematicReset = readSchematicReset(cfg);
        if (settingsGroupsChanged) {
            plugin.saveConfig();
        }

        // The database label reflects only mysql.enabled. It does not check whether a usable JDBC
        // URL could be built.
        log.fine("NRM config loaded. Economy=" + economy.provider() + " DB=" + (database.mysql().enabled() ? "MYSQL" : "JSON"));
        return new NRMConfig(language, languageOptions, economy, database, shops, shopTeleport, browseGui, guiMenus, defaults, spawnAccess, pathTracing, visual, detectGroups, templateDefaults, settingsGroups, entityProfiles, limitGroups, renewPolicy, inactivity, ownerAuction, schematicReset);
    }

    /**
     * Returns the world only in Radius mode. In WorldGuard region mode there is no fixed world, so
     * callers receive null.
     */
    public String spawnWorld() {
        if (spawnAccess instanceof SpawnAccess.Radius r) {
            return r.world();
        }
        return null;
    }

    public record Economy(String provider, String defaultCurrencyId) {}
    public record LanguageOptions(boolean backfillMissingKeys, boolean writeRuntimeDiscoveredKeys) {}

    public record Database(Mysql mysql, JsonFallback json) {
        public record Mysql(
                boolean enabled,
                String host,
                int port,
                String database,
                String jdbcUrl,
                String username,
                String password,
                int poolSize
        ) {
            public String effectiveJdbcUrl() {
                if (jdbcUrl != null && !jdbcUrl.isBlank()) return jdbcUrl;
                if (host == null || host.isBlank() || database == null || database.isBlank()) return "";
                int p = port <= 0 ? 3306 : port;
                return "jdbc:mysql://" + host + ":" + p + "/" + database + "?serverTimezone=UTC";
            }
        }

        public record JsonFallback(String file) {}
    }

    public record Shops(String prefix, int pad, String categoryName) {}
    public record ShopTeleport(boolean enabled, int cooldownSeconds, double cost, String currencyId) {}
    public record BrowseGui(boolean showAuctions, boolean showHelp) {}
    public record GuiMenus(
            String backend,
            boolean fallbackToLegacy,
            boolean installDefaultZMenuTemplates,
            String directory,
            String setupHubFileName,
            String adminManagementFileName,
            String pathTracingFileName,
            String shopAdminManageFileName,
            String shopAdminRegionStatesFileName,
            String adminRegionListFileName,
            String adminRegionDetailsFileName,
            String browseFileName,
            String detailsFileName,
            String manageFileName,
            String entityLimitsFileName,
            String hotelToolsFileName
    ) {
        /**
         * readGuiMenus forces backend to "ZMENU", so a loaded config always reports true here.
         * Null is only possible for records built by other means.
         */
        public boolean zMenuEnabled() {
            return backend != null && backend.equalsIgnoreCase("ZMENU");
        }

        /**
         * Maps a menu key to its configured YAML file name. A null key or any unrecognised key
         * falls back to the setup hub file rather than failing.
         */
        public String fileName(String menuKey) {
            if (menuKey == null) return setupHubFileName;
            return switch (menuKey) {
                case "setupHub" -> setupHubFileName;
                case "adminManagement" -> adminManagementFileName;
                case "pathTracing" -> pathTracingFileName;
                case "shopAdminManage" -> shopAdminManageFileName;
                case "shopAdminRegionStates" -> shopAdminRegionStatesFileName;
                case "adminRegionList" -> adminRegionListFileName;
                case "adminRegionDetails" -> adminRegionDetailsFileName;
                case "browse" -> browseFileName;
                case "details" -> detailsFileName;
                case "manage" -> manageFileName;
                case "entityLimits" -> entityLimitsFileName;
                case "hotelTools" -> hotelToolsFileName;
                default -> setupHubFileName;
            };
        }

        /**
         * Combines the key lookup with inventoryName, so an unknown key yields the setup hub
         * inventory path.
         */
        public String inventoryNameFor(String menuKey) {
            return inventoryName(fileName(menuKey));
        }

        public String setupHubInventory() { return inventoryName(setupHubFileName); }
        public String adminManagementInventory() { return inventoryName(adminManagementFileName); }
        public String pathTracingInventory() { return inventoryName(pathTracingFileName); }
        public String shopAdminManageInventory() { return inventoryName(shopAdminManageFileName); }
        public String shopAdminRegionStatesInventory() { return inventoryName(shopAdminRegionStatesFileName); }
        public String adminRegionListInventory() { return inventoryName(adminRegionListFileName); }
        public String adminRegionDetailsInventory() { return inventoryName(adminRegionDetailsFileName); }
        public String browseInventory() { return inventoryName(browseFileName); }
        public String detailsInventory() { return inventoryName(detailsFileName); }
        public String manageInventory() { return inventoryName(manageFileName); }
        public String entityLimitsInventory() { return inventoryName(entityLimitsFileName); }
        public String hotelToolsInventory() { return inventoryName(hotelToolsFileName); }

        /**
         * Turns a YAML file name into the inventory path zMenu addresses. It normalises
         * backslashes, drops a .yml or .yaml suffix and trims slashes from the directory. For
         * example, directory "/nexusregionmanager/" with "browse.yml" gives
         * "nexusregionmanager/browse". A null file name is treated as setup_hub.yml.
         */
        private String inventoryName(String fileName) {
            String dir = directory == null ? "" : directory.trim().replace('\\', '/');
            String file = fileName == null ? "setup_hub.yml" : fileName.trim().replace('\\', '/');
            if (file.endsWith(".yml")) file = file.substring(0, file.length() - 4);
            if (file.endsWith(".yaml")) file = file.substring(0, file.length() - 5);
            while (dir.startsWith("/")) dir = dir.substring(1);
            while (dir.endsWith("/")) dir = dir.substring(0, dir.length() - 1);
            return dir.isBlank() ? file : dir + "/" + file;
        }
    }
    public record Defaults(String templateId, String settingsGroupId, String entityProfileId) {}
    public record DetectGroup(String id, String prefix, int pad) {}

    /**
     * Sealed, so callers can switch exhaustively over the two modes. readSpawnAccess builds Radius
     * only for mode RADIUS and Region for anything else.
     */
    public sealed interface SpawnAccess permits SpawnAccess.Region, SpawnAccess.Radius {
        record Region(String regionId) implements SpawnAccess {}
        record Radius(String world, double x, double y, double z, double blocks) implements SpawnAccess {}
    }

    // Recording and rendering settings
    public record PathTracing(
            HighwayRecording highway,
            BranchRecording branch,
            Render render
    ) {
        /**
         * Distances are presumably in blocks and intervals in server ticks. None of these values
         * are range-checked when read.
         */
        public record HighwayRecording(double pointStep, double loopRadius, double minDistance, int minPoints, int previewIntervalTicks) {}
        public record BranchRecording(double pointStep, int previewIntervalTicks) {}
        public record Render(int updateIntervalTicks, double particleStep, double minAhead, double maxAhead, int maxParticlesPerTick, int timeoutSeconds, int trailTicks) {}
    }

    /**
     * Per-template settings read from templates.defaults. The flag group and entity profile ids
     * are not checked against the loaded maps.
     */
    public record TemplateDefaults(int regionPriority, String flagGroupId, String entityProfileId, boolean hotel, boolean allowOwnerFlagEdits) {}
    /**
     * baselineFlags holds flag name to value as text. unlockedFlags names the flags that this
     * group leaves open.
     */
    public record SettingsGroup(Map<String, String> baselineFlags, Set<String> unlockedFlags) {}
    public record EntityProfile(int total, Map<String, Integer> perType) {}
    public record LimitGroup(int maxTotal, int maxOwned, int maxRented, int maxLeaseTenantsPerShop, int maxLeaseTenantsTotal) {}
    /**
     * The hour and day fields are plain ints from the config. The helpers widen to long before
     * multiplying, so large inputs cannot overflow int. For example, 30000 days is 2,592,000,000
     * seconds, which is above Integer.MAX_VALUE.
     */
    public record Inactivity(int inactiveDays, int auctionHours, int ownerConfirmHours, double startDiscountPct) {
        /**
         * Recomputed from the current clock on every call. With inactiveDays 7 the result is now
         * minus 604800 seconds.
         */
        public long inactiveCutoffEpochSec() { return Instant.now().getEpochSecond() - ((long) inactiveDays * 86400L); }
        public long auctionDurationSeconds() { return (long) auctionHours * 3600L; }
        public long ownerConfirmSeconds() { return (long) ownerConfirmHours * 3600L; }
    }
    /**
     * readOwnerAuction has already raised durationHours to at least 7, so durationSeconds is at
     * least 25200 for loaded configs.
     */
    public record OwnerAuction(int durationHours) {
        public long durationSeconds() { return (long) durationHours * 3600L; }
    }
    public record SchematicReset(
            boolean enabled,
            boolean captureOnPublish,
            boolean resetOnRelist,
            boolean inactivityNoBidRepublish,
            boolean allowOwnerReset,
            boolean allowTenantReset
    ) {}

    /**
     * remindersHours is never empty after readRenewPolicy. When the built-in default is used it is
     * an immutable list.
     */
    public record RenewPolicy(
            int windowDays,
            List<Integer> remindersHours,
            int graceHours,
            boolean autoRenew,
            int catchUpMaxPeriods,
            String onFailure
    ) {}

    /**
     * Direct field reads on the Economy record, kept as shortcuts so callers need not go through
     * economy().
     */
    public String economyProvider() { return economy.provider; }
    public String defaultCurrencyId() { return economy.defaultCurrencyId; }

    private static String readLanguage(FileConfiguration cfg) {
        // locale.default takes precedence over the older top-level language key, with "english" as
        // the last default. The result is trimmed and lowercased, so " English " becomes
        // "english".
        String lang = cfg.getString("locale.default", cfg.getString("language", "english"));
        if (lang == null || lang.isBlank()) {
            return "english";
        }
        return lang.trim().toLowerCase(Locale.ROOT);
    }

    private static LanguageOptions readLanguageOptions(FileConfiguration cfg) {
        boolean backfill = cfg.getBoolean("locale.backfillMissingKeys", false);
        boolean writeDiscovered = cfg.getBoolean("locale.writeRuntimeDiscoveredKeys", false);
        return new LanguageOptions(backfill, writeDiscovered);
    }

    private static Economy readEconomy(FileConfiguration cfg) {
        // The default provider depends on whether the server runs Folia. A configured value is
        // taken as written, with no trimming, case change or validation here.
        String provider = cfg.getString(
                "economy.provider",
                SchedulerCompat.isFolia() ? "NONE" : "EXCELLENTECONOMY"
        );
        String defaultCurrencyId = cfg.getString("economy.defaultCurrencyId", "money");
        if (defaultCurrencyId == null || defaultCurrencyId.isBlank()) {
            defaultCurrencyId = "money";
        }
        return new Economy(provider, defaultCurrencyId);
    }

    /**
     * A nested database.mysql.* value is consulted only while the flat value still equals its
     * default: false, blank, 3306 or 10. As a result, an explicit flat port of 3306 can still be
     * replaced by a nested port. For example, mysql.port 3306 with database.mysql.port 3307 yields
     * 3307.
     */
    private static Database readDatabase(FileConfiguration cfg) {
        // Flat mysql.* keys first; nested database.mysql.* keys are used as a fallback.
        boolean mysqlEnabled = cfg.getBoolean("mysql.enabled", false);
        String mysqlHost = cfg.getString("mysql.host", "");
        int mysqlPort = cfg.getInt("mysql.port", 3306);
        String mysqlDatabase = cfg.getString("mysql.database", "");
        String mysqlJdbcUrl = cfg.getString("mysql.jdbcUrl", "");
        String mysqlUser = cfg.getString("mysql.username", "");
        String mysqlPass = cfg.getString("mysql.password", "");
        int mysqlPool = cfg.getInt("mysql.poolSize", 10);

        if (!mysqlEnabled) mysqlEnabled = cfg.getBoolean("database.mysql.enabled", false);
        if (mysqlHost.isBlank()) mysqlHost = cfg.getString("database.mysql.host", mysqlHost);
        if (mysqlPort == 3306) mysqlPort = cfg.getInt("database.mysql.port", mysqlPort);
        if (mysqlDatabase.isBlank()) mysqlDatabase = cfg.getString("database.mysql.database", mysqlDatabase);
        if (mysqlJdbcUrl.isBlank()) mysqlJdbcUrl = cfg.getString("database.mysql.jdbcUrl", mysqlJdbcUrl);
        if (mysqlUser.isBlank()) mysqlUser = cfg.getString("database.mysql.username", mysqlUser);
        if (mysqlPass.isBlank()) mysqlPass = cfg.getString("database.mysql.password", mysqlPass);
        if (mysqlPool == 10) mysqlPool = cfg.getInt("database.mysql.poolSize", mysqlPool);

        // A blank or missing json.file falls back to "fallback.json".
        String jsonFile = cfg.getString("json.file", "fallback.json");
        if (jsonFile == null || jsonFile.isBlank()) jsonFile = "fallback.json";

        Database.JsonFallback json = new Database.JsonFallback(jsonFile);
        Database.Mysql mysql = new Database.Mysql(mysqlEnabled, mysqlHost, mysqlPort, mysqlDatabase, mysqlJdbcUrl, mysqlUser, mysqlPass, mysqlPool);
        return new Database(mysql, json);
    }

    /**
     * Values are taken without validation. pad is later the default padding for detect groups, and
     * prefix and pad form the fallback "shop" group.
     */
    private static Shops readShops(FileConfiguration cfg) {
        return new Shops(
                cfg.getString("shops.prefix", "shop"),
                cfg.getInt("shops.pad", 2),
                cfg.getString("shops.categoryName", "Shops")
        );
    }

    private static ShopTeleport readShopTeleport(FileConfiguration cfg) {
        boolean enabled = cfg.getBoolean("shopTeleport.enabled", true);
        // Negative cooldown and cost are clamped to zero. The currency id is trimmed, and an empty
        // id is kept as an empty string.
        int cooldownSeconds = Math.max(0, cfg.getInt("shopTeleport.cooldownSeconds", 0));
        double cost = Math.max(0.0D, cfg.getDouble("shopTeleport.cost", 0.0D));
        String currencyId = cfg.getString("shopTeleport.currencyId", "");
        if (currencyId == null) currencyId = "";
        return new ShopTeleport(enabled, cooldownSeconds, cost, currencyId.trim());
    }

    private static BrowseGui readBrowseGui(FileConfiguration cfg) {
        boolean showAuctions = cfg.getBoolean("browseGui.showAuctions", true);
        boolean showHelp = cfg.getBoolean("browseGui.showHelp", true);
        return new BrowseGui(showAuctions, showHelp);
    }

    private static GuiMenus readGuiMenus(FileConfiguration cfg) {
        // gui.backend is preferred over the older gui.menuBackend. Whatever the value, it ends up
        // as "ZMENU", because no other backend is accepted.
        String backend = cfg.getString("gui.backend", cfg.getString("gui.menuBackend", "ZMENU"));
        if (backend == null || backend.isBlank()) backend = "ZMENU";
        backend = backend.trim().toUpperCase(Locale.ROOT);
        if (!backend.equals("ZMENU")) backend = "ZMENU";

        boolean fallback = cfg.getBoolean("gui.zmenu.fallbackToLegacy", false);
        boolean installTemplates = cfg.getBoolean("gui.zmenu.installDefaultTemplates", true);
        String directory = cfg.getString("gui.zmenu.directory", null);

        // The default is null, not a file name. This lets the legacy setupHub inventory path below
        // be detected.
        String setupHubFile = cfg.getString("gui.zmenu.files.setupHub", null);
        String adminManagementFile = cfg.getString("gui.zmenu.files.adminManagement", "admin_management.yml");
        String pathTracingFile = cfg.getString("gui.zmenu.files.pathTracing", "path_tracing.yml");
        String shopAdminManageFile = cfg.getString("gui.zmenu.files.shopAdminManage", "shop_admin_manage.yml");
        String shopAdminRegionStatesFile = cfg.getString("gui.zmenu.files.shopAdminRegionStates", "shop_admin_region_states.yml");
        String adminRegionListFile = cfg.getString("gui.zmenu.files.adminRegionList", "admin_region_list.yml");
        String adminRegionDetailsFile = cfg.getString("gui.zmenu.files.adminRegionDetails", "admin_region_details.yml");
        String browseFile = cfg.getString("gui.zmenu.files.browse", "browse.yml");
        String detailsFile = cfg.getString("gui.zmenu.files.details", "details.yml");
        String manageFile = cfg.getString("gui.zmenu.files.manage", "manage.yml");
        String entityLimitsFile = cfg.getString("gui.zmenu.files.entityLimits", "entity_limits.yml");
        String hotelToolsFile = cfg.getString("gui.zmenu.files.hotelTools", "hotel_tools.yml");

        // Backward compatibility: old configs stored gui.zmenu.menus.setupHub as an inventory path.
        if (setupHubFile == null || setupHubFile.isBlank()) {
            // Older configs stored an inventory path such as "nexusregionmanager/setup_hub". Its
            // last segment becomes the file name and the rest becomes the directory. The directory
            // is taken from it only when gui.zmenu.directory is unset.
            String legacyInventory = cfg.getString("gui.zmenu.menus.setupHub", "nexusregionmanager/setup_hub");
            setupHubFile = fileNameFromInventoryName(legacyInventory);
            if (directory == null || directory.isBlank()) {
                directory = directoryFromInventoryName(legacyInventory);
            }
        }

        // Every name passes through the same cleaners. Blank, traversing or path-bearing values
        // are reduced to a bare .yml or .yaml file name, or replaced by the default.
        directory = cleanRelativeDirectory(directory, "nexusregionmanager");
        setupHubFile = cleanYamlFileName(setupHubFile, "setup_hub.yml");
        adminManagementFile = cleanYamlFileName(adminManagementFile, "admin_management.yml");
        pathTracingFile = cleanYamlFileName(pathTracingFile, "path_tracing.yml");
        shopAdminManageFile = cleanYamlFileName(shopAdminManageFile, "shop_admin_manage.yml");
        shopAdminRegionStatesFile = cleanYamlFileName(shopAdminRegionStatesFile, "shop_admin_region_states.yml");
        adminRegionListFile = cleanYamlFileName(adminRegionListFile, "admin_region_list.yml");
        adminRegionDetailsFile = cleanYamlFileName(adminRegionDetailsFile, "admin_region_details.yml");
        browseFile = cleanYamlFileName(browseFile, "browse.yml");
        detailsFile = cleanYamlFileName(detailsFile, "details.yml");
        manageFile = cleanYamlFileName(manageFile, "manage.yml");
        entityLimitsFile = cleanYamlFileName(entityLimitsFile, "entity_limits.yml");
        hotelToolsFile = cleanYamlFileName(hotelToolsFile, "hotel_tools.yml");

        return new GuiMenus(backend, fallback, installTemplates, directory, setupHubFile, adminManagementFile, pathTracingFile, shopAdminManageFile, shopAdminRegionStatesFile, adminRegionListFile, adminRegionDetailsFile, browseFile, detailsFile, manageFile, entityLimitsFile, hotelToolsFile);
    }

    /**
     * Returns everything before the last slash. A path without a slash, or a blank one, gives the
     * default "nexusregionmanager".
     */
    private static String directoryFromInventoryName(String inventoryName) {
        if (inventoryName == null || inventoryName.isBlank()) return "nexusregionmanager";
        String clean = inventoryName.trim().replace('\\', '/');
        int idx = clean.lastIndexOf('/');
        return idx < 0 ? "nexusregionmanager" : clean.substring(0, idx);
    }

    /**
     * Keeps only the last path segment and passes it to cleanYamlFileName.
     * "nexusregionmanager/setup_hub" therefore becomes "setup_hub.yml".
     */
    private static String fileNameFromInventoryName(String inventoryName) {
        if (inventoryName == null || inventoryName.isBlank()) return "setup_hub.yml";
        String clean = inventoryName.trim().replace('\\', '/');
        int idx = clean.lastIndexOf('/');
        String file = idx < 0 ? clean : clean.substring(idx + 1);
        return cleanYamlFileName(file, "setup_hub.yml");
    }

    /**
     * Normalises a directory to a relative form with forward slashes and no leading or trailing
     * slash. For example, "\menus\nrm\" becomes "menus/nrm". Any value containing ".." is replaced
     * by the fallback, as is one that is empty after trimming.
     */
    private static String cleanRelativeDirectory(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        String clean = value.trim().replace('\\', '/');
        while (clean.startsWith("/")) clean = clean.substring(1);
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        if (clean.isBlank() || clean.contains("..")) return fallback;
        return clean;
    }

    /**
     * Reduces a value to its final path segment and makes sure it ends in .yml or .yaml. For
     * example, "sub/browse" becomes "browse.yml". Any name containing "..", even inside it, is
     * replaced by the fallback.
     */
    private static String cleanYamlFileName(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        String clean = value.trim().replace('\\', '/');
        int idx = clean.lastIndexOf('/');
        if (idx >= 0) clean = clean.substring(idx + 1);
        if (clean.isBlank() || clean.contains("..")) return fallback;
        if (!clean.endsWith(".yml") && !clean.endsWith(".yaml")) clean = clean + ".yml";
        return clean;
    }

    private static SpawnAccess readSpawnAccess(FileConfiguration cfg) {
        // Uppercases with the default locale, not Locale.ROOT. Any mode other than RADIUS,
        // including a typo, selects WorldGuard region mode.
        String mode = cfg.getString("spawnAccess.mode", "WORLDGUARD_REGION").toUpperCase();
        if (mode.equals("RADIUS")) {
            return new SpawnAccess.Radius(
                    cfg.getString("spawnAccess.radius.world", "world"),
                    cfg.getDouble("spawnAccess.radius.x", 0.0),
                    cfg.getDouble("spawnAccess.radius.y", 64.0),
                    cfg.getDouble("spawnAccess.radius.z", 0.0),
                    cfg.getDouble("spawnAccess.radius.blocks", 32.0)
            );
        }
        return new SpawnAccess.Region(cfg.getString("spawnAccess.regionId", "spawn"));
    }

    /**
     * All values come straight from the config with fixed defaults. Nothing here enforces minAhead
     * ≤ maxAhead or positive steps and intervals.
     */
    private static PathTracing readPathTracing(FileConfiguration cfg) {
        double hStep = cfg.getDouble("pathTracing.highway.pointStep", 0.75);
        double loopRadius = cfg.getDouble("pathTracing.highway.loopRadius", 2.5);
        double minDist = cfg.getDouble("pathTracing.highway.minDistance", 30.0);
        int minPoints = cfg.getInt("pathTracing.highway.minPoints", 40);
        int hPreview = cfg.getInt("pathTracing.highway.previewIntervalTicks", 10);

        double bStep = cfg.getDouble("pathTracing.branch.pointStep", 0.75);
        int bPreview = cfg.getInt("pathTracing.branch.previewIntervalTicks", 10);

        int upd = cfg.getInt("pathTracing.render.updateIntervalTicks", 6);
        double pStep = cfg.getDouble("pathTracing.render.particleStep", 0.8);
        double minAhead = cfg.getDouble("pathTracing.render.minAhead", 2.0);
        double maxAhead = cfg.getDouble("pathTracing.render.maxAhead", 20.0);
        int maxParticles = cfg.getInt("pathTracing.render.maxParticlesPerTick", 120);
        int timeout = cfg.getInt("pathTracing.render.timeoutSeconds", 90);
        int trailTicks = cfg.getInt("pathTracing.render.trailTicks", 40);

        return new PathTracing(
                new PathTracing.HighwayRecording(hStep, loopRadius, minDist, minPoints, hPreview),
                new PathTracing.BranchRecording(bStep, bPreview),
                new PathTracing.Render(upd, pStep, minAhead, maxAhead, maxParticles, timeout, trailTicks)
        );
    }

    /**
     * Ids are returned as configured. They are not checked against the template, settings group or
     * entity profile maps.
     */
    private static Defaults readDefaults(FileConfiguration cfg) {
        String templateId = cfg.getString("defaults.templateId", "shop_default");
        String settingsGroupId = cfg.getString("defaults.settingsGroupId", "settings_default");
        String entityProfileId = cfg.getString("defaults.entityProfileId", "shop_light");
        return new Defaults(templateId, settingsGroupId, entityProfileId);
    }

    /**
     * Keys keep their configured case. Entries under templates.defaults that are not sections are
     * skipped, and a missing section gives an empty map.
     */
    private static Map<String, TemplateDefaults> readTemplateDefaults(FileConfiguration cfg) {
        Map<String, TemplateDefaults> out = new HashMap<>();
        ConfigurationSection sec = cfg.getConfigurationSection("templates.defaults");
        if (sec == null) return out;

        for (String key : sec.getKeys(false)) {
            ConfigurationSection t = sec.getConfigurationSection(key);
            if (t == null) continue;
            out.put(key, new TemplateDefaults(
                    t.getInt("regionPriority", 50),
                    t.getString("flagGroupId", "settings_default"),
                    t.getString("entityProfileId", "shop_light"),
                    t.getBoolean("hotel", false),
                    t.getBoolean("allowOwnerFlagEdits", true)
            ));
        }
        return out;
    }

    /**
     * Acts only when settingsGroups is absent and flagGroups exists. For each group it copies the
     * baseline entries and the unlocked list, and any other keys in a group are dropped. It
     * returns true so load saves the rewritten file.
     */
    private static boolean migrateFlagGroups(FileConfiguration cfg) {
        ConfigurationSection legacy = cfg.getConfigurationSection("flagGroups");
        ConfigurationSection current = cfg.getConfigurationSection("settingsGroups");
        if (current != null || legacy == null) return false;

        // Migrate legacy key name -> new key name
        cfg.createSection("settingsGroups");
        current = cfg.getConfigurationSection("settingsGroups");
        if (current == null) return false;

        for (String id : legacy.getKeys(false)) {
            ConfigurationSection src = legacy.getConfigurationSection(id);
            if (src == null) continue;
            ConfigurationSection dst = current.createSection(id);

            ConfigurationSection base = src.getConfigurationSection("baseline");
            if (base != null) {
                ConfigurationSection dstBase = dst.createSection("baseline");
                for (String k : base.getKeys(false)) {
                    dstBase.set(k, base.get(k));
                }
            }
            dst.set("unlocked", src.getStringList("unlocked"));
        }

        // Remove the legacy section.
        cfg.set("flagGroups", null);
        return true;
    }

    /**
     * Baseline values are stringified with String.valueOf, so a YAML boolean true becomes "true".
     * Group ids keep their case, but settings_default is matched ignoring case when deciding
     * whether to substitute built-in defaults.
     */
    private static Map<String, SettingsGroup> readSettingsGroups(FileConfiguration cfg) {
        Map<String, SettingsGroup> out = new HashMap<>();
        ConfigurationSection sec = cfg.getConfigurationSection("settingsGroups");
        if (sec == null) {
            // No settings groups configured: synthesize the default group.
            out.put("settings_default", defaultSettingsGroup());
            return out;
        }

        for (String id : sec.getKeys(false)) {
            ConfigurationSection fg = sec.getConfigurationSection(id);
            if (fg == null) continue;

            Map<String, String> baseline = new HashMap<>();
            ConfigurationSection base = fg.getConfigurationSection("baseline");
            if (base != null) {
                // Only direct children are read. A nested section under baseline would be stored
                // as its string form.
                for (String f : base.getKeys(false)) baseline.put(f, String.valueOf(base.get(f)));
            }

            Set<String> unlocked = new HashSet<>(fg.getStringList("unlocked"));

            SettingsGroup g = new SettingsGroup(baseline, unlocked);
            // An empty settings_default falls back to the built-in defaults.
            if (id.equalsIgnoreCase("settings_default") && baseline.isEmpty() && unlocked.isEmpty()) {
                g = defaultSettingsGroup();
            }
            out.put(id, g);
        }

        return out;
    }

    /**
     * Ensures there is a usable settings_default group in the config.
     * Returns true if the config had to be changed.
     */
    private static boolean ensureDefaultSettingsGroups(FileConfiguration cfg) {
        // Repairs settings_default in place in three steps. First it seeds settings_default from a
        // legacy shop_default group if one exists. It then fills an empty baseline and an empty
        // unlocked list independently. For example, a group with baseline flags but no unlocked
        // list only gains the seven default unlocked flags.
        boolean changed = false;

        ConfigurationSection sec = cfg.getConfigurationSection("settingsGroups");
        if (sec == null) {
            cfg.createSection("settingsGroups");
            sec = cfg.getConfigurationSection("settingsGroups");
            changed = true;
        }
        if (sec == null) return changed;

        ConfigurationSection defaultGroup = sec.getConfigurationSection("settings_default");
        ConfigurationSection legacyGroup = sec.getConfigurationSection("shop_default");
        if (defaultGroup == null && legacyGroup != null) {
            // Copy the older shop_default group into settings_default.
            defaultGroup = sec.createSection("settings_default");
            ConfigurationSection legacyBase = legacyGroup.getConfigurationSection("baseline");
            // createSection with a map copies the legacy baseline's direct values into the new
            // section.
            if (legacyBase != null) defaultGroup.createSection("baseline", legacyBase.getValues(false));
            defaultGroup.set("unlocked", legacyGroup.getStringList("unlocked"));
            changed = true;
        }
        if (defaultGroup == null) {
            defaultGroup = sec.createSection("settings_default");
            changed = true;
        }

        ConfigurationSection base = defaultGroup.getConfigurationSection("baseline");
        if (base == null) {
            base = defaultGroup.createSection("baseline");
            changed = true;
        }

        // If empty baseline/unlocked, reset to the small known set.
        if (base.getKeys(false).isEmpty()) {
            SettingsGroup def = defaultSettingsGroup();
            for (Map.Entry<String, String> e : def.baselineFlags().entrySet()) {
                base.set(e.getKey(), e.getValue());
            }
            changed = true;
        }

        if (defaultGroup.getStringList("unlocked").isEmpty()) {
            // The list is built from a HashSet, so the order written to the file is unspecified.
            defaultGroup.set("unlocked", new ArrayList<>(defaultSettingsGroup().unlockedFlags()));
            changed = true;
        }

        return changed;
    }

    /**
     * Builds fresh mutable collections on each call, so callers can change the result without
     * affecting later calls. There are nine flags set to deny and seven unlocked flags.
     */
    private static SettingsGroup defaultSettingsGroup() {
        Map<String, String> baseline = new HashMap<>();
        // Explosions
        baseline.put("tnt", "deny");
        baseline.put("creeper-explosion", "deny");
        baseline.put("ghast-fireball", "deny");
        baseline.put("other-explosion", "deny");
        // Fire / lava-fire
        baseline.put("fire-spread", "deny");
        baseline.put("lava-fire", "deny");
        baseline.put("lighter", "deny");
        // Vehicles
        baseline.put("vehicle-place", "deny");
        baseline.put("vehicle-destroy", "deny");

        Set<String> unlocked = new HashSet<>();
        unlocked.add("build");
        unlocked.add("use");
        unlocked.add("chest-access");
        unlocked.add("entry");
        unlocked.add("pvp");
        unlocked.add("mob-spawning");
        unlocked.add("invincible");

        return new SettingsGroup(baseline, unlocked);
    }

    /**
     * total falls back to the older globalMax key, then to 40. Per-type values use getInt without
     * a default, so a non-numeric entry becomes 0.
     */
    private static Map<String, EntityProfile> readEntityProfiles(FileConfiguration cfg) {
        Map<String, EntityProfile> out = new HashMap<>();
        ConfigurationSection sec = cfg.getConfigurationSection("entityProfiles");
        if (sec == null) return out;

        for (String id : sec.getKeys(false)) {
            ConfigurationSection ep = sec.getConfigurationSection(id);
            if (ep == null) continue;

            int total = ep.getInt("total", ep.getInt("globalMax", 40));
            Map<String, Integer> per = new HashMap<>();
            ConfigurationSection perSec = ep.getConfigurationSection("perType");
            if (perSec != null) {
                for (String k : perSec.getKeys(false)) per.put(k, perSec.getInt(k));
            }

            out.put(id, new EntityProfile(total, per));
        }
        return out;
    }

    /**
     * Insertion order is kept: entries from detect.groups come first, then qualifying top-level
     * sections. Ids are lowercased. A detect.groups id overrides a top-level section of the same
     * lowercased name because the top-level loop uses putIfAbsent. Groups with a blank prefix or a
     * pad of zero or below are skipped.
     */
    private static Map<String, DetectGroup> readDetectGroups(FileConfiguration cfg, Shops shops) {
        Map<String, DetectGroup> out = new LinkedHashMap<>();
        ConfigurationSection groups = cfg.getConfigurationSection("detect.groups");
        if (groups != null) {
            for (String id : groups.getKeys(false)) {
                ConfigurationSection g = groups.getConfigurationSection(id);
                if (g == null) continue;
                String prefix = g.getString("prefix", id);
                int pad = g.getInt("pad", shops.pad());
                // Two detect.groups ids differing only in case collapse to one key, and the later
                // one wins.
                String key = id.toLowerCase(Locale.ROOT);
                if (prefix != null && !prefix.isBlank() && pad > 0) {
                    out.put(key, new DetectGroup(key, prefix, pad));
                }
            }
        }

        // Also accept top-level sections with prefix and pad as detect groups, e.g.:
        // africa:
        //   prefix: "Afrika-"
        //   pad: 3
        for (String rootKey : cfg.getKeys(false)) {
            ConfigurationSection sec = cfg.getConfigurationSection(rootKey);
            // shops is excluded because it is already the fallback below. Any other top-level
            // section with a string prefix and a pad key is treated as a group.
            if (sec == null || rootKey.equals("shops") || !isTopLevelDetectGroupSection(sec)) continue;
            String prefix = sec.getString("prefix", "");
            int pad = sec.getInt("pad", -1);
            if (prefix == null || prefix.isBlank() || pad <= 0) continue;
            String key = rootKey.toLowerCase(Locale.ROOT);
            out.putIfAbsent(key, new DetectGroup(key, prefix, pad));
        }

        // This fallback uses shops.prefix and shops.pad as they are. It is used only when no other
        // group qualified.
        if (out.isEmpty()) {
            // Fallback to legacy shops settings (prefix/pad)
            out.put("shop", new DetectGroup("shop", shops.prefix(), shops.pad()));
        }
        return out;
    }

    /**
     * Requires prefix to be a string and pad to be present. Whether pad is positive is checked by
     * the caller.
     */
    private static boolean isTopLevelDetectGroupSection(ConfigurationSection sec) {
        return sec.isString("prefix") && sec.contains("pad");
    }

    /**
     * limits.groups is used if present, otherwise limitGroups. The two layouts are never merged.
     * The lease caps default to -1 and are passed through unchanged.
     */
    private static Map<String, LimitGroup> readLimitGroups(FileConfiguration cfg) {
        Map<String, LimitGroup> out = new HashMap<>();
        // Supports both new config layout (limits.groups) and legacy (limitGroups)
        ConfigurationSection sec = cfg.getConfigurationSection("limits.groups");
        if (sec == null) sec = cfg.getConfigurationSection("limitGroups");
        if (sec == null) return out;

        for (String id : sec.getKeys(false)) {
            ConfigurationSection g = sec.getConfigurationSection(id);
            if (g == null) continue;

            int maxOwned = g.getInt("maxOwned", 1);
            int maxRented = g.getInt("maxRented", 1);
            int maxTotal = g.getInt("maxTotal", -1);
            int maxLeasePerShop = g.getInt("maxLeaseTenantsPerShop", -1);
            int maxLeaseTotal = g.getInt("maxLeaseTenantsTotal", -1);

            // If maxTotal isn't specified, infer it from owned/rented caps.
            if (maxTotal <= 0) {
                int sum = Math.max(0, maxOwned) + Math.max(0, maxRented);
                maxTotal = sum > 0 ? sum : 1;
            }

            out.put(id, new LimitGroup(maxTotal, maxOwned, maxRented, maxLeasePerShop, maxLeaseTotal));
        }
        return out;
    }

    public record Visual(Color amberColor, int borderStep, float borderSize) {}

    /**
     * Defaults give an amber of 255/191/0 when the visual section or a key is missing. borderStep
     * is raised to at least 1 and borderSize to at least 0.5. The colour components are passed to
     * Color.fromRGB without clamping here.
     */
    private static Visual readVisual(FileConfiguration cfg) {
        ConfigurationSection s = cfg.getConfigurationSection("visual");
        int r = s != null ? s.getInt("amber.r", 255) : 255;
        int g = s != null ? s.getInt("amber.g", 191) : 191;
        int b = s != null ? s.getInt("amber.b", 0) : 0;
        int step = s != null ? s.getInt("borderStep", 1) : 1;
        float size = (float) (s != null ? s.getDouble("borderSize", 1.2) : 1.2);
        return new Visual(Color.fromRGB(r, g, b), Math.max(1, step), Math.max(0.5f, size));
    }

    private static RenewPolicy readRenewPolicy(FileConfiguration cfg) {
        // When listing.rent.windowDays exists its value is used. Otherwise the older listing.renew
        // key is used, with a default of 3 days rather than 30.
        int windowDays = cfg.contains("listing.rent.windowDays")
                ? cfg.getInt("listing.rent.windowDays", 30)
                : cfg.getInt("listing.renew.windowDays", 3);

        // getIntegerList returns an empty list when the key is missing. So the rent list is tried
        // first, then the renew list, then 72, 24 and 1 hours.
        List<Integer> reminders = cfg.getIntegerList("listing.rent.remindersHours");
        if (reminders.isEmpty()) {
            reminders = cfg.getIntegerList("listing.renew.remindersHours");
        }
        if (reminders.isEmpty()) {
            reminders = List.of(72, 24, 1); // default
        }
        int graceHours = cfg.getInt("listing.rent.graceHours", 6);
        boolean autoRenew = cfg.getBoolean("listing.rent.autoRenew", false);
        int catchUpMax = cfg.getInt("listing.rent.catchUpMaxPeriods", 3);
        // onFailure is kept as written, without case change or validation.
        String onFailure = cfg.getString("listing.rent.onFailure", "TERMINATE");
        return new RenewPolicy(windowDays, reminders, graceHours, autoRenew, catchUpMax, onFailure);
    }

    private static Inactivity readInactivity(FileConfiguration cfg) {
        // No clamping is applied. startDiscountPct defaults to 0.20 and is stored as a fraction.
        int days = cfg.getInt("inactivity.days", 7);
        int auctionHours = cfg.getInt("inactivity.auctionHours", 24);
        int ownerConfirmHours = cfg.getInt("inactivity.ownerConfirmHours", 4);
        double startDiscountPct = cfg.getDouble("inactivity.startDiscountPct", 0.20);
        return new Inactivity(days, auctionHours, ownerConfirmHours, startDiscountPct);
    }

    private static OwnerAuction readOwnerAuction(FileConfiguration cfg) {
        int hours = cfg.getInt("ownerAuction.durationHours", 7);
        // Durations below 7 hours are raised to 7. So 3 gives 7 and 24 stays 24.
        return new OwnerAuction(Math.max(7, hours));
    }

    /**
     * Defaults enable resets on relist and on an inactivity republish without bids, and allow
     * owner resets. Capture on publish and tenant resets are off unless configured.
     */
    private static SchematicReset readSchematicReset(FileConfiguration cfg) {
        boolean enabled = cfg.getBoolean("schematicReset.enabled", true);
        boolean captureOnPublish = cfg.getBoolean("schematicReset.captureOnPublish", false);
        boolean resetOnRelist = cfg.getBoolean("schematicReset.resetOnRelist", true);
        boolean inactivityNoBidRepublish = cfg.getBoolean("schematicReset.inactivityNoBidRepublish", true);
        boolean allowOwnerReset = cfg.getBoolean("schematicReset.allowOwnerReset", true);
        boolean allowTenantReset = cfg.getBoolean("schematicReset.allowTenantReset", false);
        return new SchematicReset(enabled, captureOnPublish, resetOnRelist, inactivityNoBidRepublish, allowOwnerReset, allowTenantReset);
    }
}
