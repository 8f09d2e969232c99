/*
 * Starts auctions for listings whose owners count as inactive, using the cutoff from the current
 * config, which setConfig can replace at runtime.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.store.repo.ListingRepository;

import java.util.logging.Logger;

public final class InactivityService {
    private final Logger log;
    private volatile NRMConfig config;
    private final ListingRepository listings;
    private final AuctionService auctions;

    public InactivityService(Logger log, NRMConfig config, ListingRepository listings, AuctionService auctions) {
        this.log = log;
        this.config = config;
        this.listings = listings;
        this.auctions = auctions;
    }

    public void setConfig(NRMConfig newConfig) {
        if (newConfig == null) return;
        this.config = newConfig;
    }

    public void tick() {
        long cutoff = config.inactivity().inactiveCutoffEpochSec();
        for (Listing l : listings.listInactiveOwners(cutoff)) {
            // Compute baseline: prefer buy price if available, else four times the rent price
            double baseline = l.buyPrice() != null ? l.buyPrice().doubleValue() :
                    (l.rentPrice() != null ? (l.rentPrice().doubleValue() * 4.0) : 0.0);
            // Called for every listing returned on each tick.
            auctions.startAuctionIfMissing(l, baseline);
        }
    }
}
