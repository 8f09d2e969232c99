/*
 * Builds and wires the plugin's runtime: it loads the config, binds translations, then either
 * opens the MySQL database and constructs every repository, service, GUI, listener, command and
 * timer, or drops into a JSON fallback mode with placeholder commands. The fields keep the whole
 * object graph so that reload can push a fresh config into the services that accept one, and
 * disable can shut things down in a set order. The economy backend is picked once, from a config
 * string, with fallbacks that end in a disabled provider. enable must run before reload or
 * disable; both of those skip anything enable never built.
 */
package cc.garnorel.nrm.runtime;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;
import cc.garnorel.nrm.command.FallbackCommand;
import cc.garnorel.nrm.command.NRMCommand;
import cc.garnorel.nrm.command.RentalCommand;
import cc.garnorel.nrm.command.ShopCommand;
import cc.garnorel.nrm.command.tab.FallbackTabCompleter;
import cc.garnorel.nrm.command.tab.NrmTabCompleter;
import cc.garnorel.nrm.command.tab.RentalTabCompleter;
import cc.garnorel.nrm.command.tab.ShopTabCompleter;
import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.economy.DisabledEconomyProvider;
import cc.garnorel.nrm.economy.EconomyProvider;
import cc.garnorel.nrm.economy.ExcellentEconomyEconomyProvider;
import cc.garnorel.nrm.economy.VaultEconomyProvider;
import cc.garnorel.nrm.gui.admin.AdminManageGuiService;
import cc.garnorel.nrm.gui.browse.BrowseGuiService;
import cc.garnorel.nrm.gui.manage.EntityLimitsGuiService;
import cc.garnorel.nrm.gui.manage.FlagsGuiService;
import cc.garnorel.nrm.gui.manage.HotelToolsGuiService;
import cc.garnorel.nrm.gui.manage.ManageService;
import cc.garnorel.nrm.gui.manage.MembersGuiService;
import cc.garnorel.nrm.gui.manage.RenterFlagPermissionsGuiService;
import cc.garnorel.nrm.gui.manage.SubLeaseGuiService;
import cc.garnorel.nrm.gui.rental.RentalManageGuiService;
import cc.garnorel.nrm.gui.rental.RenterFlagsGuiService;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.i18n.LanguageService;
import cc.garnorel.nrm.listener.MarkerSignListener;
import cc.garnorel.nrm.listener.RegionBaselineCaptureListener;
import cc.garnorel.nrm.listener.ShopProtectionListener;
import cc.garnorel.nrm.market.AccessService;
import cc.garnorel.nrm.market.AuctionService;
import cc.garnorel.nrm.market.AuditService;
import cc.garnorel.nrm.market.InactivityService;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.market.RegionStatsService;
import cc.garnorel.nrm.market.RestoreService;
import cc.garnorel.nrm.market.ShopTeleportService;
import cc.garnorel.nrm.market.SubLeaseInviteService;
import cc.garnorel.nrm.market.SubLeaseRegionService;
import cc.garnorel.nrm.market.SubLeaseService;
import cc.garnorel.nrm.metrics.NRMMetricsService;
import cc.garnorel.nrm.nav.PathAdminService;
import cc.garnorel.nrm.nav.PathTraceService;
import cc.garnorel.nrm.setup.SetupWizardService;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.setup.zmenu.ZMenuSetupBridge;
import cc.garnorel.nrm.store.Database;
import cc.garnorel.nrm.store.Schema;
import cc.garnorel.nrm.store.json.JsonFallbackStore;
import cc.garnorel.nrm.store.repo.AuctionRepository;
import cc.garnorel.nrm.store.repo.AuditRepository;
import cc.garnorel.nrm.store.repo.BranchRepository;
import cc.garnorel.nrm.store.repo.FlagOverrideRepository;
import cc.garnorel.nrm.store.repo.HighwayRepository;
import cc.garnorel.nrm.store.repo.HotelBlockRepository;
import cc.garnorel.nrm.store.repo.ListingRepository;
import cc.garnorel.nrm.store.repo.MarkerRepository;
import cc.garnorel.nrm.store.repo.MemberRepository;
import cc.garnorel.nrm.store.repo.PricePlanRepository;
import cc.garnorel.nrm.store.repo.RegionStatsRepository;
import cc.garnorel.nrm.store.repo.RenterFlagAllowedRepository;
import cc.garnorel.nrm.store.repo.RenterFlagOverrideRepository;
import cc.garnorel.nrm.store.repo.ShopResetPolicyRepository;
import cc.garnorel.nrm.store.repo.ShopSignStateRepository;
import cc.garnorel.nrm.store.repo.ShopWaypointRepository;
import cc.garnorel.nrm.store.repo.SnapshotRepository;
import cc.garnorel.nrm.store.repo.SubLeaseInviteRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRegionRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRepository;
import cc.garnorel.nrm.store.repo.TemplateRepository;
import cc.garnorel.nrm.util.SchedulerCompat;
import cc.garnorel.nrm.visual.ParticleBorderService;
import cc.garnorel.nrm.wg.WorldGuardFacade;
import cc.garnorel.nrm.zmenu.gui.ZMenuManageLeafController;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.logging.Logger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Owns the lifetime of all runtime objects; one instance is created from the plugin and driven
 * through enable, reload and disable.
 */
public final class NRMRuntime {
    private final NexusRegionManagerPlugin plugin;
    private final Logger log;

    /**
     * Volatile, so a config swapped in by reloadConfig is visible to any thread that later calls
     * config() without locking.
     */
    private volatile NRMConfig config;

    /**
     * Stays null in JSON fallback mode, which disable and the database() accessor both allow for.
     */
    private Database database;
    private WorldGuardFacade worldGuard;
    private EconomyProvider economy;

    private TemplateRepository templates;
    private PricePlanRepository pricePlans;
    private ListingRepository listings;
    private MarkerRepository markers;
    private ShopWaypointRepository shopWaypoints;
    private ShopSignStateRepository shopSignStates;
    private ShopResetPolicyRepository shopResetPolicies;
    private HighwayRepository highway;
    private BranchRepository branches;
    private AuctionRepository auctions;
    private HotelBlockRepository hotelBlocks;
    private MemberRepository members;
    private FlagOverrideRepository flagOverrides;
    private RenterFlagOverrideRepository renterFlagOverrides;
    private RenterFlagAllowedRepository renterFlagAllowed;
    private SnapshotRepository snapshots;
    private AuditRepository auditRepo;
    private RegionStatsRepository regionStats;
    private SubLeaseRepository subleases;
    private SubLeaseRegionRepository subleaseRegions;
    private SubLeaseInviteRepository subleaseInvites;

    private ListingService listingService;
    private PathAdminService pathAdminService;
    private PathTraceService pathTraceService;
    private AuditService auditService;
    private RestoreService restoreService;
    private MembersGuiService membersGuiService;
    private FlagsGuiService flagsGuiService;
    private RenterFlagPermissionsGuiService renterFlagPermsGuiService;
    private EntityLimitsGuiService entityLimitsGuiService;
    private HotelToolsGuiService hotelToolsGuiService;
    private ZMenuManageLeafController manageLeafMenus;
    private ManageService manageService;
    private SubLeaseGuiService subLeaseGuiService;
    private RentalManageGuiService rentalManageGuiService;
    private RenterFlagsGuiService renterFlagsGuiService;
    private SetupWizardService setupWizard;
    private ParticleBorderService borderService;
    private BrowseGuiService browseGuiService;
    private ShopTeleportService shopTeleportService;
    private AdminManageGuiService adminManageGuiService;
    private AuctionService auctionService;
    private InactivityService inactivityService;
    private RegionStatsService regionStatsService;
    private SubLeaseService subLeaseService;
    private SubLeaseRegionService subLeaseRegionService;
    private SubLeaseInviteService subLeaseInviteService;
    private ShopProtectionListener shopProtectionListener;
    private NRMMetricsService metricsService;
    private AccessService accessService;

    /**
     * Timer handles for the five periodic jobs; all stay null on Folia and in fallback mode, which
     * is why cancelTask accepts null.
     */
    private ScheduledTask rentTask;
    private ScheduledTask inactivityTask;
    private ScheduledTask auctionTask;
    private ScheduledTask subLeaseExpireTask;
    private ScheduledTask subLeaseInviteExpireTask;

    private RegionSubTemplateStore regionTemplates;
    private PublishTemplateStore publishTemplates;
    private LanguageService languageService;
    /**
     * Only assigned in enableJsonFallback, so disable saves JSON data only when fallback mode was
     * entered.
     */
    private JsonFallbackStore jsonFallbackStore;

    /**
     * Passed unchanged to the metrics service's start call in enable; nothing else reads it.
     */
    private static final int METRICS_ID = 29618;

    /**
     * Only keeps the plugin and its logger; every other field stays unset until enable runs.
     */
    public NRMRuntime(NexusRegionManagerPlugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /**
     * Startup runs in dependency order: config, logging, language, then storage; after that each
     * object is built only after everything its constructor takes, then events, commands and
     * timers are registered, and a banner is printed.
     */
    public void enable() {
        this.config = NRMConfig.load(plugin);
        // Runs before Database.create, so the lowered log levels are already in place when the
        // connection pool is created.
        configureLoggers();

        // configureLanguageService returns early unless both config and languageService are set,
        // so it has to come after both assignments.
        this.languageService = new LanguageService(plugin);
        configureLanguageService();
        this.languageService.reload(config.language());
        // Binding after reload means static translation lookups start against an already-loaded
        // language.
        I18n.bind(languageService);

        // Check if MySQL is disabled - enter JSON fallback mode
        if (!config.database().mysql().enabled()) {
            // Returning here skips every repository, service, listener and timer below, so their
            // fields stay null; applyConfigToServices and disable rely on those null checks.
            enableJsonFallback("MySQL is disabled in config (mysql.enabled=false).", null);
            return;
        }

        // If Database.create throws, the field is never assigned; if Schema.ensure throws, the
        // database object already exists and is closed in the catch before fallback mode takes
        // over.
        try {
            this.database = Database.create(log, plugin.getDataFolder(), config.database());
            Schema.ensure(database);
        } catch (Exception e) {
            // Close errors are swallowed so the original connection failure, not the close
            // failure, is the cause reported by enableJsonFallback.
            if (database != null) {
                try {
                    database.close();
                } catch (Exception ignored) {
                }
            }
            enableJsonFallback("Failed to connect to MySQL. Falling back to JSON mode.", e);
            return;
        }

        // WorldGuard and economy are only built once storage is confirmed; the fallback path
        // builds its own copies.
        this.worldGuard = new WorldGuardFacade(plugin);
        this.economy = createEconomyProvider(plugin, config);

        this.templates = new TemplateRepository(database);
        // The same default template id is pushed again by applyConfigToServices after every
        // reload.
        this.templates.setDefaultTemplateId(config.defaults().templateId());

        this.pricePlans = new PricePlanRepository(database);
        this.pricePlans.ensureDefault();

        this.regionTemplates = new RegionSubTemplateStore(plugin);
        this.listings = new ListingRepository(database);
        this.markers = new MarkerRepository(database);
        this.shopWaypoints = new ShopWaypointRepository(database);
        this.shopSignStates = new ShopSignStateRepository(database);
        this.shopResetPolicies = new ShopResetPolicyRepository(database);
        this.highway = new HighwayRepository(database);
        this.branches = new BranchRepository(database);
        this.auctions = new AuctionRepository(database);
        this.hotelBlocks = new HotelBlockRepository(database);
        this.members = new MemberRepository(database);
        // Built straight after the member repository it wraps, so one shared instance can be
        // handed to the GUIs and the market command below.
        this.accessService = new AccessService(members);
        this.flagOverrides = new FlagOverrideRepository(database);
        this.renterFlagOverrides = new RenterFlagOverrideRepository(database);
        this.renterFlagAllowed = new RenterFlagAllowedRepository(database);
        this.snapshots = new SnapshotRepository(database);
        this.auditRepo = new AuditRepository(database);
        this.regionStats = new RegionStatsRepository(database);
        this.subleases = new SubLeaseRepository(database);
        this.subleaseRegions = new SubLeaseRegionRepository(database);
        this.subleaseInvites = new SubLeaseInviteRepository(database);

        // Audit and restore are needed by ListingService's constructor, and restore also by
        // AuctionService, so they have to exist first.
        this.auditService = new AuditService(auditRepo);
        this.restoreService = new RestoreService(plugin, worldGuard, snapshots);
        this.borderService = new ParticleBorderService(plugin, config, worldGuard);

        this.listingService = new ListingService(plugin, config, worldGuard, economy, templates, listings, markers, restoreService, auditService,
                flagOverrides, members, regionStats, subleases, subleaseRegions, subleaseInvites,
                renterFlagOverrides, renterFlagAllowed, shopResetPolicies);
        // Registered as an event listener further down.
        this.regionStatsService = new RegionStatsService(listings, worldGuard, regionStats);

        // SubLeaseService comes before the region and invite services because both take it as a
        // constructor argument.
        this.subLeaseService = new SubLeaseService(plugin, config, economy, listingService, members, subleases, subleaseRegions, worldGuard, renterFlagOverrides);
        this.subLeaseRegionService = new SubLeaseRegionService(plugin, listings, subleaseRegions, subLeaseService, worldGuard);
        this.subLeaseInviteService = new SubLeaseInviteService(listings, subleaseRegions, subleaseInvites, subLeaseService);

        this.pathAdminService = new PathAdminService(plugin, config, highway, branches, listingService, regionTemplates);
        this.pathTraceService = new PathTraceService(plugin, config, highway, branches);
        this.shopTeleportService = new ShopTeleportService(config, listingService, shopWaypoints);

        // Entity limits and hotel tools take this controller, so it is built before them.
        this.manageLeafMenus = new ZMenuManageLeafController(plugin, config, listingService, worldGuard, hotelBlocks);
        this.entityLimitsGuiService = new EntityLimitsGuiService(plugin, config, listingService, worldGuard, manageLeafMenus);
        this.hotelToolsGuiService = new HotelToolsGuiService(plugin, listingService, hotelBlocks, manageLeafMenus);
        this.membersGuiService = new MembersGuiService(plugin, config, listingService, members, worldGuard, accessService);
        this.flagsGuiService = new FlagsGuiService(plugin, config, listingService, flagOverrides, worldGuard, accessService, subleaseRegions);
        this.renterFlagPermsGuiService = new RenterFlagPermissionsGuiService(plugin, config, listingService, renterFlagAllowed, subleaseRegions, accessService);
        this.renterFlagsGuiService = new RenterFlagsGuiService(plugin, config, listingService, subLeaseService, renterFlagOverrides, renterFlagAllowed, flagOverrides, worldGuard);
        this.subLeaseGuiService = new SubLeaseGuiService(plugin, listingService, listings, subleases, subleaseRegions, subLeaseService, subLeaseRegionService, subLeaseInviteService, accessService);
        this.rentalManageGuiService = new RentalManageGuiService(plugin, subLeaseService, subLeaseInviteService, subleaseRegions, worldGuard, renterFlagsGuiService);
        // ManageService takes subLeaseGuiService and flagsGuiService, and those two also need
        // ManageService, so it is built last and handed back to them through setters.
        this.manageService = new ManageService(plugin, config, listingService, accessService, subLeaseService, membersGuiService, flagsGuiService,
                renterFlagPermsGuiService, entityLimitsGuiService, hotelToolsGuiService, subLeaseGuiService, shopSignStates, shopResetPolicies);
        // Until these two setters run, the sublease and flags GUIs have no manage service to call
        // back into; they must stay right after ManageService is created.
        this.subLeaseGuiService.setManageService(manageService);
        this.flagsGuiService.setManageService(manageService);

        this.auctionService = new AuctionService(plugin, log, config, listings, auctions, economy, auditService, restoreService, regionStats, members, worldGuard, subleases, subleaseInvites);
        // Inactivity handling takes the auction service, so it is built after it.
        this.inactivityService = new InactivityService(log, config, listings, auctionService);

        // Create templates before setupWizard
        this.publishTemplates = new PublishTemplateStore(plugin);
        this.setupWizard = new SetupWizardService(plugin, config, worldGuard, regionTemplates, templates, pricePlans,
                publishTemplates, listingService, auctions, highway, branches);
        // Menu preparation is handed to the global scheduler rather than run inline, so enable
        // continues without waiting; the validation report is logged only when it is not valid.
        SchedulerCompat.runGlobal(plugin, () -> {
            ZMenuSetupBridge.ValidationReport report = setupWizard.prepareZMenuMenus();
            if (!report.valid()) {
                report.log(plugin);
            }
        });
        this.adminManageGuiService = new AdminManageGuiService(plugin, config, listingService, listings, auctions, members, regionStats, subleases);
        this.browseGuiService = new BrowseGuiService(plugin, config, listingService, auctionService, pathTraceService, borderService, adminManageGuiService, shopTeleportService);
        // The metrics service reads listings, auctions and audit data and is started immediately
        // with METRICS_ID.
        this.metricsService = new NRMMetricsService(plugin, listings, auctions, auditRepo);
        this.metricsService.start(METRICS_ID);

        // Eleven services are registered as event listeners here; entity limits, hotel tools,
        // browse, auction and the sublease region and invite services are not registered in this
        // list.
        plugin.getServer().getPluginManager().registerEvents(setupWizard, plugin);
        plugin.getServer().getPluginManager().registerEvents(manageService, plugin);
        plugin.getServer().getPluginManager().registerEvents(membersGuiService, plugin);
        plugin.getServer().getPluginManager().registerEvents(flagsGuiService, plugin);
        plugin.getServer().getPluginManager().registerEvents(renterFlagPermsGuiService, plugin);
        plugin.getServer().getPluginManager().registerEvents(renterFlagsGuiService, plugin);
        plugin.getServer().getPluginManager().registerEvents(subLeaseGuiService, plugin);
        plugin.getServer().getPluginManager().registerEvents(rentalManageGuiService, plugin);
        plugin.getServer().getPluginManager().registerEvents(pathAdminService, plugin);
        plugin.getServer().getPluginManager().registerEvents(regionStatsService, plugin);
        plugin.getServer().getPluginManager().registerEvents(adminManageGuiService, plugin);

        // The /nrm handler gets the admin-side services, including snapshots and restore.
        NRMCommand nrmCommand = new NRMCommand(plugin, config, listingService, pathAdminService, pathTraceService, templates, pricePlans,
                publishTemplates, regionTemplates, auctions, setupWizard, adminManageGuiService, manageService, restoreService, snapshots, shopTeleportService);
        // The /market handler gets the player-facing browse, manage, auction and sublease
        // services.
        ShopCommand shopCommand = new ShopCommand(config, listingService, pathTraceService, auctionService, accessService, browseGuiService, manageService, adminManageGuiService, subLeaseRegionService, subLeaseInviteService, shopTeleportService);
        RentalCommand rentalCommand = new RentalCommand(rentalManageGuiService);

        // getCommand returns null for a command that plugin.yml does not declare, so each command
        // is wired only when it exists; the repeated lookup always yields the same object.
        if (plugin.getCommand("nrm") != null) {
            plugin.getCommand("nrm").setExecutor(nrmCommand);
            plugin.getCommand("nrm").setTabCompleter(new NrmTabCompleter(config, listingService, templates, pricePlans, publishTemplates));
        }
        if (plugin.getCommand("market") != null) {
            plugin.getCommand("market").setExecutor(shopCommand);
            plugin.getCommand("market").setTabCompleter(new ShopTabCompleter(listingService, auctionService));
        }
        if (plugin.getCommand("rental") != null) {
            plugin.getCommand("rental").setExecutor(rentalCommand);
            plugin.getCommand("rental").setTabCompleter(new RentalTabCompleter());
        }

        // The marker sign listener is created inline and not stored, while the shop protection
        // listener is kept in a field so applyConfigToServices can give it a new config.
        Bukkit.getPluginManager().registerEvents(new MarkerSignListener(plugin, config, listingService, auctionService, pathTraceService, borderService, shopTeleportService, shopSignStates, browseGuiService), plugin);
        this.shopProtectionListener = new ShopProtectionListener(config, listingService, listings, hotelBlocks, worldGuard, auctionService, shopTeleportService);
        Bukkit.getPluginManager().registerEvents(shopProtectionListener, plugin);
        // Passed the restore service so region baselines can be captured through it.
        Bukkit.getPluginManager().registerEvents(new RegionBaselineCaptureListener(plugin, restoreService), plugin);

        // Timers are started only off Folia; on Folia every task field stays null. The last two
        // arguments are longs; for the inactivity job, 20L * 60L * 60L evaluates to 72000.
        if (!SchedulerCompat.isFolia()) {
            this.rentTask = SchedulerCompat.runGlobalTimer(plugin, listingService::tickRentAndReminders, 200L, 1200L);
            this.inactivityTask = SchedulerCompat.runAsyncTimer(plugin, inactivityService::tick, 600L, 20L * 60L * 60L);
            this.auctionTask = SchedulerCompat.runGlobalTimer(plugin, auctionService::tickAuctions, 600L, 1200L);
            this.subLeaseExpireTask = SchedulerCompat.runGlobalTimer(plugin, subLeaseService::tickExpire, 200L, 1200L);
            this.subLeaseInviteExpireTask = SchedulerCompat.runGlobalTimer(plugin, subLeaseInviteService::tickExpire, 200L, 600L);
        } else {
            // Folia gets only this log line; its economy is already a DisabledEconomyProvider from
            // createEconomyProvider.
            log.info("Folia: purchases, rentals, auctions and their automatic expiry tasks are paused until economy support is added.");
        }

        // The language is read from the service when present, or else the config value is used.
        StartupBanner.print(plugin.getDescription().getVersion(), languageService == null ? config.language() : languageService.currentLanguage(), config, database, economy,
                worldGuard, regionTemplates, publishTemplates, templates, pricePlans, listings);
    }

    /**
     * Enable JSON fallback mode when MySQL is disabled or unavailable
     */
    private void enableJsonFallback(String reason, Exception e) {
        // Initialize minimal services for JSON mode
        this.database = null;
        // Even in fallback mode, WorldGuard, the economy and the two template stores are built so
        // the startup banner can report on them; no repository or service is created.
        this.worldGuard = new WorldGuardFacade(plugin);
        this.economy = createEconomyProvider(plugin, config);
        this.regionTemplates = new RegionSubTemplateStore(plugin);
        this.publishTemplates = new PublishTemplateStore(plugin);

        // Create JSON fallback store
        this.jsonFallbackStore = new JsonFallbackStore(plugin, config.database().json().file());
        // The data file path comes from config.database().json().file(); disable later stamps
        // lastUpdated and calls saveAsync on this same store.
        this.jsonFallbackStore.loadAsync();

        // Log warning
        log.warning("==================================================");
        log.warning("NRM started in JSON fallback mode.");
        // The given reason is always logged; the cause is logged only as its simple class name and
        // message, with no stack trace.
        log.warning(reason);
        if (e != null) {
            log.warning("Cause: " + e.getClass().getSimpleName() + " - " + e.getMessage());
        }
        log.warning("Shop features are limited in fallback mode.");
        log.warning("Configure mysql.enabled=true in config.yml for full functionality.");
        log.warning("==================================================");

        // Register fallback commands
        FallbackCommand fallback = new FallbackCommand();
        // A single executor and a single tab completer are shared by all three commands, so in
        // fallback mode /nrm, /market and /rental all go to the same handler.
        FallbackTabCompleter fallbackTabs = new FallbackTabCompleter();

        if (plugin.getCommand("nrm") != null) {
            plugin.getCommand("nrm").setExecutor(fallback);
            plugin.getCommand("nrm").setTabCompleter(fallbackTabs);
        }
        if (plugin.getCommand("market") != null) {
            plugin.getCommand("market").setExecutor(fallback);
            plugin.getCommand("market").setTabCompleter(fallbackTabs);
        }
        if (plugin.getCommand("rental") != null) {
            plugin.getCommand("rental").setExecutor(fallback);
            plugin.getCommand("rental").setTabCompleter(fallbackTabs);
        }

        // Database, template, price plan and listing arguments are null, because fallback mode
        // builds none of them.
        StartupBanner.print(plugin.getDescription().getVersion(), languageService == null ? config.language() : languageService.currentLanguage(), config, null, economy,
                worldGuard, regionTemplates, publishTemplates, null, null, null);
    }

    /**
     * Sets the pool's loggers under the cc.garnorel.nrm.lib.hikari prefix to WARN, so only
     * warnings and errors from it reach the log.
     */
    private void configureLoggers() {
        // Hide noisy HikariCP debug messages from log output.
        Configurator.setLevel("cc.garnorel.nrm.lib.hikari", Level.WARN);
        Configurator.setLevel("cc.garnorel.nrm.lib.hikari.pool", Level.WARN);
        Configurator.setLevel("cc.garnorel.nrm.lib.hikari.HikariConfig", Level.WARN);
        Configurator.setLevel("cc.garnorel.nrm.lib.hikari.HikariDataSource", Level.WARN);
        Configurator.setLevel("cc.garnorel.nrm.lib.hikari", Level.WARN);
        Configurator.setLevel("cc.garnorel.nrm.lib.hikari.pool", Level.WARN);
        Configurator.setLevel("cc.garnorel.nrm.lib.hikari.HikariConfig", Level.WARN);
        Configurator.setLevel("cc.garnorel.nrm.lib.hikari.HikariDataSource", Level.WARN);
    }

    /**
     * Does the same work as reloadConfigOnly; the two differ only in the message that is logged.
     */
    public void reload() {
        reloadConfig("NRM config reloaded.");
    }

    public void reloadConfigOnly() {
        reloadConfig("NRM config reloaded (in-place).");
    }

    /**
     * The new config is assigned to the field first, because configureLanguageService and
     * applyConfigToServices both read the field rather than a local.
     */
    private void reloadConfig(String message) {
        this.config = NRMConfig.load(plugin);
        // languageService is null only if enable has not run, and in that case the language steps
        // are skipped.
        if (languageService != null) {
            configureLanguageService();
            // Called after the language options are re-applied and before the language is reloaded
            // from the new config.
            languageService.flushDiscovered();
            languageService.reload(config.language());
        }
        applyConfigToServices();
        log.info(message);
    }

    /**
     * Copies the two language options (backfilling missing keys and writing keys discovered at
     * runtime) from the current config into the language service.
     */
    private void configureLanguageService() {
        if (languageService == null || config == null) {
            return;
        }
        NRMConfig.LanguageOptions options = config.languageOptions();
        languageService.configure(options.backfillMissingKeys(), options.writeRuntimeDiscoveredKeys());
    }

    /**
     * Each null check skips a service that was never built; in JSON fallback mode every object
     * listed here is null, so this does nothing. The economy provider and WorldGuard facade are
     * not rebuilt, so a changed economy.provider takes effect only through enable.
     */
    private void applyConfigToServices() {
        if (templates != null) {
            templates.setDefaultTemplateId(config.defaults().templateId());
        }
        if (listingService != null) {
            listingService.setConfig(config);
        }
        if (pathAdminService != null) {
            pathAdminService.setConfig(config);
        }
        if (pathTraceService != null) {
            pathTraceService.setConfig(config);
        }
        if (borderService != null) {
            borderService.setConfig(config);
        }
        if (browseGuiService != null) {
            browseGuiService.setConfig(config);
        }
        if (flagsGuiService != null) {
            flagsGuiService.setConfig(config);
        }
        if (renterFlagPermsGuiService != null) {
            renterFlagPermsGuiService.setConfig(config);
        }
        if (renterFlagsGuiService != null) {
            renterFlagsGuiService.setConfig(config);
        }
        if (entityLimitsGuiService != null) {
            entityLimitsGuiService.setConfig(config);
        }
        if (manageLeafMenus != null) {
            manageLeafMenus.setConfig(config);
        }
        if (setupWizard != null) {
            setupWizard.setConfig(config);
        }
        if (adminManageGuiService != null) {
            adminManageGuiService.setConfig(config);
        }
        if (manageService != null) {
            manageService.setConfig(config);
        }
        if (shopProtectionListener != null) {
            shopProtectionListener.setConfig(config);
        }
        if (auctionService != null) {
            auctionService.setConfig(config);
        }
        if (inactivityService != null) {
            inactivityService.setConfig(config);
        }
        if (subLeaseService != null) {
            subLeaseService.setConfig(config);
        }
        if (shopTeleportService != null) {
            shopTeleportService.setConfig(config);
        }
    }

    /**
     * Shuts down services, clears the WorldGuard entity index, cancels timers, flushes discovered
     * language keys, then closes the database after every service shutdown call. In fallback mode
     * most fields are null, so only the index clear, the language flush and the JSON save take
     * effect.
     */
    public void disable() {
        if (setupWizard != null) {
            setupWizard.shutdown();
        }
        if (restoreService != null) {
            restoreService.shutdown();
        }
        if (pathTraceService != null) {
            pathTraceService.shutdown();
        }
        if (borderService != null) {
            borderService.shutdown();
        }
        if (worldGuard != null) {
            worldGuard.entityIndex().clear();
        }

        // Each task may be null (on Folia or in fallback mode); cancelTask skips those.
        cancelTask(rentTask);
        cancelTask(inactivityTask);
        cancelTask(auctionTask);
        cancelTask(subLeaseExpireTask);
        cancelTask(subLeaseInviteExpireTask);
        if (pathAdminService != null) {
            pathAdminService.shutdown();
        }
        if (browseGuiService != null) {
            browseGuiService.shutdown();
        }
        if (adminManageGuiService != null) {
            adminManageGuiService.shutdown();
        }
        if (manageLeafMenus != null) {
            manageLeafMenus.shutdown();
        }
        if (shopTeleportService != null) {
            shopTeleportService.shutdown();
        }
        if (listingService != null) {
            listingService.shutdown();
        }
        if (languageService != null) {
            languageService.flushDiscovered();
        }

        // Close errors are swallowed so that disable still reaches the JSON save and the final log
        // line.
        if (database != null) {
            try {
                database.close();
            } catch (Exception ignored) {
            }
        }

        if (jsonFallbackStore != null) {
            try {
                // lastUpdated is stamped with the current time just before the save is started;
                // any exception is ignored so that disable still completes.
                jsonFallbackStore.data().lastUpdated = System.currentTimeMillis();
                jsonFallbackStore.saveAsync();
            } catch (Exception ignored) {
            }
        }

        log.info("NRM disabled.");
    }

    /**
     * Accepts null because timers are never scheduled on Folia or in fallback mode.
     */
    private static void cancelTask(ScheduledTask task) {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Never returns null: every branch ends in a real provider or a DisabledEconomyProvider. The
     * provider name is upper-cased before matching, so "excellent_economy" becomes
     * "EXCELLENT_ECONOMY" and hits the first case, and "auto" hits AUTO. On Folia the config is
     * not consulted at all.
     */
    private EconomyProvider createEconomyProvider(Plugin plugin, NRMConfig config) {
        if (SchedulerCompat.isFolia()) {
            plugin.getLogger().info("Economy integration is disabled on Folia in this build.");
            return new DisabledEconomyProvider();
        }
        return switch (config.economy().provider().toUpperCase()) {
            case "EXCELLENTECONOMY", "EXCELLENT_ECONOMY" -> {
                var ee = tryCreateExcellentEconomyProvider(plugin, config);
                // An ExcellentEconomy provider is returned as soon as it is created; unlike the
                // Vault paths, it gets no isAvailable check here.
                if (ee != null) yield ee;
                // Fall back to Vault/VaultUnlocked.
                plugin.getLogger().warning("ExcellentEconomy provider selected but ExcellentEconomy not found/enabled. Falling back to Vault/VaultUnlocked.");
                // The fallback asks for a Vault provider with preferClassicVault false and keeps
                // it only if isAvailable reports true.
                var vu = tryCreateVaultProvider(plugin, false);
                yield (vu != null && vu.isAvailable()) ? vu : new DisabledEconomyProvider();
            }
            case "VAULT" -> {
                // Only the VAULT case passes true for preferClassicVault; every other path passes
                // false.
                var vault = tryCreateVaultProvider(plugin, true);
                if (vault != null && vault.isAvailable()) {
                    yield vault;
                }
                plugin.getLogger().warning("Vault economy provider selected but no Economy service is registered.");
                yield new DisabledEconomyProvider();
            }
            case "VAULTUNLOCKED", "VAULT2" -> {
                var vu = tryCreateVaultProvider(plugin, false);
                if (vu != null && vu.isAvailable()) {
                    yield vu;
                }
                plugin.getLogger().warning("VaultUnlocked economy provider selected but no Economy service is registered.");
                yield new DisabledEconomyProvider();
            }
            case "AUTO" -> {
                // Prefer ExcellentEconomy, then Vault/VaultUnlocked.
                var ee = tryCreateExcellentEconomyProvider(plugin, config);
                if (ee != null) yield ee;
                var vu = tryCreateVaultProvider(plugin, false);
                yield (vu != null && vu.isAvailable()) ? vu : new DisabledEconomyProvider();
            }
            case "NONE" -> new DisabledEconomyProvider();
            default -> {
                // Any other value, such as "EXCELLENT", reaches this branch, and the original,
                // non-upper-cased setting is echoed in the warning.
                plugin.getLogger().warning("Unsupported economy.provider '" + config.economy().provider() + "'. Set economy.provider to EXCELLENTECONOMY, VAULT, VAULTUNLOCKED, AUTO, or NONE in config.yml. Economy is disabled.");
                yield new DisabledEconomyProvider();
            }
        };
    }

    /**
     * Returns null when the ExcellentEconomy plugin is not enabled or when construction throws;
     * catching Throwable also covers linkage errors raised while loading the provider class.
     */
    private EconomyProvider tryCreateExcellentEconomyProvider(Plugin plugin, NRMConfig config) {
        if (!plugin.getServer().getPluginManager().isPluginEnabled("ExcellentEconomy")) {
            return null;
        }
        try {
            // The currency used is config.defaultCurrencyId().
            return new ExcellentEconomyEconomyProvider(plugin.getLogger(), config.defaultCurrencyId());
        } catch (Throwable t) {
            plugin.getLogger().warning("ExcellentEconomy provider failed to initialize: " + t.getClass().getSimpleName() + " - " + t.getMessage());
            return null;
        }
    }

    /**
     * Returns null when neither of the two Economy interface class names can be found; otherwise
     * it builds the provider and returns null if construction throws anything.
     */
    private EconomyProvider tryCreateVaultProvider(Plugin plugin, boolean preferClassicVault) {
        if (!isClassPresent("net.milkbowl.vault2.economy.Economy") && !isClassPresent("net.milkbowl.vault.economy.Economy")) {
            return null;
        }
        try {
            return new VaultEconomyProvider(plugin.getLogger(), preferClassicVault);
        } catch (Throwable t) {
            plugin.getLogger().warning("Vault/VaultUnlocked provider failed to initialize: " + t.getClass().getSimpleName() + " - " + t.getMessage());
            return null;
        }
    }

    /**
     * Passing false to Class.forName loads the class without running its static initializers,
     * using this class's own loader; any failure counts as not present.
     */
    private boolean isClassPresent(String fqcn) {
        try {
            Class.forName(fqcn, false, getClass().getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the volatile field, so callers see the config from the latest enable or reload.
     */
    public NRMConfig config() {
        return config;
    }

    /**
     * Null in JSON fallback mode and before enable has run.
     */
    public Database database() {
        return database;
    }

    /**
     * Null in JSON fallback mode, since the audit service is built only on the database path.
     */
    public AuditService auditService() {
        return auditService;
    }

}
