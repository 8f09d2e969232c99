/*
 * Runs two kinds of shop auction: inactivity auctions started from a baseline price, and
 * owner-sale auctions started by the shop's owner. A bid is withdrawn from the bidder when placed,
 * and the previous top bid is deposited back, so the top bid is always held outside any player's
 * balance. Cancel and keep paths refund that held bid. tickAuctions is the periodic driver: it
 * cancels auctions whose listing is missing or not ACTIVE, marks ended ones ENDED, then either
 * relists the shop or hands it to the winner. Auction records are never mutated; each change
 * writes a full copy through upsertAuction. Every method that changes state returns early when
 * SchedulerCompat reports Folia.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.economy.EconomyProvider;
import cc.garnorel.nrm.model.Auction;
import cc.garnorel.nrm.model.AuctionState;
import cc.garnorel.nrm.model.AuctionType;
import cc.garnorel.nrm.model.Bid;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.ListingState;
import cc.garnorel.nrm.model.Member;
import cc.garnorel.nrm.model.MemberRole;
import cc.garnorel.nrm.store.repo.AuctionRepository;
import cc.garnorel.nrm.store.repo.ListingRepository;
import cc.garnorel.nrm.store.repo.MemberRepository;
import cc.garnorel.nrm.store.repo.RegionStatsRepository;
import cc.garnorel.nrm.store.repo.SubLeaseInviteRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRepository;
import cc.garnorel.nrm.util.SchedulerCompat;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public final class AuctionService {
    private final Plugin plugin;
    private final Logger log;
    /**
     * Volatile so a config swapped in by setConfig is seen by later reads from other threads;
     * methods read this field at each use rather than caching it.
     */
    private volatile NRMConfig config;

    private final ListingRepository listings;
    private final AuctionRepository auctions;
    private final EconomyProvider economy;
    private final AuditService audit;
    private final RestoreService restore; // may be null
    private final RegionStatsRepository regionStats;
    private final MemberRepository members;
    private final WorldGuardFacade wg;
    private final SubLeaseRepository subleases;
    private final SubLeaseInviteRepository subleaseInvites;
    /**
     * Turns a stored UUID into the OfflinePlayer that the economy calls need; the public
     * constructor binds it to Bukkit.getOfflinePlayer.
     */
    private final Function<UUID, OfflinePlayer> offlinePlayerLookup;
    /**
     * Runs WorldGuard region edits from tickAuctions; the public constructor routes tasks to
     * SchedulerCompat.runGlobal on this plugin.
     */
    private final Consumer<Runnable> syncExecutor;

    public AuctionService(Plugin plugin,
                          Logger log,
                          NRMConfig config,
                          ListingRepository listings,
                          AuctionRepository auctions,
                          EconomyProvider economy,
                          AuditService audit,
                          RestoreService restore,
                          RegionStatsRepository regionStats,
                          MemberRepository members,
                          WorldGuardFacade wg,
                          SubLeaseRepository subleases,
                          SubLeaseInviteRepository subleaseInvites) {
        // Delegates to the package-private constructor, supplying the Bukkit player lookup and the
        // global scheduler so that only that constructor assigns fields.
        this(
                plugin,
                log,
                config,
                listings,
                auctions,
                economy,
                audit,
                restore,
                regionStats,
                members,
                wg,
                subleases,
                subleaseInvites,
                Bukkit::getOfflinePlayer,
                task -> SchedulerCompat.runGlobal(plugin, task)
        );
    }

    /**
     * Lets same-package code substitute the player lookup and the executor that runs region edits.
     */
    AuctionService(Plugin plugin,
                   Logger log,
                   NRMConfig config,
                   ListingRepository listings,
                   AuctionRepository auctions,
                   EconomyProvider economy,
                   AuditService audit,
                   RestoreService restore,
                   RegionStatsRepository regionStats,
                   MemberRepository members,
                   WorldGuardFacade wg,
                   SubLeaseRepository subleases,
                   SubLeaseInviteRepository subleaseInvites,
                   Function<UUID, OfflinePlayer> offlinePlayerLookup,
                   Consumer<Runnable> syncExecutor) {
        this.plugin = plugin;
        this.log = log;
        this.config = config;
        this.listings = listings;
        this.auctions = auctions;
        this.economy = economy;
        this.audit = audit;
        this.restore = restore;
        this.regionStats = regionStats;
        this.members = members;
        this.wg = wg;
        this.subleases = subleases;
        this.subleaseInvites = subleaseInvites;
        this.offlinePlayerLookup = offlinePlayerLookup;
        this.syncExecutor = syncExecutor;
    }

    public void setConfig(NRMConfig newConfig) {
        // A null argument is ignored, so the previous config stays in force.
        if (newConfig != null) this.config = newConfig;
    }

    public Optional<Auction> getAuction(String shopId) {
        return auctions.getAuction(shopId);
    }

    public List<Auction> listActive() {
        return auctions.listActiveAuctions();
    }

    /**
     * Only an ACTIVE auction counts as existing; an ENDED or CANCELLED record for the shop is
     * overwritten by the new inactivity auction.
     */
    public void startAuctionIfMissing(Listing l, double baselinePrice) {
        if (SchedulerCompat.isFolia()) {
            return;
        }
        Optional<Auction> existing = auctions.getAuction(l.shopId());
        if (existing.isPresent() && existing.get().state() == AuctionState.ACTIVE) return;

        long now = Instant.now().getEpochSecond();
        long ends = now + config.inactivity().auctionDurationSeconds();

        // Minimum bid is the baseline reduced by the start discount, clamped at zero: baseline
        // 1000 with startDiscountPct 0.25 gives 750, and a discount above 1.0 would go negative
        // and becomes 0.0.
        double minBid = Math.max(0.0, baselinePrice * (1.0 - config.inactivity().startDiscountPct()));

        // Inactivity auctions have no seller, so a winning bid is never paid out to anyone by
        // tickAuctions; highest bid, bidder and keep-window fields start null.
        Auction a = new Auction(
                l.shopId(),
                AuctionType.INACTIVITY,
                null,
                AuctionState.ACTIVE,
                Instant.ofEpochSecond(now),
                Instant.ofEpochSecond(ends),
                minBid,
                null,
                null,
                null,
                null,
                Instant.now()
        );
        auctions.upsertAuction(a);

        if (audit != null) audit.log(null, "INACTIVITY_AUCTION_STARTED", l.shopId(), "minBid=" + minBid);
        log.info("NRM auction started for " + l.shopId() + " minBid=" + minBid + " ends=" + ends);
    }

    /**
     * Returns a player-facing message for every outcome; only the last line reports success.
     * Checks run cheapest-first and stop at the first failure, so nothing is written unless all
     * pass.
     */
    public String createOwnerSaleAuction(UUID seller, String shopId, double startBid) {
        if (SchedulerCompat.isFolia()) {
            return "Economy support is not available on Folia yet.";
        }
        if (startBid <= 0.0) return "Start bid must be greater than 0.";

        Listing l = listings.getByShopId(shopId).orElse(null);
        if (l == null || l.state() != ListingState.ACTIVE) {
            return "No active shop listing found.";
        }

        if (l.owner() == null || !l.owner().equals(seller)) {
            return "You are not the owner of that shop.";
        }
        // A shop with active sub-leases or pending invites cannot be sold; lookup errors count as
        // no conflict.
        String conflict = blockingSubLeaseStateMessage(shopId);
        if (conflict != null) {
            return conflict;
        }

        // Only shops without a rent end can be put up for owner sale.
        if (l.rentEndSec() != null) {
            return "This shop cannot be listed for sale with your current ownership type.";
        }

        // Only an ACTIVE auction blocks a new sale; older records for the shop are replaced.
        Auction existing = auctions.getAuction(shopId).orElse(null);
        if (existing != null && existing.state() == AuctionState.ACTIVE) {
            return "This shop already has an active auction.";
        }

        long now = Instant.now().getEpochSecond();
        // The owner-sale duration is independent of the inactivity duration used in
        // startAuctionIfMissing.
        long ends = now + config.ownerAuction().durationSeconds();

        Auction a = new Auction(
                l.shopId(),
                AuctionType.OWNER_SALE,
                seller,
                AuctionState.ACTIVE,
                Instant.ofEpochSecond(now),
                Instant.ofEpochSecond(ends),
                startBid,
                null,
                null,
                null,
                null,
                Instant.now()
        );
        auctions.upsertAuction(a);
        if (audit != null) {
            // Two audit events are written for one creation: a sale-specific one carrying the end
            // time and a generic start event.
            audit.log(seller, "OWNER_SALE_AUCTION_CREATED", shopId, "minBid=" + startBid + ",ends=" + ends);
            audit.log(seller, "AUCTION_START", shopId, "type=OWNER_SALE,minBid=" + startBid);
        }
        return "Owner sale auction started.";
    }

    /**
     * Checks run in order: the caller must own the listing, the auction must be ACTIVE, of type
     * OWNER_SALE, and have this caller as seller; the listing's state is not checked here.
     */
    public String cancelOwnerSaleAuction(UUID owner, String shopId) {
        if (SchedulerCompat.isFolia()) {
            return "Economy support is not available on Folia yet.";
        }
        Listing l = listings.getByShopId(shopId).orElse(null);
        if (l == null || l.owner() == null || !l.owner().equals(owner)) {
            return "You are not the owner of that shop.";
        }
        Auction a = auctions.getAuction(shopId).orElse(null);
        if (a == null || a.state() != AuctionState.ACTIVE) {
            return "No active auction for that shop.";
        }
        if (a.type() != AuctionType.OWNER_SALE) {
            return "Only owner sale auctions can be cancelled here.";
        }
        if (a.seller() == null || !a.seller().equals(owner)) {
            return "Only the seller can cancel this auction.";
        }

        // The escrowed top bid goes back to its bidder before the auction is marked CANCELLED, so
        // the money is returned even though no transfer happens.
        if (a.highestBid() != null && a.highestBid() > 0.0 && a.highestBidder() != null) {
            economy.deposit(offlinePlayerLookup.apply(a.highestBidder()), a.highestBid(), currencyForShop(shopId));
        }
        auctions.upsertAuction(new Auction(
                a.shopId(),
                a.type(),
                a.seller(),
                AuctionState.CANCELLED,
                a.startsAt(),
                a.endsAt(),
                a.minBid(),
                a.highestBid(),
                a.highestBidder(),
                a.ownerConfirmDeadlineSec(),
                a.ownerReturnedSec(),
                Instant.now()
        ));
        if (audit != null) {
            audit.log(owner, "OWNER_SALE_AUCTION_CANCELLED", shopId, "refunded=" + a.highestBid());
            audit.log(owner, "AUCTION_CANCELLED", shopId, "type=OWNER_SALE");
        }
        return "Owner sale auction cancelled.";
    }

    /**
     * Arms the keep window on each ACTIVE inactivity auction over the owner's active listings and
     * returns how many were armed, e.g. two matching shops gives 2.
     */
    public int onOwnerReturn(UUID owner) {
        if (SchedulerCompat.isFolia()) {
            return 0;
        }
        long now = Instant.now().getEpochSecond();
        // One deadline is shared by every auction armed in this call: with ownerConfirmSeconds
        // 86400 it is now + 86400.
        long deadline = now + config.inactivity().ownerConfirmSeconds();
        int armed = 0;

        for (Listing l : listings.listActiveByOwner(owner)) {
            Auction a = auctions.getAuction(l.shopId()).orElse(null);
            if (a == null) continue;
            if (a.state() != AuctionState.ACTIVE) continue;
            if (a.type() != AuctionType.INACTIVITY) continue;
            // An auction already armed is skipped, so repeated returns never push its deadline
            // further out.
            if (a.ownerConfirmDeadlineSec() != null) continue;

            Auction updated = new Auction(
                    a.shopId(),
                    a.type(),
                    a.seller(),
                    a.state(),
                    a.startsAt(),
                    a.endsAt(),
                    a.minBid(),
                    a.highestBid(),
                    a.highestBidder(),
                    deadline,
                    now,
                    Instant.now()
            );
            auctions.upsertAuction(updated);
            armed++;
        }
        return armed;
    }

    /** Owner confirms they are still using the shop; cancels an active inactivity auction when confirmed within the keep window. */
    public String keepShop(UUID owner, String shopId) {
        if (SchedulerCompat.isFolia()) {
            return "Economy support is not available on Folia yet.";
        }
        Listing l = listings.getByShopId(shopId).orElse(null);
        if (l == null || l.state() != ListingState.ACTIVE) {
            return "No active shop listing found.";
        }
        if (l.owner() == null || !l.owner().equals(owner)) {
            return "You are not the owner of that shop.";
        }

        Auction a = auctions.getAuction(shopId).orElse(null);
        if (a == null || a.state() != AuctionState.ACTIVE) {
            return "No active auction for that shop.";
        }
        if (a.type() != AuctionType.INACTIVITY) {
            return "Keep is only available for inactivity auctions.";
        }

        long now = Instant.now().getEpochSecond();
        Long deadline = a.ownerConfirmDeadlineSec();
        if (deadline == null) {
            long d = now + config.inactivity().ownerConfirmSeconds();
            auctions.upsertAuction(new Auction(
                    a.shopId(),
                    a.type(),
                    a.seller(),
                    a.state(),
                    a.startsAt(),
                    a.endsAt(),
                    a.minBid(),
                    a.highestBid(),
                    a.highestBidder(),
                    d,
                    now,
                    Instant.now()
            ));
            // Hours come from integer division, so 86400 seconds shows 24h and 5400 seconds shows
            // 1h, truncated.
            return "Keep window started. Run /market keep " + shopId + " again within " + (config.inactivity().ownerConfirmSeconds() / 3600L) + "h.";
        }

        // A call made exactly at the deadline still succeeds; after it the auction keeps running
        // to its normal end.
        if (now > deadline) {
            return "Keep window expired; auction is now locked in.";
        }

        // The top bidder's escrow is returned before the auction is written as CANCELLED.
        if (a.highestBidder() != null && a.highestBid() != null && a.highestBid() > 0.0) {
            economy.deposit(offlinePlayerLookup.apply(a.highestBidder()), a.highestBid(), currencyForShop(shopId));
        }
        auctions.upsertAuction(new Auction(
                a.shopId(),
                a.type(),
                a.seller(),
                AuctionState.CANCELLED,
                a.startsAt(),
                a.endsAt(),
                a.minBid(),
                a.highestBid(),
                a.highestBidder(),
                a.ownerConfirmDeadlineSec(),
                a.ownerReturnedSec(),
                Instant.now()
        ));
        if (audit != null) audit.log(owner, "AUCTION_CANCELLED_KEEP", shopId, "refunded=" + a.highestBid());
        return "Auction cancelled. You kept ownership of " + shopId + ".";
    }

    /** Place a bid; withdraw funds into escrow and refund previous bidder. */
    public String placeBid(String shopId, UUID bidder, double amount) {
        if (SchedulerCompat.isFolia()) {
            return "Economy support is not available on Folia yet.";
        }
        Auction a = auctions.getAuction(shopId).orElse(null);
        if (a == null || a.state() != AuctionState.ACTIVE) return "No active auction for that shop.";
        long now = Instant.now().getEpochSecond();
        // Bids are refused once endsAt is reached even if tickAuctions has not yet marked the
        // auction ENDED.
        if (now >= a.endsAt().getEpochSecond()) return "Auction already ended.";

        Listing l = listings.getByShopId(shopId).orElse(null);
        if (l == null || l.state() != ListingState.ACTIVE) return "No active shop listing found.";

        // Both the current listing owner and an owner-sale seller are barred; for inactivity
        // auctions only the first check applies because seller is null.
        if (l.owner() != null && l.owner().equals(bidder)) return "You cannot bid on your own shop.";
        if (a.seller() != null && a.seller().equals(bidder)) return "You cannot bid on your own auction.";

        double min = a.minBid() != null ? a.minBid() : 0.0;
        double current = a.highestBid() != null ? a.highestBid() : 0.0;
        // Required bid is the larger of the minimum and one above the current top: min 750 with no
        // bids needs 750, a top of 800 needs 801, and a minimum of 0 with no bids needs 1.
        double required = Math.max(min, current + 1.0);

        if (amount < required) return "Bid too low. Minimum is " + required;

        String currencyId = currencyForShop(shopId);
        if (!economy.withdraw(offlinePlayerLookup.apply(bidder), amount, currencyId)) {
            return "Not enough funds.";
        }

        // refund previous bidder
        if (a.highestBidder() != null && a.highestBid() != null && a.highestBid() > 0.0) {
            economy.deposit(offlinePlayerLookup.apply(a.highestBidder()), a.highestBid(), currencyForShop(shopId));
        }

        // The bid is recorded in history before the auction copy; the end time is not extended by
        // late bids.
        auctions.insertBid(new Bid(shopId, bidder, amount, Instant.now()));

        Auction updated = new Auction(
                shopId,
                a.type(),
                a.seller(),
                AuctionState.ACTIVE,
                a.startsAt(),
                a.endsAt(),
                a.minBid(),
                amount,
                bidder,
                a.ownerConfirmDeadlineSec(),
                a.ownerReturnedSec(),
                Instant.now()
        );
        auctions.upsertAuction(updated);

        if (audit != null) audit.log(bidder, "BID", shopId, "amount=" + amount + ",type=" + a.type());
        return "Bid placed: " + amount;
    }

    /**
     * Returns the first blocking message, or null when neither sub-leases nor invites are active;
     * a missing repository or a failing count is treated as zero.
     */
    private String blockingSubLeaseStateMessage(String shopId) {
        long now = Instant.now().getEpochSecond();
        try {
            if (subleases != null && subleases.countActiveForShop(shopId, now) > 0L) {
                return "This shop has active sub-leases. Resolve them before listing for owner sale.";
            }
        } catch (Exception ignored) {
        }
        try {
            if (subleaseInvites != null && subleaseInvites.countActiveForShop(shopId, now) > 0L) {
                return "This shop has pending sub-lease invites. Resolve them before listing for owner sale.";
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Picks the listing's currency, then the config default, then the literal money; blank ids are
     * skipped at each step. A missing listing falls straight to the config default.
     */
    private String currencyForShop(String shopId) {
        Listing l = listings.getByShopId(shopId).orElse(null);
        if (l != null && l.currencyId() != null && !l.currencyId().isBlank()) return l.currencyId();
        if (config != null && config.defaultCurrencyId() != null && !config.defaultCurrencyId().isBlank()) return config.defaultCurrencyId();
        return "money";
    }

    /**
     * Relisting on no-bid needs the schematic reset section present, enabled, and its
     * inactivityNoBidRepublish flag set.
     */
    private boolean shouldRepublishInactivityNoBid() {
        if (config == null) return false;
        NRMConfig.SchematicReset sr = config.schematicReset();
        return sr != null && sr.enabled() && sr.inactivityNoBidRepublish();
    }

    /**
     * Returns an inactivity-auctioned shop with no bids to the market: restore the region, strip
     * access, write it as LISTED, then drop sub-leases and invites.
     */
    private void handleInactivityNoBid(Listing l) {
        if (l == null) return;

        // Best-effort restore so re-listing starts from the configured baseline.
        if (restore != null) {
            try {
                // Restore is attempted only when a region baseline exists; without one the skip is
                // audited, and restore failures are logged without stopping the relist.
                if (restore.hasRegionBaseline(l)) {
                    restore.restore(l);
                } else if (audit != null) {
                    audit.log(null, "INACTIVITY_NO_BID_RESET_SKIPPED", l.shopId(), "missingBaseline=true");
                }
            } catch (Exception ex) {
                log.warning("NRM inactivity no-bid restore failed for " + l.shopId() + ": " + ex.getMessage());
            }
        }

        // Remove all members + owner access before returning to LISTED.
        revokeAllAccessAndMembers(l);

        // The copy nulls the slot that tickAuctions fills with the winner, so the relisted shop
        // has no owner, and the slot before it.
        Listing relisted = new Listing(
                l.id(),
                l.world(),
                l.regionId(),
                l.shopId(),
                l.mode(),
                ListingState.LISTED,
                l.buyPrice(),
                l.rentPrice(),
                l.rentPeriodSec(),
                l.currencyId(),
                null,
                null,
                l.templateId(),
                l.flagGroupId(),
                l.entityProfileId(),
                l.hotel(),
                l.regionPriority(),
                l.createdAt()
        );
        listings.upsert(relisted);
        // Sub-leases and invites are deleted after the listing is rewritten; errors here are
        // ignored so the relist still stands.
        try {
            if (subleases != null) subleases.deleteForShop(l.shopId());
        } catch (Exception ignored) {
        }
        try {
            if (subleaseInvites != null) subleaseInvites.deleteForShop(l.shopId());
        } catch (Exception ignored) {
        }

        if (audit != null) audit.log(null, "INACTIVITY_NO_BID_RELIST", l.shopId(), "relisted=true");
    }

    /**
     * When the world is not loaded, region edits are skipped but stored members are still removed.
     */
    private void revokeAllAccessAndMembers(Listing l) {
        World bw = plugin.getServer().getWorld(l.world());
        try {
            for (Member m : members.list(l.shopId())) {
                if (bw != null) {
                    try {
                        // A member with role OWNER is removed as region owner as well as region
                        // member; errors for one member do not stop the rest.
                        if (m.role() == cc.garnorel.nrm.model.MemberRole.OWNER) {
                            wg.removeOwner(bw, l.regionId(), m.uuid());
                        }
                        wg.removeMember(bw, l.regionId(), m.uuid());
                    } catch (Exception ignored) {}
                }
                try { members.remove(l.shopId(), m.uuid()); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}

        // The listing owner is stripped from the region separately, since they may not appear in
        // the member list.
        if (l.owner() != null && bw != null) {
            try {
                wg.removeOwner(bw, l.regionId(), l.owner());
                wg.removeMember(bw, l.regionId(), l.owner());
            } catch (Exception ignored) {}
        }
    }

    /** Finalizes ended auctions and reassigns ownership. */
    public void tickAuctions() {
        if (SchedulerCompat.isFolia()) {
            return;
        }
        for (Auction a : auctions.listActiveAuctions()) {
            // Time is read per auction, so a long pass compares later auctions against a later
            // clock.
            long now = Instant.now().getEpochSecond();

            Listing l = listings.getByShopId(a.shopId()).orElse(null);
            if (l == null || l.state() != ListingState.ACTIVE) {
                cancelOrphanedAuction(a, l == null ? "missing_listing" : "listing_not_active");
                continue;
            }

            if (now < a.endsAt().getEpochSecond()) continue;

            UUID winner = a.highestBidder();
            Double price = a.highestBid();

            // End auction
            auctions.upsertAuction(new Auction(
                    a.shopId(),
                    a.type(),
                    a.seller(),
                    AuctionState.ENDED,
                    a.startsAt(),
                    a.endsAt(),
                    a.minBid(),
                    a.highestBid(),
                    a.highestBidder(),
                    a.ownerConfirmDeadlineSec(),
                    a.ownerReturnedSec(),
                    Instant.now()
            ));

            // Without a winner the listing is left as it is, unless it is an inactivity auction
            // and no-bid republishing is enabled.
            if (winner == null || price == null) {
                if (a.type() == AuctionType.INACTIVITY && shouldRepublishInactivityNoBid()) {
                    handleInactivityNoBid(l);
                }
                if (audit != null) audit.log(null, "AUCTION_ENDED_NO_WINNER", l.shopId(), "type=" + a.type());
                continue;
            }

            // Optional restore for inactivity auctions
            if (a.type() == AuctionType.INACTIVITY && restore != null) {
                try { restore.restore(l); } catch (Exception ex) {
                    log.warning("NRM restore failed for " + l.shopId() + ": " + ex.getMessage());
                }
            }

            UUID oldOwner = l.owner();

            // Reassign DB
            Listing updated = new Listing(
                    l.id(),
                    l.world(),
                    l.regionId(),
                    l.shopId(),
                    l.mode(),
                    ListingState.ACTIVE,
                    l.buyPrice(),
                    l.rentPrice(),
                    l.rentPeriodSec(),
                    l.currencyId(),
                    null,
                    winner,
                    l.templateId(),
                    l.flagGroupId(),
                    l.entityProfileId(),
                    l.hotel(),
                    l.regionPriority(),
                    l.createdAt()
            );
            listings.upsert(updated);

            // Only owner-sale sellers receive the escrowed price; a failed deposit is logged and
            // the ownership transfer still completes.
            if (a.type() == AuctionType.OWNER_SALE && a.seller() != null) {
                try {
                    economy.deposit(offlinePlayerLookup.apply(a.seller()), price, currencyForShop(l.shopId()));
                    if (audit != null) {
                        audit.log(a.seller(),
                                "OWNER_SALE_AUCTION_PAYOUT",
                                l.shopId(),
                                "amount=" + price + ",to=" + a.seller());
                    }
                } catch (Exception ex) {
                    log.warning("NRM owner-sale payout failed for " + l.shopId() + ": " + ex.getMessage());
                }
            }

            // Update members: previous members removed, winner becomes OWNER.
            Set<UUID> previousMembers = new HashSet<>();
            try {
                for (Member m : members.list(l.shopId())) {
                    previousMembers.add(m.uuid());
                    try { members.remove(l.shopId(), m.uuid()); } catch (Exception ignored) {}
                }
                // The winner becomes the only stored member, as OWNER; if listing the members
                // throws, this upsert is skipped too because it shares the try.
                members.upsert(new Member(l.shopId(), winner, MemberRole.OWNER, Instant.now()));
            } catch (Exception ex) {
                log.warning("NRM member transfer failed for " + l.shopId() + ": " + ex.getMessage());
            }

            // WG member/owner updates run through the sync executor.
            syncExecutor.accept(() -> {
                try {
                    World bw = plugin.getServer().getWorld(l.world());
                    if (bw == null) return;

                    // Remove prior owner + previous members
                    if (oldOwner != null && !oldOwner.equals(winner)) {
                        wg.removeOwner(bw, l.regionId(), oldOwner);
                        wg.removeMember(bw, l.regionId(), oldOwner);
                    }
                    for (UUID id : previousMembers) {
                        if (id.equals(winner)) continue;
                        wg.removeOwner(bw, l.regionId(), id);
                        wg.removeMember(bw, l.regionId(), id);
                    }

                    // Add new owner only.
                    wg.addOwner(bw, l.regionId(), winner);
                } catch (Exception ex) {
                    log.warning("NRM WG transfer failed for " + l.shopId() + ": " + ex.getMessage());
                }
            });

            // Reset live counters (best-effort)
            try { if (regionStats != null) regionStats.reset(l.shopId(), winner); } catch (Exception ignored) {}

            if (audit != null) {
                audit.log(winner, "AUCTION_WIN", l.shopId(), "type=" + a.type() + ",price=" + price);
                audit.log(winner, "AUCTION_TRANSFER", l.shopId(), "from=" + oldOwner + ",to=" + winner + ",type=" + a.type() + ",price=" + price);
                if (a.type() == AuctionType.OWNER_SALE) {
                    audit.log(winner, "OWNER_SALE_AUCTION_COMPLETED", l.shopId(), "price=" + price + ",seller=" + a.seller());
                }
            }

            log.info("NRM auction winner for " + l.shopId() + ": " + winner + " price=" + price + " type=" + a.type());
        }
    }

    /**
     * Refunds the escrowed top bid first, then writes the auction as CANCELLED with the given
     * reason.
     */
    private void cancelOrphanedAuction(Auction a, String reason) {
        if (a == null) return;
        refundHighestBid(a, reason);
        auctions.upsertAuction(new Auction(
                a.shopId(),
                a.type(),
                a.seller(),
                AuctionState.CANCELLED,
                a.startsAt(),
                a.endsAt(),
                a.minBid(),
                a.highestBid(),
                a.highestBidder(),
                a.ownerConfirmDeadlineSec(),
                a.ownerReturnedSec(),
                Instant.now()
        ));
        if (audit != null) {
            audit.log(null, "AUCTION_CANCELLED_ORPHANED", a.shopId(), "reason=" + reason + ",refunded=" + a.highestBid());
        }
        log.warning("NRM cancelled orphaned auction for " + a.shopId() + " reason=" + reason);
    }

    private void refundHighestBid(Auction a, String reason) {
        // No refund when there is no bidder or the top bid is zero or below, so a fresh auction is
        // cancelled without touching the economy.
        if (a == null || a.highestBidder() == null || a.highestBid() == null || a.highestBid() <= 0.0) {
            return;
        }
        economy.deposit(offlinePlayerLookup.apply(a.highestBidder()), a.highestBid(), currencyForShop(a.shopId()));
        if (audit != null) {
            audit.log(a.highestBidder(), "AUCTION_ESCROW_REFUND", a.shopId(), "amount=" + a.highestBid() + ",reason=" + reason);
        }
    }
}
