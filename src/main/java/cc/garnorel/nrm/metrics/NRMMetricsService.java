/*
 * Reports region and auction counts to bStats as eight single-line charts. start checks the plugin
 * ID, creates the Metrics instance and registers each chart with a lambda; bStats calls these
 * lambdas later, and each one runs a count method through sample and safeCount. Those two methods
 * log the value, turn any exception into 0 and clamp negative values to 0. The counts read the
 * listing, auction and audit repositories, and a null audit repository makes the three audit-based
 * charts report 0. start also logs a first snapshot by calling the count methods directly.
 */
package cc.garnorel.nrm.metrics;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;
import cc.garnorel.nrm.lib.bstats.bukkit.Metrics;
import cc.garnorel.nrm.lib.bstats.charts.SingleLineChart;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.ListingState;
import cc.garnorel.nrm.store.repo.AuctionRepository;
import cc.garnorel.nrm.store.repo.AuditRepository;
import cc.garnorel.nrm.store.repo.ListingRepository;

import java.util.Map;

public final class NRMMetricsService {
    private final NexusRegionManagerPlugin plugin;
    private final ListingRepository listings;
    private final AuctionRepository auctions;
    private final AuditRepository audit;
    /**
     * Set only by start when the plugin ID is positive, so it stays null if the ID is invalid or
     * start is never called.
     */
    private Metrics metrics;

    public NRMMetricsService(
            NexusRegionManagerPlugin plugin,
            ListingRepository listings,
            AuctionRepository auctions,
            AuditRepository audit
    ) {
        this.plugin = plugin;
        this.listings = listings;
        this.auctions = auctions;
        this.audit = audit;
    }

    public void start(int pluginId) {
        // A zero or negative ID skips all chart registration and the snapshot log.
        if (pluginId <= 0) {
            this.plugin.getLogger().warning("bStats is enabled but plugin ID is invalid. Metrics will be skipped.");
            return;
        }
        this.plugin.getLogger().info("bStats enabled for NRM. Plugin ID=" + pluginId + ". Registering custom charts.");
        metrics = new Metrics(this.plugin, pluginId);
        // The supplier is evaluated only when bStats collects chart data, not here. The chart ID
        // is passed again to sample only so that the log line can name the chart.
        metrics.addCustomChart(new SingleLineChart("regions_managed_total", () -> sample("regions_managed_total", this::countManagedTotal)));
        metrics.addCustomChart(new SingleLineChart("regions_rented", () -> sample("regions_rented", this::countRented)));
        metrics.addCustomChart(new SingleLineChart("regions_purchased", () -> sample("regions_purchased", this::countPurchased)));
        metrics.addCustomChart(new SingleLineChart("published_listings", () -> sample("published_listings", this::countPublished)));
        metrics.addCustomChart(new SingleLineChart("auctioned_regions", () -> sample("auctioned_regions", this::countAuctioned)));
        metrics.addCustomChart(new SingleLineChart("owner_sale_auctions_created", () -> sample("owner_sale_auctions_created", this::countOwnerSaleCreated)));
        metrics.addCustomChart(new SingleLineChart("owner_sale_auctions_completed", () -> sample("owner_sale_auctions_completed", this::countOwnerSaleCompleted)));
        metrics.addCustomChart(new SingleLineChart("owner_rent_relists", () -> sample("owner_rent_relists", this::countOwnerRentRelists)));
        // These calls bypass safeCount, so a repository exception here propagates out of start
        // after all charts are already registered.
        this.plugin.getLogger().info(
                "bStats initial snapshot: managed=" + countManagedTotal()
                        + ", rented=" + countRented()
                        + ", purchased=" + countPurchased()
                        + ", published=" + countPublished()
                        + ", auctioned=" + countAuctioned()
                        + ", ownerSaleCreated=" + countOwnerSaleCreated()
                        + ", ownerSaleCompleted=" + countOwnerSaleCompleted()
                        + ", ownerRentRelists=" + countOwnerRentRelists()
        );
    }

    /**
     * Logs at info level on every poll of every chart, so each collection cycle writes eight
     * lines.
     */
    private int sample(String chartId, IntSupplier supplier) {
        int value = safeCount(supplier);
        this.plugin.getLogger().info("bStats sample [" + chartId + "]=" + value);
        return value;
    }

    private int safeCount(IntSupplier supplier) {
        try {
            // Negative results clamp to zero (for example -3 becomes 0), and any Exception from
            // the repository also reports 0, so the chart is never left without a value.
            return Math.max(0, supplier.getAsInt());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Sums every per-state count in the map returned by countsByState; an empty map gives 0.
     */
    private int countManagedTotal() {
        Map<String, Long> byState = this.listings.countsByState();
        long total = 0L;
        for (Long value : byState.values()) {
            total += value;
        }
        // Caps the long sum before the cast: a total of 3000000000 becomes 2147483647, where a
        // plain cast would wrap to a negative number.
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    private int countRented() {
        return this.listings.listRentActive().size();
    }

    /**
     * Counts ACTIVE listings whose rentEndSec is null; ACTIVE listings that have a rent end time
     * are excluded.
     */
    private int countPurchased() {
        int out = 0;
        for (Listing listing : this.listings.listByState(ListingState.ACTIVE)) {
            if (listing.rentEndSec() == null) {
                out++;
            }
        }
        return out;
    }

    private int countPublished() {
        return this.listings.listByState(ListingState.LISTED).size();
    }

    private int countAuctioned() {
        return this.auctions.listActiveAuctions().size();
    }

    private int countOwnerSaleCreated() {
        return clampAuditCount("OWNER_SALE_AUCTION_CREATED");
    }

    private int countOwnerSaleCompleted() {
        return clampAuditCount("OWNER_SALE_AUCTION_COMPLETED");
    }

    private int countOwnerRentRelists() {
        return clampAuditCount("OWNER_RENT_RELIST_CREATED");
    }

    private int clampAuditCount(String action) {
        // With no audit repository, all three audit charts report 0 and countByAction is never
        // called.
        if (this.audit == null) {
            return 0;
        }
        long value = this.audit.countByAction(action);
        // Clamps the long count into the range 0 to Integer.MAX_VALUE, so -1 becomes 0 and any
        // value above the int limit becomes 2147483647.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, value));
    }

    /**
     * A small int-returning callback that sample and safeCount accept; the count methods bind to
     * it by method reference.
     */
    @FunctionalInterface
    private interface IntSupplier {
        int getAsInt();
    }
}
