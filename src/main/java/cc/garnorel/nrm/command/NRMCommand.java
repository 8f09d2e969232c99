/*
 * Dispatches the /nrm command. onCommand lowercases the first argument, applies a shared admin
 * permission gate (skipped for help, path and manageaction) and routes to one handler per
 * subcommand. Each handler checks its own argument count and often a further permission. Handlers
 * read arguments by position, parse prices and durations with local helpers, and call the listing,
 * price-plan, template, auction, snapshot, navigation and menu services held in final fields.
 * Direct publishes are mirrored into per-shop publish templates, region sub-templates and price
 * plans, and publish list imports listings not yet covered before printing. Restore, reset,
 * snapshot and baseline work replies from future callbacks through SchedulerCompat.
 */
package cc.garnorel.nrm.command;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;
import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.gui.admin.AdminManageGuiService;
import cc.garnorel.nrm.gui.manage.ManageService;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.market.RestoreService;
import cc.garnorel.nrm.market.ShopTeleportService;
import cc.garnorel.nrm.model.Auction;
import cc.garnorel.nrm.model.AuctionState;
import cc.garnorel.nrm.model.AuditEvent;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.ListingMode;
import cc.garnorel.nrm.model.ListingState;
import cc.garnorel.nrm.model.PricePlan;
import cc.garnorel.nrm.model.PublishTemplate;
import cc.garnorel.nrm.model.RegionSelectionTemplate;
import cc.garnorel.nrm.model.Snapshot;
import cc.garnorel.nrm.nav.PathAdminService;
import cc.garnorel.nrm.nav.PathTraceService;
import cc.garnorel.nrm.setup.SetupWizardService;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.setup.zmenu.ZMenuSetupBridge;
import cc.garnorel.nrm.store.Database;
import cc.garnorel.nrm.store.repo.AuctionRepository;
import cc.garnorel.nrm.store.repo.PricePlanRepository;
import cc.garnorel.nrm.store.repo.SnapshotRepository;
import cc.garnorel.nrm.store.repo.TemplateRepository;
import cc.garnorel.nrm.util.SchedulerCompat;
import cc.garnorel.nrm.util.ShopSelection;

import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class NRMCommand implements CommandExecutor {

    /**
     * Used for the logger, config reloading, the runtime (database, audit service, reload) and as
     * the plugin passed to SchedulerCompat replies.
     */
    private final NexusRegionManagerPlugin plugin;
    private final NRMConfig config;
    private final ListingService listings;
    private final PathAdminService pathAdmin;
    private final PathTraceService pathTrace;
    private final TemplateRepository templates;
    private final PricePlanRepository pricePlans;
    private final PublishTemplateStore publishTemplates;
    private final RegionSubTemplateStore regionTemplates;
    /**
     * May be null; both unpublish paths then skip the active-bid check and judge use by the
     * listing contract alone.
     */
    private final AuctionRepository auctions;
    private final SetupWizardService setupWizard;
    /**
     * Both menu services may be null, in which case their action subcommands answer with the
     * unknown-action message instead of calling them.
     */
    private final AdminManageGuiService adminManageGui;
    private final ManageService manageGui;
    private final RestoreService restore;
    private final SnapshotRepository snapshots;
    private final ShopTeleportService teleports;

    /**
     * Only stores the references; no service is called during construction.
     */
    public NRMCommand(
            NexusRegionManagerPlugin plugin,
            NRMConfig config,
            ListingService listings,
            PathAdminService pathAdmin,
            PathTraceService pathTrace,
            TemplateRepository templates,
            PricePlanRepository pricePlans,
            PublishTemplateStore publishTemplates,
            RegionSubTemplateStore regionTemplates,
            AuctionRepository auctions,
            SetupWizardService setupWizard,
            AdminManageGuiService adminManageGui,
            ManageService manageGui,
            RestoreService restore,
            SnapshotRepository snapshots,
            ShopTeleportService teleports
    ) {
        this.plugin = plugin;
        this.config = config;
        this.listings = listings;
        this.pathAdmin = pathAdmin;
        this.pathTrace = pathTrace;
        this.templates = templates;
        this.pricePlans = pricePlans;
        this.publishTemplates = publishTemplates;
        this.regionTemplates = regionTemplates;
        this.auctions = auctions;
        this.setupWizard = setupWizard;
        this.adminManageGui = adminManageGui;
        this.manageGui = manageGui;
        this.restore = restore;
        this.snapshots = snapshots;
        this.teleports = teleports;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments anyone sees help, before any permission check runs.
        if (args.length == 0) {
            help(sender);
            return true;
        }

        // Locale.ROOT keeps matching stable under locales where lowercasing changes letters, such
        // as the Turkish dotted and dotless I.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Three subcommands bypass this gate: help (which reaches the default branch), path (which
        // checks nrm.player.path itself) and manageaction (no check in this class). An unknown
        // word from a non-admin gets No permission rather than help, because the gate runs before
        // the switch.
        if (!sub.equals("help") && !sub.equals("path") && !sub.equals("manageaction") && !hasAdmin(sender)) {
            sender.sendMessage(I18n.t("§cNo permission."));
            return true;
        }

        // Turns anything a handler throws synchronously, such as an unknown mode in
        // ListingMode.valueOf or a bad number, into a chat message plus a log warning. Failures
        // that happen later inside a returned future are not seen here.
        try {
            switch (sub) {
                case "template" -> handleTemplate(sender, args);
                case "priceplan" -> handlePricePlan(sender, args);
                case "publish" -> handlePublish(sender, args);
                case "publishbatch" -> handlePublishBatch(sender, args);
                case "unpublish" -> handleUnpublish(sender, args);
                case "nav" -> handleNav(sender, args);
                case "highway" -> handleHighway(sender, args);
                case "branch" -> handleBranch(sender, args);
                case "path" -> handlePath(sender, args);
                case "stats" -> handleStats(sender);
                case "snapshot" -> handleSnapshot(sender, args);
                case "restore" -> handleRestore(sender, args);
                case "reset" -> handleReset(sender, args);
                case "shopedit" -> handleShopEdit(sender, args);
                case "setup" -> handleSetup(sender);
                case "setupaction" -> handleSetupAction(sender, args);
                case "adminaction" -> handleAdminAction(sender, args);
                case "manageaction" -> handleManageAction(sender, args);
                case "guicheck" -> handleGuiCheck(sender);
                case "reload" -> handleReload(sender);
                case "doctor" -> handleDoctor(sender);
                case "audit" -> handleAudit(sender, args);
                case "purge" -> handlePurge(sender, args);
                default -> help(sender);
            }
        } catch (Exception e) {
            sender.sendMessage(I18n.t("§cNRM error: " + e.getMessage()));
            plugin.getLogger().warning("NRM command error: " + e);
        }
        // Always true, so Bukkit never prints the command's usage text itself, even for bad input.
        return true;
    }

    /**
     * Sends a fixed list of lines; the list does not vary with the sender's permissions.
     */
    private void help(CommandSender sender) {
        sender.sendMessage(I18n.t("§bNexusRegionMarket §7- commands:"));
        sender.sendMessage(I18n.t("§7/nrm template list"));
        sender.sendMessage(I18n.t("§7/nrm template create <id>"));
        sender.sendMessage(I18n.t("§7/nrm priceplan list"));
        sender.sendMessage(I18n.t("§7/nrm priceplan create <id>"));
        sender.sendMessage(I18n.t("§7/nrm priceplan set <planId> <shopId> <mode BUY|RENT|BOTH> <buy|-> <rent|-> <period|->"));
        sender.sendMessage(I18n.t("§7/nrm publish list"));
        sender.sendMessage(I18n.t("§7/nrm publish <world> <regionId> <shopId> <templateId> <mode BUY|RENT|BOTH> <buy|-> <rent|-> <period|-> [currencyId]"));
        sender.sendMessage(I18n.t("§7/nrm publishbatch <world> <templateId> <selection region01..region20|list> <pricePlanId> [currencyId|-] [shopIdPrefix]"));
        sender.sendMessage(I18n.t("§7/nrm unpublish <publishTemplateId|shopId>"));
        sender.sendMessage(I18n.t("§7/nrm highway <setup|start|pause|stop|finish>"));
        sender.sendMessage(I18n.t("§7/nrm branch <setup|start|finish>"));
        sender.sendMessage(I18n.t("§7/nrm path <regionId|cancel>"));
        sender.sendMessage(I18n.t("§7/nrm stats"));
        sender.sendMessage(I18n.t("§7/nrm setup"));
        sender.sendMessage(I18n.t("§7/nrm guicheck"));
        sender.sendMessage(I18n.t("§7/nrm reload"));
        sender.sendMessage(I18n.t("§7/nrm doctor"));
        sender.sendMessage(I18n.t("§7/nrm reset <shopId>"));
        sender.sendMessage(I18n.t("§7/nrm shopedit <waypoint|baseline> [shopId]"));
        sender.sendMessage(I18n.t("§7/nrm audit <shopId> [limit]"));
        sender.sendMessage(I18n.t("§7/nrm purge confirm"));
    }

    private void handleReload(CommandSender sender) {
        // Requires exactly the nrm.admin node, narrower than the gate in onCommand, which also
        // admits nrm.admin.use, nrm.admin.* and operators.
        if (!sender.hasPermission("nrm.admin")) {
            sender.sendMessage(I18n.t("§cNo permission."));
            return;
        }
        // The config file is re-read from disk before the runtime reload and the menu preparation
        // that follow.
        plugin.reloadConfig();
        plugin.runtime().reload();
        ZMenuSetupBridge.ValidationReport guiReport = setupWizard.prepareZMenuMenus();
        if (guiReport.valid()) {
            // A valid report whose message mentions disabled is passed over silently, so only the
            // final reloaded line appears.
            if (!guiReport.message().contains("disabled")) {
                sender.sendMessage(I18n.t("§a" + guiReport.message()));
            }
        } else {
            sender.sendMessage(I18n.t("§cGUI menu reload failed."));
            sender.sendMessage(I18n.t("§7" + guiReport.message()));
            for (String detail : guiReport.details()) {
                sender.sendMessage(I18n.t("§c- §f" + detail));
            }
        }
        // Sent even when menu validation failed, since config and runtime were already reloaded by
        // then.
        sender.sendMessage(I18n.t("§aNRM reloaded."));
    }

    private void handleGuiCheck(CommandSender sender) {
        if (!hasAdmin(sender)) {
            sender.sendMessage(I18n.t("§cNo permission."));
            return;
        }

        // Runs the same menu preparation as reload, but without re-reading config or reloading the
        // runtime first.
        ZMenuSetupBridge.ValidationReport report = setupWizard.prepareZMenuMenus();
        if (report.valid()) {
            sender.sendMessage(I18n.t("§aGUI menu check passed."));
            sender.sendMessage(I18n.t("§7" + report.message()));
            return;
        }

        sender.sendMessage(I18n.t("§cGUI menu check failed."));
        sender.sendMessage(I18n.t("§7" + report.message()));
        for (String detail : report.details()) {
            sender.sendMessage(I18n.t("§c- §f" + detail));
        }
    }

    private void handleTemplate(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(I18n.t("§cUsage: /nrm template <list|create>"));
            return;
        }
        String act = args[1].toLowerCase(Locale.ROOT);
        switch (act) {
            case "list" -> sender.sendMessage(I18n.t("§aTemplates: §f" + String.join(", ", templates.listIds())));
            case "create" -> {
                if (args.length < 3) {
                    sender.sendMessage(I18n.t("§cUsage: /nrm template create <id>"));
                    return;
                }
                String id = args[2];
                // Defaults come from the config entry of the configured default template id. If
                // that entry is missing, the fallback is priority 50, the default flag group and
                // entity profile, hotel off and owner flag edits on.
                NRMConfig.Defaults defaults = config.defaults();
                NRMConfig.TemplateDefaults def = config.templateDefaults().getOrDefault(
                        defaults.templateId(),
                        new NRMConfig.TemplateDefaults(50, defaults.settingsGroupId(), defaults.entityProfileId(), false, true)
                );
                // The template is built from those defaults under the requested id; the success
                // line is sent whenever this call returns without throwing.
                templates.ensureDefaultIfMissing(id, TemplateRepository.defaultShopTemplate(
                        id,
                        def.regionPriority(),
                        def.flagGroupId(),
                        def.entityProfileId(),
                        def.hotel(),
                        def.allowOwnerFlagEdits()
                ));
                sender.sendMessage(I18n.t("§aCreated template §f" + id));
            }
            default -> sender.sendMessage(I18n.t("§cUnknown template action."));
        }
    }

    private void handlePricePlan(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(I18n.t("§cUsage: /nrm priceplan <list|create|set>"));
            return;
        }
        String act = args[1].toLowerCase(Locale.ROOT);
        switch (act) {
            case "list" -> sender.sendMessage(I18n.t("§aPricePlans: §f" + String.join(", ", pricePlans.listIds())));
            case "create" -> {
                if (args.length < 3) {
                    sender.sendMessage(I18n.t("§cUsage: /nrm priceplan create <id>"));
                    return;
                }
                String id = args[2];
                // A fresh plan has no region template, zero buy and rent defaults, a 30-day period
                // (30 × 24 × 3600 = 2,592,000 s), RENT mode and no per-shop entries.
                pricePlans.upsert(new PricePlan(
                        id,
                        null,
                        0.0,
                        0.0,
                        30L * 24 * 3600,
                        ListingMode.RENT,
                        new HashMap<>(),
                        Instant.now()
                ));
                sender.sendMessage(I18n.t("§aCreated price plan §f" + id));
            }
            case "set" -> {
                // Eight words are needed: priceplan, set, plan, shop, mode, buy, rent, period. A
                // dash for buy, rent or period stores null, which publishbatch later fills from
                // the plan default field by field.
                if (args.length < 8) {
                    sender.sendMessage(I18n.t("§cUsage: /nrm priceplan set <planId> <shopId> <mode BUY|RENT|BOTH> <buy|-> <rent|-> <period|->"));
                    return;
                }
                String planId = args[2];
                String shopId = args[3];
                ListingMode mode = ListingMode.valueOf(args[4].toUpperCase(Locale.ROOT));
                Double buy = parseMoney(args[5]);
                Double rent = parseMoney(args[6]);
                Long period = args[7].equals("-") ? null : parseDurationSec(args[7]);

                // An unknown plan id throws, and onCommand reports it as Unknown plan: followed by
                // the id.
                PricePlan existing = pricePlans.get(planId).orElseThrow(() -> new IllegalArgumentException("Unknown plan: " + planId));
                // Copies the entries into a new map (null treated as empty) so one entry can be
                // added or replaced before the whole plan is written back with its other fields
                // unchanged.
                Map<String, PricePlan.PriceEntry> entries = new HashMap<>(existing.entries() == null ? Map.of() : existing.entries());
                // Keyed by the shop id typed here, replacing any earlier entry under that key.
                // publishbatch tries the region id first, so a region-keyed entry for the same
                // region takes precedence over this one.
                entries.put(shopId, new PricePlan.PriceEntry(buy, rent, period, mode));
                pricePlans.upsert(new PricePlan(
                        existing.id(),
                        existing.regionTemplateId(),
                        existing.defaultBuyPrice(),
                        existing.defaultRentPrice(),
                        existing.defaultRentPeriodSec(),
                        existing.defaultMode(),
                        entries,
                        existing.createdAt()
                ));
                sender.sendMessage(I18n.t("§aUpdated price plan §f" + planId + " §afor §f" + shopId));
            }
            default -> sender.sendMessage(I18n.t("§cUnknown priceplan action."));
        }
    }

    private void handlePublish(CommandSender sender, String[] args) {
        // publish list is tested before the argument count, so two words are enough for it.
        if (args.length >= 2 && "list".equalsIgnoreCase(args[1])) {
            handlePublishList(sender);
            return;
        }
        // Nine words are required: publish, world, region, shop, template, mode, buy, rent,
        // period; a tenth is the optional currency id.
        if (args.length < 9) {
            sender.sendMessage(I18n.t("§cUsage: /nrm publish <world> <regionId> <shopId> <templateId> <mode> <buy|-> <rent|-> <period|-> [currencyId]"));
            return;
        }
        World world = Bukkit.getWorld(args[1]);
        if (world == null) {
            sender.sendMessage(I18n.t("§cUnknown world."));
            return;
        }

        String regionId = args[2];
        String shopId = args[3];
        String templateId = args[4];
        // valueOf is case-sensitive, hence the upper-casing; a word outside the enum throws
        // IllegalArgumentException, which onCommand reports.
        ListingMode mode = ListingMode.valueOf(args[5].toUpperCase(Locale.ROOT));
        Double buy = parseMoney(args[6]);
        Double rent = parseMoney(args[7]);
        // A dash leaves the period null; otherwise parseDurationSec converts it, for example 2w
        // into 1,209,600 seconds.
        Long period = args[8].equals("-") ? null : parseDurationSec(args[8]);
        String currencyId = args.length >= 10 ? args[9] : null;

        // Console senders pass null for the location; players pass where they stand.
        boolean ok = listings.publishShopListing(
                world,
                regionId,
                shopId,
                templateId,
                mode,
                buy,
                rent,
                period,
                currencyId,
                sender instanceof Player p ? p.getLocation() : null
        );
        // Only after a successful publish is the stored listing read back and mirrored into a
        // publish template, so the template reflects what the listing service saved rather than
        // the raw arguments.
        if (ok) {
            Listing listing = listings.getByShopId(shopId);
            if (listing != null) {
                syncDirectListingToPublishTemplate(listing);
            }
        }
        sender.sendMessage(I18n.t(ok ? "§aPublished shop " + shopId : "§cPublish failed."));
    }

    private void handlePublishList(CommandSender sender) {
        // Runs first, so listings that can be mirrored already have templates when the covered
        // shop ids are collected below.
        importDirectListingsIntoPublishTemplates();
        List<String> ids = publishTemplates.listIds();
        // Lowercased shop ids reached through templates, so a listing that belongs to a template
        // is not printed again as a direct entry.
        Set<String> templateShopIds = new HashSet<>();
        for (String id : ids) {
            collectPublishTemplateShopIds(publishTemplates.get(id), templateShopIds);
        }
        List<Listing> directListings = listDirectListings(templateShopIds);
        if (ids.isEmpty() && directListings.isEmpty()) {
            sender.sendMessage(I18n.t("§eNo published templates or direct listings found."));
            return;
        }
        sender.sendMessage(I18n.t("§bPublish Entries: §f" + (ids.size() + directListings.size())));
        for (String id : ids) {
            PublishTemplate publishTemplate = publishTemplates.get(id);
            int regionCount = countPublishTemplateRegions(publishTemplate);
            int publishedCount = countPublishedRegions(publishTemplate);
            // A template counts as published only if it has regions and every region currently has
            // a listing in that world, in any listing state.
            boolean published = regionCount > 0 && publishedCount == regionCount;
            String status = published ? "§aPublished" : "§cUnpublished";
            sender.sendMessage(I18n.t(status
                    + " §7Name: §f" + id
                    + " §8| §7ID: §f" + id
                    + " §8| §7Regions: §f" + regionCount
                    + " §8| §7Listings: §f" + publishedCount + "/" + regionCount
                    + " §8| §7Source: §fTemplate"));
        }
        for (Listing listing : directListings) {
            // Direct listings count as published in the LISTED or ACTIVE states only; the shown
            // counts 1/1 or 0/1 follow from that.
            boolean published = listing.state() == ListingState.LISTED || listing.state() == ListingState.ACTIVE;
            String status = published ? "§aPublished" : "§cUnpublished";
            sender.sendMessage(I18n.t(status
                    + " §7Name: §f" + listing.shopId()
                    + " §8| §7ID: §f" + listing.shopId()
                    + " §8| §7Regions: §f1"
                    + " §8| §7Listings: §f" + (published ? "1/1" : "0/1")
                    + " §8| §7Source: §fDirect"
                    + " §8| §7Region: §f" + listing.regionId()));
        }
    }

    private void handlePublishBatch(CommandSender sender, String[] args) {
        // Five words minimum; currency (dash for none) and shop id prefix are optional at
        // positions 5 and 6.
        if (args.length < 5) {
            sender.sendMessage(I18n.t("§cUsage: /nrm publishbatch <world> <templateId> <selection region01..region20|list> <pricePlanId> [currencyId|-] [shopIdPrefix]"));
            return;
        }
        World world = Bukkit.getWorld(args[1]);
        if (world == null) {
            sender.sendMessage(I18n.t("§cUnknown world."));
            return;
        }

        String templateId = args[2];
        String selection = args[3];
        String planId = args[4];
        String batchCurrencyId = args.length >= 6 && !args[5].equals("-") ? args[5] : null;
        String shopIdPrefix = args.length >= 7 ? args[6] : null;

        // An unknown plan throws before any region is touched, so nothing in the batch is
        // published.
        PricePlan plan = pricePlans.get(planId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown price plan: " + planId));

        List<String> regionIds = ShopSelection.parse(selection);
        // Lowercased shop ids handed out in this run, so later generated ids in the same batch
        // avoid ids already given to earlier regions.
        Set<String> reservedShopIds = new HashSet<>();
        int ok = 0;
        int fail = 0;
        for (int i = 0; i < regionIds.size(); i++) {
            String regionId = regionIds.get(i);
            // The ordinal is the 1-based position in the selection and becomes the numbered part
            // of generated ids.
            String shopId = resolveBatchShopId(world, regionId, shopIdPrefix, i + 1, reservedShopIds);
            // Each field falls back on its own: the region's override entry, then the plan
            // default, then a fixed value (RENT, 0.0, or 30 days = 2,592,000 s). Overrides are
            // looked up by region id, then by shop id. syncDirectListingToPublishTemplate writes
            // them keyed by listing.regionId().
            PricePlan.PriceEntry ov = plan.entries() == null ? null : plan.entries().get(regionId);
            if (ov == null && plan.entries() != null) ov = plan.entries().get(shopId);
            ListingMode mode = ov != null && ov.mode() != null ? ov.mode() : (plan.defaultMode() == null ? ListingMode.RENT : plan.defaultMode());
            Double buy = ov != null && ov.buyPrice() != null ? ov.buyPrice() : (plan.defaultBuyPrice() == null ? 0.0 : plan.defaultBuyPrice());
            Double rent = ov != null && ov.rentPrice() != null ? ov.rentPrice() : (plan.defaultRentPrice() == null ? 0.0 : plan.defaultRentPrice());
            Long period = ov != null && ov.rentPeriodSec() != null ? ov.rentPeriodSec() : (plan.defaultRentPeriodSec() == null ? (30L * 24 * 3600) : plan.defaultRentPeriodSec());

            // Each region is published on its own; a false result counts as a failure and the loop
            // carries on. Unlike single publish, no publish template is written here.
            boolean r = listings.publishShopListing(
                    world,
                    regionId,
                    shopId,
                    templateId,
                    mode,
                    buy,
                    rent,
                    period,
                    batchCurrencyId,
                    sender instanceof Player p ? p.getLocation() : null
            );
            if (r) ok++;
            else fail++;
        }
        sender.sendMessage(I18n.t("§aBatch published: §f" + ok + "§a ok, §f" + fail + "§a failed."));
    }

    private void handleUnpublish(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(I18n.t("§cUsage: /nrm unpublish <publishTemplateId|shopId>"));
            return;
        }

        // The argument is tried as a publish template id first; only if no template has that id is
        // it treated as a shop id.
        String publishTemplateId = args[1];
        PublishTemplate publishTemplate = publishTemplates.get(publishTemplateId);
        if (publishTemplate == null) {
            handleUnpublishDirectListing(sender, publishTemplateId);
            return;
        }
        // Without a region sub-template the publish template names no regions, so nothing is
        // removed.
        if (publishTemplate.regionTemplateId() == null || publishTemplate.regionTemplateId().isBlank()) {
            sender.sendMessage(I18n.t("§cPublish template has no region sub-template: §f" + publishTemplateId));
            return;
        }

        RegionSelectionTemplate regionTemplate = regionTemplates.get(publishTemplate.regionTemplateId());
        if (regionTemplate == null || regionTemplate.regionIds() == null || regionTemplate.regionIds().isEmpty()) {
            sender.sendMessage(I18n.t("§cRegion sub-template not found or empty: §f" + publishTemplate.regionTemplateId()));
            return;
        }

        // Every region is checked before any removal, so one region in use blocks the whole
        // template.
        List<String> inUse = new ArrayList<>();
        List<Listing> toUnpublish = new ArrayList<>();
        for (String regionId : regionTemplate.regionIds()) {
            if (regionId == null || regionId.isBlank()) continue;
            Listing listing = listings.repo().getByRegion(publishTemplate.worldName(), regionId).orElse(null);
            // Regions with no listing in the template's world are skipped and count neither as
            // removed nor as failed.
            if (listing == null) continue;

            // In use means an active listing with an owner, or an active auction with a bidder and
            // a bid above zero; an auction without bids does not block.
            boolean activeContract = listing.isActive() && listing.owner() != null;
            boolean activeBid = false;
            if (auctions != null) {
                Auction auction = auctions.getAuction(listing.shopId()).orElse(null);
                activeBid = auction != null
                        && auction.state() == AuctionState.ACTIVE
                        && auction.highestBidder() != null
                        && auction.highestBid() != null
                        && auction.highestBid() > 0.0;
            }
            if (activeContract || activeBid) {
                inUse.add(regionId);
            } else {
                toUnpublish.add(listing);
            }
        }

        if (!inUse.isEmpty()) {
            sender.sendMessage(I18n.t("§cCannot unpublish. In use: §f" + String.join(", ", inUse)));
            return;
        }

        int ok = 0;
        int fail = 0;
        // Only the listings are removed. The publish template, region sub-template and price plan
        // stay, so publish list then shows the template as Unpublished with 0 listings.
        for (Listing listing : toUnpublish) {
            if (listings.unpublishListingAndRevoke(listing.shopId())) {
                ok++;
            } else {
                fail++;
            }
        }

        sender.sendMessage(I18n.t("§aUnpublished publish template §f" + publishTemplateId
                + "§a: §f" + ok + "§a removed, §f" + fail + "§a failed."));
    }

    /**
     * Applies the same in-use test as the template path to one listing found by shop id.
     */
    private void handleUnpublishDirectListing(CommandSender sender, String shopId) {
        Listing listing = listings.getByShopId(shopId);
        if (listing == null) {
            sender.sendMessage(I18n.t("§cNo publish template or listing found: §f" + shopId));
            return;
        }
        boolean activeContract = listing.isActive() && listing.owner() != null;
        boolean activeBid = false;
        if (auctions != null) {
            Auction auction = auctions.getAuction(listing.shopId()).orElse(null);
            activeBid = auction != null
                    && auction.state() == AuctionState.ACTIVE
                    && auction.highestBidder() != null
                    && auction.highestBid() != null
                    && auction.highestBid() > 0.0;
        }
        if (activeContract || activeBid) {
            sender.sendMessage(I18n.t("§cCannot unpublish. In use: §f" + listing.shopId()));
            return;
        }
        boolean ok = listings.unpublishListingAndRevoke(listing.shopId());
        sender.sendMessage(I18n.t(ok ? "§aUnpublished listing §f" + listing.shopId() : "§cUnpublish failed for listing: §f" + listing.shopId()));
    }

    /**
     * Counts every entry of the region sub-template, blank ones included; zero when the publish
     * template or its sub-template is missing.
     */
    private int countPublishTemplateRegions(PublishTemplate publishTemplate) {
        if (publishTemplate == null
                || publishTemplate.regionTemplateId() == null
                || publishTemplate.regionTemplateId().isBlank()) {
            return 0;
        }
        RegionSelectionTemplate regionTemplate = regionTemplates.get(publishTemplate.regionTemplateId());
        return regionTemplate == null || regionTemplate.regionIds() == null ? 0 : regionTemplate.regionIds().size();
    }

    /**
     * Counts regions that have a listing in the template's world, whatever that listing's state;
     * blank region ids are skipped.
     */
    private int countPublishedRegions(PublishTemplate publishTemplate) {
        if (publishTemplate == null
                || publishTemplate.regionTemplateId() == null
                || publishTemplate.regionTemplateId().isBlank()) {
            return 0;
        }
        RegionSelectionTemplate regionTemplate = regionTemplates.get(publishTemplate.regionTemplateId());
        if (regionTemplate == null || regionTemplate.regionIds() == null || regionTemplate.regionIds().isEmpty()) {
            return 0;
        }
        int present = 0;
        for (String regionId : regionTemplate.regionIds()) {
            if (regionId == null || regionId.isBlank()) continue;
            if (listings.repo().getByRegion(publishTemplate.worldName(), regionId).isPresent()) {
                present++;
            }
        }
        return present;
    }

    /**
     * Adds the lowercased shop id of each listing found on the template's regions; regions without
     * a listing add nothing.
     */
    private void collectPublishTemplateShopIds(PublishTemplate publishTemplate, Set<String> out) {
        if (publishTemplate == null
                || publishTemplate.regionTemplateId() == null
                || publishTemplate.regionTemplateId().isBlank()) {
            return;
        }
        RegionSelectionTemplate regionTemplate = regionTemplates.get(publishTemplate.regionTemplateId());
        if (regionTemplate == null || regionTemplate.regionIds() == null) return;
        for (String regionId : regionTemplate.regionIds()) {
            if (regionId == null || regionId.isBlank()) continue;
            listings.repo().getByRegion(publishTemplate.worldName(), regionId)
                    .map(Listing::shopId)
                    .filter(id -> id != null && !id.isBlank())
                    .map(id -> id.toLowerCase(Locale.ROOT))
                    .ifPresent(out::add);
        }
    }

    /**
     * Walks every ListingState, so a listing is included whatever its state. The seen set drops
     * repeats by lowercased shop id, and listings with blank shop ids are left out.
     */
    private List<Listing> listDirectListings(Set<String> templateShopIds) {
        List<Listing> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ListingState state : ListingState.values()) {
            for (Listing listing : listings.repo().listByState(state)) {
                if (listing.shopId() == null || listing.shopId().isBlank()) continue;
                String key = listing.shopId().toLowerCase(Locale.ROOT);
                if (templateShopIds.contains(key) || !seen.add(key)) continue;
                out.add(listing);
            }
        }
        // Sorted by shop id ignoring case, so the printed order is stable between calls.
        out.sort(Comparator.comparing(Listing::shopId, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * Returns how many listings were mirrored; each one rewrites its template records through
     * syncDirectListingToPublishTemplate.
     */
    private int importDirectListingsIntoPublishTemplates() {
        Set<String> templateShopIds = new HashSet<>();
        for (String id : publishTemplates.listIds()) {
            collectPublishTemplateShopIds(publishTemplates.get(id), templateShopIds);
        }
        int imported = 0;
        for (Listing listing : listDirectListings(templateShopIds)) {
            if (syncDirectListingToPublishTemplate(listing)) {
                imported++;
            }
        }
        return imported;
    }

    /**
     * Mirrors one listing into three records keyed from its shop id. For shop Shop_A1 they are
     * publish template shop_a1, region sub-template shop_a1_regions holding only the listing's
     * region, and price plan shop_a1_prices. Returns false without writing anything when the shop,
     * region or template id is blank.
     */
    private boolean syncDirectListingToPublishTemplate(Listing listing) {
        if (listing == null
                || listing.shopId() == null || listing.shopId().isBlank()
                || listing.regionId() == null || listing.regionId().isBlank()
                || listing.templateId() == null || listing.templateId().isBlank()) {
            return false;
        }
        // Shop ids that sanitize alike, such as Shop A and shop-a, map to the same publish id, and
        // the later sync replaces the earlier records.
        String publishId = setupIdForShop(listing.shopId());
        if (publishId.isBlank()) {
            return false;
        }
        PublishTemplate existing = publishTemplates.get(publishId);
        String regionTemplateId = childId(publishId, "_regions");
        String pricePlanId = childId(publishId, "_prices");
        // An existing template keeps its creation time; otherwise the listing's is used, or now
        // when that is null.
        Instant createdAt = existing != null && existing.createdAt() != null
                ? existing.createdAt()
                : (listing.createdAt() == null ? Instant.now() : listing.createdAt());

        // The sub-template and price plan are written before the publish template that refers to
        // them.
        regionTemplates.upsert(regionTemplateId, List.of(listing.regionId()));

        // Null listing prices stay null in the entry, while the plan defaults become 0.0,
        // 2,592,000 s and RENT, so batch lookups fall back to those values field by field.
        Map<String, PricePlan.PriceEntry> entries = new LinkedHashMap<>();
        entries.put(listing.regionId(), new PricePlan.PriceEntry(
                listing.buyPrice(),
                listing.rentPrice(),
                listing.rentPeriodSec(),
                listing.mode()
        ));
        pricePlans.upsert(new PricePlan(
                pricePlanId,
                regionTemplateId,
                listing.buyPrice() == null ? 0.0 : listing.buyPrice(),
                listing.rentPrice() == null ? 0.0 : listing.rentPrice(),
                listing.rentPeriodSec() == null ? 30L * 24 * 3600 : listing.rentPeriodSec(),
                listing.mode() == null ? ListingMode.RENT : listing.mode(),
                entries,
                createdAt
        ));

        publishTemplates.upsert(new PublishTemplate(
                publishId,
                listing.world(),
                regionTemplateId,
                listing.templateId(),
                pricePlanId,
                createdAt
        ));
        return true;
    }

    /**
     * Publish ids are the sanitized shop id, which is blank for a shop id made only of symbols,
     * such as !!!.
     */
    private static String setupIdForShop(String shopId) {
        return sanitizeId(shopId);
    }

    /**
     * Keeps base plus suffix within 64 characters by cutting the base. A 60-character base with
     * _regions (8) keeps 56 characters, giving 56 + 8 = 64. At least one character of the base is
     * kept.
     */
    private static String childId(String base, String suffix) {
        if (base == null || base.isBlank()) return "";
        if (base.length() + suffix.length() <= 64) return base + suffix;
        return base.substring(0, Math.max(1, 64 - suffix.length())) + suffix;
    }

    /**
     * Picks the shop id for one region of a batch. It reuses the shop id of a listing already on
     * that region, else uses the region id when no prefix is given, else the sanitized prefix plus
     * a two-digit ordinal: prefix Market with ordinal 3 gives market03.
     */
    private String resolveBatchShopId(World world, String regionId, String requestedPrefix, int ordinal, Set<String> reservedShopIds) {
        Optional<Listing> existing = listings.repo().getByRegion(world.getName(), regionId);
        if (existing.isPresent()) {
            String shopId = existing.get().shopId();
            reservedShopIds.add(shopId.toLowerCase(Locale.ROOT));
            return shopId;
        }
        if (requestedPrefix == null || requestedPrefix.isBlank()) {
            reservedShopIds.add(regionId.toLowerCase(Locale.ROOT));
            return regionId;
        }

        // %02d pads to two digits but never truncates, so ordinal 105 gives market105.
        String base = trimId(sanitizeId(requestedPrefix) + String.format(Locale.ROOT, "%02d", Math.max(1, ordinal)));
        if (base.isBlank()) {
            base = trimId("shop" + String.format(Locale.ROOT, "%02d", Math.max(1, ordinal)));
        }

        // Append -2, -3, ... until the id is neither reserved in this batch nor taken by an existing listing.
        String candidate = base;
        int suffix = 2;
        while (reservedShopIds.contains(candidate.toLowerCase(Locale.ROOT))
                || listings.repo().getByShopId(candidate).isPresent()) {
            String tail = "-" + suffix++;
            // When base plus tail would pass 64 characters, the base is cut so the tail survives:
            // a 64-character base with -2 keeps 62 characters.
            candidate = trimId(base.length() + tail.length() > 64
                    ? base.substring(0, Math.max(1, 64 - tail.length())) + tail
                    : base + tail);
        }
        // Recorded lowercased, matching the reserved-set lookups in the loop above.
        reservedShopIds.add(candidate.toLowerCase(Locale.ROOT));
        return candidate;
    }

    /**
     * Accepts any arguments and only points the sender to the highway and branch commands.
     */
    private void handleNav(CommandSender sender, String[] args) {
        sender.sendMessage(I18n.t("§eLegacy nav is disabled. Use §f/nrm highway§e and §f/nrm branch§e."));
    }

    /**
     * Needs a player and nrm.admin.highway in addition to the admin gate in onCommand; each action
     * is passed to PathAdminService with the player.
     */
    private void handleHighway(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(I18n.t("Players only."));
            return;
        }
        if (!sender.hasPermission("nrm.admin.highway")) {
            sender.sendMessage(I18n.t("§cNo permission."));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(I18n.t("§cUsage: /nrm highway <setup|start|pause|stop|finish>"));
            return;
        }
        String act = args[1].toLowerCase(Locale.ROOT);
        switch (act) {
            case "setup" -> pathAdmin.highwaySetup(p);
            case "start" -> pathAdmin.highwayStart(p);
            case "pause" -> pathAdmin.highwayPause(p);
            case "stop" -> pathAdmin.highwayStop(p);
            case "finish" -> pathAdmin.highwayFinish(p);
            default -> sender.sendMessage(I18n.t("§cUsage: /nrm highway <setup|start|pause|stop|finish>"));
        }
    }

    /**
     * Same checks as highway but with nrm.admin.branch, and only setup, start and finish.
     */
    private void handleBranch(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(I18n.t("Players only."));
            return;
        }
        if (!sender.hasPermission("nrm.admin.branch")) {
            sender.sendMessage(I18n.t("§cNo permission."));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(I18n.t("§cUsage: /nrm branch <setup|start|finish>"));
            return;
        }
        String act = args[1].toLowerCase(Locale.ROOT);
        switch (act) {
            case "setup" -> pathAdmin.branchSetup(p);
            case "start" -> pathAdmin.branchStart(p);
            case "finish" -> pathAdmin.branchFinish(p);
            default -> sender.sendMessage(I18n.t("§cUsage: /nrm branch <setup|start|finish>"));
        }
    }

    /**
     * Reachable without admin rights; nrm.player.path is the only permission required.
     */
    private void handlePath(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(I18n.t("Players only."));
            return;
        }
        if (!sender.hasPermission("nrm.player.path")) {
            sender.sendMessage(I18n.t("§cNo permission."));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(I18n.t("§cUsage: /nrm path <regionId|cancel>"));
            return;
        }
        String target = args[1];
        // cancel in any letter case stops tracing, so a region literally named cancel cannot be
        // traced with this command.
        if (target.equalsIgnoreCase("cancel")) {
            pathTrace.stop(p);
            p.sendMessage(I18n.t("§7Path tracing cancelled."));
            return;
        }
        // Any other word is passed unchanged, without case folding, as the target region.
        pathTrace.start(p, target);
    }

    private void handleStats(CommandSender sender) {
        // Prints one line per entry of the state-count map, in that map's own iteration order.
        Map<String, Long> counts = listings.repo().countsByState();
        sender.sendMessage(I18n.t("§bNRM Stats:"));
        for (Map.Entry<String, Long> e : counts.entrySet()) {
            sender.sendMessage(I18n.t("§7" + e.getKey() + ": §f" + e.getValue()));
        }
    }

    private void handleRestore(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(I18n.t("§cUsage: /nrm restore <shopId>"));
            return;
        }
        String shopId = args[1];
        // The listing must exist locally before restore starts. The reply comes from the future's
        // callback through SchedulerCompat.reply; if the future completes exceptionally,
        // thenAccept skips the callback and no message is sent.
        Listing l = listings.getByShopId(shopId);
        if (l == null) {
            sender.sendMessage(I18n.t("§cNo listing found for " + shopId));
            return;
        }
        restore.restore(l).thenAccept(ok -> SchedulerCompat.reply(plugin, sender, I18n.t(ok ? "§aRestored " + shopId : "§cRestore failed for " + shopId)));
    }

    private void handleReset(CommandSender sender, String[] args) {
        // Accepts nrm.admin.use, nrm.admin or operator status. Unlike restore, the shop id goes
        // straight to adminRestore with no local listing lookup.
        if (!sender.hasPermission("nrm.admin.use") && !sender.hasPermission("nrm.admin") && !sender.isOp()) {
            sender.sendMessage(I18n.t("§cNo permission."));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(I18n.t("§cUsage: /nrm reset <shopId>"));
            return;
        }
        String shopId = args[1];
        listings.adminRestore(shopId).thenAccept(ok -> SchedulerCompat.reply(plugin, sender, I18n.t(ok ? "§aRegion reset to baseline for " + shopId : "§cReset failed for " + shopId)));
    }

    private void handleSnapshot(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(I18n.t("§cUsage: /nrm snapshot <create|restore|status> <shopId>"));
            return;
        }
        String sub = args[1].toLowerCase(Locale.ROOT);
        String shopId = args[2];
        // Looked up once before the switch. create and restore need the listing, while status
        // reads the snapshot repository by shop id and works even when no listing exists.
        Listing l = listings.getByShopId(shopId);
        switch (sub) {
            case "create" -> {
                if (l == null) {
                    sender.sendMessage(I18n.t("§cNo listing for " + shopId));
                    return;
                }
                restore.createSnapshot(l).thenAccept(ok -> SchedulerCompat.reply(plugin, sender, I18n.t(ok ? "§aSnapshot created for " + shopId : "§cSnapshot failed for " + shopId)));
            }
            case "restore" -> {
                if (l == null) {
                    sender.sendMessage(I18n.t("§cNo listing for " + shopId));
                    return;
                }
                restore.restore(l).thenAccept(ok -> SchedulerCompat.reply(plugin, sender, I18n.t(ok ? "§aSnapshot restored for " + shopId : "§cSnapshot restore failed for " + shopId)));
            }
            case "status" -> {
                Snapshot snap = snapshots.get(shopId).orElse(null);
                if (snap == null) {
                    sender.sendMessage(I18n.t("§eNo snapshot record for " + shopId));
                    return;
                }
                // Shows the stored format and file of the snapshot record for that shop.
                sender.sendMessage(I18n.t("§bSnapshot: §f" + shopId + " §7format=§f" + snap.format() + " §7file=§f" + snap.file()));
            }
            default -> sender.sendMessage(I18n.t("§cUsage: /nrm snapshot <create|restore|status> <shopId>"));
        }
    }

    /**
     * Player and admin checks repeat the gate, then the wizard hub opens for the player.
     */
    private void handleSetup(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(I18n.t("§cOnly players can use the setup wizard."));
            return;
        }
        if (!hasAdmin(sender)) {
            p.sendMessage(I18n.t("§cNo permission."));
            return;
        }
        setupWizard.openHub(p);
    }

    private void handleSetupAction(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(I18n.t("§cOnly players can use the setup wizard."));
            return;
        }
        if (!hasAdmin(sender)) {
            p.sendMessage(I18n.t("§cNo permission."));
            return;
        }
        // Only args[1] reaches the wizard and further words are ignored; an action the wizard
        // rejects gets the unknown-action message.
        if (args.length < 2 || !setupWizard.handleZMenuAction(p, args[1])) {
            p.sendMessage(I18n.t("§cUnknown setup menu action."));
        }
    }

    private void handleAdminAction(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(I18n.t("§cOnly players can use admin menu actions."));
            return;
        }
        // Needs nrm.admin.use specifically, on top of the gate in onCommand.
        if (!p.hasPermission("nrm.admin.use")) {
            p.sendMessage(I18n.t("§cNo permission."));
            return;
        }
        // The whole argument array goes to the menu service with start index 1, so the service
        // reads the action and its parameters itself.
        if (args.length < 2 || adminManageGui == null || !adminManageGui.handleZMenuAction(p, args, 1)) {
            p.sendMessage(I18n.t("§cUnknown admin menu action."));
        }
    }

    /**
     * No permission check happens in this method and onCommand skips its gate for manageaction, so
     * any player reaches ManageService, which receives all arguments from index 1.
     */
    private void handleManageAction(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(I18n.t("§cOnly players can use manage menu actions."));
            return;
        }
        if (args.length < 2 || manageGui == null || !manageGui.handleZMenuAction(p, args, 1)) {
            p.sendMessage(I18n.t("§cUnknown manage menu action."));
        }
    }

    /**
     * Read-only report of the economy provider, plugin presence checked by name through Bukkit's
     * plugin manager, and the class name of the configured spawn access; nothing is changed.
     */
    private void handleDoctor(CommandSender sender) {
        if (!sender.hasPermission("nrm.admin")) {
            sender.sendMessage(I18n.t("§cNo permission."));
            return;
        }
        sender.sendMessage(I18n.t("§bNRM Doctor"));
        sender.sendMessage(I18n.t("§7Economy: §f" + listings.economy().name() + " §8(" + (listings.economy().isAvailable() ? "available" : "unavailable") + ")"));
        sender.sendMessage(I18n.t("§7WorldGuard: §f" + (Bukkit.getPluginManager().isPluginEnabled("WorldGuard") ? "enabled" : "missing")));
        sender.sendMessage(I18n.t("§7WorldEdit: §f" + (Bukkit.getPluginManager().isPluginEnabled("WorldEdit") ? "enabled" : "missing")));
        boolean excellentEconomyEnabled = Bukkit.getPluginManager().isPluginEnabled("ExcellentEconomy");
        boolean coinsEngineEnabled = Bukkit.getPluginManager().isPluginEnabled("CoinsEngine");
        // The first name wins when both currency plugins are enabled; missing is printed only when
        // neither is enabled.
        sender.sendMessage(I18n.t("§7NightExpress Economy: §f" + (excellentEconomyEnabled ? "ExcellentEconomy" : (coinsEngineEnabled ? "CoinsEngine" : "missing"))));
        sender.sendMessage(I18n.t("§7Spawn access: §f" + config.spawnAccess().getClass().getSimpleName()));
    }

    private void handleAudit(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nrm.admin")) {
            sender.sendMessage(I18n.t("§cNo permission."));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(I18n.t("§cUsage: /nrm audit <shopId> [limit]"));
            return;
        }
        String shopId = args[1];
        // Default of 20; a non-numeric limit is ignored and keeps this default.
        int limit = 20;
        if (args.length >= 3) {
            try {
                limit = Integer.parseInt(args[2]);
            } catch (Exception ignored) {
            }
        }
        // Clamped to 1..100 before the query, so 0 becomes 1 and 500 becomes 100.
        List<AuditEvent> events = plugin.runtime().auditService().latestForShop(shopId, Math.max(1, Math.min(100, limit)));
        sender.sendMessage(I18n.t("§bAudit for §f" + shopId + " §7(last " + events.size() + ")"));
        for (AuditEvent ev : events) {
            // Events without an actor are shown as system, and null details print as nothing.
            String actor = ev.actor() != null ? ev.actor().toString() : "system";
            sender.sendMessage(I18n.t("§7" + ev.at() + " §f" + ev.action() + " §8by §7" + actor + " §8" + (ev.details() != null ? ev.details() : "")));
        }
    }

    private void handleShopEdit(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(I18n.t("§cPlayers only."));
            return;
        }
        if (!hasAdmin(sender)) {
            player.sendMessage(I18n.t("§cNo permission."));
            return;
        }
        if (args.length < 2) {
            sendShopEditUsage(player);
            return;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "waypoint" -> {
                // Without a shop id the closest managed listing in the player's world is used.
                Optional<Listing> listingOpt = resolveListingForShopEdit(player, args, 2);
                if (listingOpt.isEmpty()) {
                    player.sendMessage(I18n.t("§cNo managed listing found."));
                    return;
                }
                Listing listing = listingOpt.get();
                // World names are compared ignoring case. The player must stand in the listing's
                // world because the waypoint is taken from their current location.
                if (player.getWorld() == null || !player.getWorld().getName().equalsIgnoreCase(listing.world())) {
                    player.sendMessage(I18n.t("§cStand in world §f" + listing.world() + " §cto set this waypoint."));
                    return;
                }
                // Stores the player's location as the waypoint for the listing's world and region.
                boolean ok = teleports.setWaypoint(listing.world(), listing.regionId(), player.getLocation());
                if (!ok) {
                    player.sendMessage(I18n.t("§cFailed to save waypoint."));
                    return;
                }
                player.sendMessage(I18n.t("§aWaypoint saved for §f" + listing.shopId() + " §7(" + listing.regionId() + ")"));
            }
            case "baseline" -> {
                Optional<Listing> listingOpt = resolveListingForShopEdit(player, args, 2);
                if (listingOpt.isEmpty()) {
                    player.sendMessage(I18n.t("§cNo managed listing found."));
                    return;
                }
                Listing listing = listingOpt.get();
                if (player.getWorld() == null || !player.getWorld().getName().equalsIgnoreCase(listing.world())) {
                    player.sendMessage(I18n.t("§cStand in world §f" + listing.world() + " §cto override this baseline."));
                    return;
                }
                try {
                    // The reply is scheduled for the plugin that provides RestoreService, found
                    // from its class loader by JavaPlugin.getProvidingPlugin.
                    restore.overrideRegionBaseline(player.getWorld(), listing.regionId()).thenAccept(ok ->
                            SchedulerCompat.reply(JavaPlugin.getProvidingPlugin(RestoreService.class), player,
                                    I18n.t(ok ? "§aBaseline overridden for §f" + listing.shopId() : "§cFailed to override baseline.")));
                } catch (Exception ex) {
                    // Only exceptions thrown while starting the override land here; a false result
                    // arrives through the callback instead.
                    player.sendMessage(I18n.t("§cFailed to override baseline."));
                }
            }
            default -> sendShopEditUsage(player);
        }
    }

    /**
     * An argument at the given index selects the listing by shop id. Otherwise the listing closest
     * to the player's location is chosen, which may be empty.
     */
    private Optional<Listing> resolveListingForShopEdit(Player player, String[] args, int shopArgIndex) {
        if (args.length > shopArgIndex) {
            return listings.byShopId(args[shopArgIndex]);
        }
        return teleports.findClosestListingInWorld(player.getLocation());
    }

    private static void sendShopEditUsage(Player player) {
        player.sendMessage(I18n.t("§7/nrm shopedit waypoint [shopId]"));
        player.sendMessage(I18n.t("§7/nrm shopedit baseline [shopId]"));
        player.sendMessage(I18n.t("§8- no shopId: closest managed listing in your world"));
    }

    private void handlePurge(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nrm.admin")) {
            sender.sendMessage(I18n.t("§cNo permission."));
            return;
        }
        // Anything but the word confirm, in any letter case, only prints the warning.
        if (args.length < 2 || !"confirm".equalsIgnoreCase(args[1])) {
            sender.sendMessage(I18n.t("§cThis will wipe ALL NRM database data."));
            sender.sendMessage(I18n.t("§7Run: §f/nrm purge confirm §7to proceed."));
            return;
        }

        Database db = plugin.runtime().database();
        // Fixed list of table names; only these are emptied and tables not named here are left
        // untouched.
        String[] tables = new String[]{
                "nrm_schema_version",
                "nrm_templates",
                "nrm_price_plans",
                "nrm_listings",
                "nrm_highway",
                "nrm_branches",
                "nrm_shop_points",
                "nrm_markers",
                "nrm_shop_waypoints",
                "nrm_shop_sign_state",
                "nrm_shop_reset_policy",
                "nrm_auctions",
                "nrm_bids",
                "nrm_hotel_blocks",
                "nrm_members",
                "nrm_flag_overrides",
                "nrm_renter_flag_overrides",
                "nrm_renter_flag_allowed",
                "nrm_snapshots",
                "nrm_audit",
                "nrm_region_stats",
                "nrm_subleases",
                "nrm_sublease_regions",
                "nrm_sublease_invites",
                "nrm_reminders"
        };
        try (Connection c = db.getConnection(); Statement st = c.createStatement()) {
            // MySQL session setting: foreign key checks are off on this connection so tables can
            // be truncated in any order despite references between them.
            st.execute("SET FOREIGN_KEY_CHECKS=0");
            for (String t : tables) {
                // A failure on one table, for example one that does not exist, is ignored and the
                // loop continues with the next.
                try {
                    st.execute("TRUNCATE TABLE " + t);
                } catch (Exception ignored) {
                }
            }
            // Restored on the same connection before try-with-resources closes it.
            st.execute("SET FOREIGN_KEY_CHECKS=1");
            sender.sendMessage(I18n.t("§aNRM database purged."));
            sender.sendMessage(I18n.t("§ePlease restart the server to fully apply changes."));
            // Runs after the success messages. If it throws, the catch below reports a purge
            // failure even though the tables are already empty.
            plugin.runtime().reload();
        } catch (Exception e) {
            sender.sendMessage(I18n.t("§cPurge failed: " + e.getMessage()));
            plugin.getLogger().warning("NRM purge failed: " + e);
        }
    }

    /**
     * A dash means no price (null). Any other text goes to Double.parseDouble, so 12.5 gives 12.5
     * and a non-number throws NumberFormatException, which onCommand reports.
     */
    private static Double parseMoney(String s) {
        if (s.equals("-")) return null;
        return Double.parseDouble(s);
    }

    /**
     * Example: "  My Shop!! " is trimmed and lowercased to "my shop!!", runs outside a-z, 0-9,
     * underscore and dash become "my-shop-", repeated dashes collapse, and edge dashes are
     * stripped, giving "my-shop". Null gives an empty string.
     */
    private static String sanitizeId(String value) {
        if (value == null) return "";
        String clean = value.trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_-]+", "-");
        clean = clean.replaceAll("-{2,}", "-").replaceAll("^-|-$", "");
        return trimId(clean);
    }

    /**
     * Cuts to the 64-character limit used for every id built in this class; null becomes empty.
     */
    private static String trimId(String value) {
        if (value == null) return "";
        return value.length() <= 64 ? value : value.substring(0, 64);
    }

    private static long parseDurationSec(String s) {
        s = s.toLowerCase(Locale.ROOT).trim();
        // mo is tested before the single-letter units because its last letter o is no unit: 2mo
        // gives 60 days = 5,184,000 s, while m alone means minutes, so 10m = 600 s.
        if (s.endsWith("mo")) {
            long n = Long.parseLong(s.substring(0, s.length() - 2));
            return Duration.ofDays(n * 30).toSeconds();
        }
        // The last character picks the unit: 3d = 259,200 s, 1w = 604,800 s, 1y = 365 days =
        // 31,536,000 s. A bare number such as 30 reads 0 as the unit and throws, and an empty
        // string throws from charAt.
        char unit = s.charAt(s.length() - 1);
        long n = Long.parseLong(s.substring(0, s.length() - 1));
        return switch (unit) {
            case 'm' -> Duration.ofMinutes(n).toSeconds();
            case 'h' -> Duration.ofHours(n).toSeconds();
            case 'd' -> Duration.ofDays(n).toSeconds();
            case 'w' -> Duration.ofDays(n * 7).toSeconds();
            case 'y' -> Duration.ofDays(n * 365).toSeconds();
            default -> throw new IllegalArgumentException("Invalid duration: " + s);
        };
    }

    /**
     * Any one of the three admin nodes or operator status is enough; onCommand uses this as the
     * shared gate, and several handlers call it again.
     */
    private boolean hasAdmin(CommandSender sender) {
        return sender.hasPermission("nrm.admin.*")
                || sender.hasPermission("nrm.admin.use")
                || sender.hasPermission("nrm.admin")
                || sender.isOp();
    }
}
