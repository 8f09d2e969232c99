/*
 * Runs the life of a shop listing on a WorldGuard region: publishing it, selling or renting it,
 * renewing and expiring rentals, and putting it back on the market. Each change keeps several
 * stores in step: the listing record, the member store, WorldGuard owners and members, sub-lease
 * regions and invites, and the economy. Buy and rent read the listing once for quick rejections,
 * then read it again under a per-listing lock before charging. A periodic tick sends rent
 * reminders, tries auto-renewal, applies the grace period and then expires the rental. The relist
 * paths revoke access, remove sub-regions, optionally reset the schematic, store a LISTED record
 * and clear sub-leases. Money-moving operations return early on Folia.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.economy.EconomyProvider;
import cc.garnorel.nrm.event.ListingActivatedEvent;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.ListingMode;
import cc.garnorel.nrm.model.ListingState;
import cc.garnorel.nrm.model.Member;
import cc.garnorel.nrm.model.MemberRole;
import cc.garnorel.nrm.model.SubLease;
import cc.garnorel.nrm.model.SubLeaseRegion;
import cc.garnorel.nrm.model.Template;
import cc.garnorel.nrm.store.repo.ListingRepository;
import cc.garnorel.nrm.store.repo.MemberRepository;
import cc.garnorel.nrm.store.repo.RegionStatsRepository;
import cc.garnorel.nrm.store.repo.ShopResetPolicyRepository;
import cc.garnorel.nrm.store.repo.SubLeaseInviteRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRegionRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRepository;
import cc.garnorel.nrm.store.repo.TemplateRepository;
import cc.garnorel.nrm.util.SchedulerCompat;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Stores no listing data itself: the repositories hold it, and most public methods start by
 * reading the listing by shop id. The only in-memory state is the two concurrent maps below.
 */
public final class ListingLifecycleService {

    private final Plugin plugin;
    /**
     * Volatile so that a config swapped in by setConfig is seen by other threads on their next
     * read of the field. Methods read the field where they need it, so a swap takes effect between
     * calls.
     */
    private volatile NRMConfig config;

    private final WorldGuardFacade wg;
    private final EconomyProvider economy;
    private final TemplateRepository templates;
    private final ListingRepository listings;
    private final RestoreService restore;
    private final AuditService audit;
    private final FlagApplyService flags;
    private final MemberRepository members;
    private final RegionStatsRepository regionStats;
    private final SubLeaseRepository subleases;
    private final SubLeaseRegionRepository subleaseRegions;
    private final SubLeaseInviteRepository subleaseInvites;
    private final ShopResetPolicyRepository resetPolicies;

    /**
     * One monitor object per listing id, created on demand by computeIfAbsent, so concurrent buy
     * and rent calls on the same listing run one at a time. Entries stay until shutdown clears the
     * map.
     */
    private final Map<String, Object> listingLocks = new ConcurrentHashMap<>();

    /**
     * The key is listing id plus ":" plus rentEndSec, for example "abc:5000". The value holds the
     * reminder hours already delivered, and 0 marks the expiry-grace message. Because the end time
     * is part of the key, any change to the end starts a fresh, empty set.
     */
    private final Map<String, Set<Integer>> sentReminderHours = new ConcurrentHashMap<>();

    /**
     * config must be non-null here because ensureDefaultTemplates dereferences it at once. wg,
     * economy, templates, listings and members are used without null checks. restore, audit,
     * regionStats, subleases, subleaseRegions, subleaseInvites and resetPolicies are null-checked
     * in most places.
     */
    public ListingLifecycleService(
            Plugin plugin,
            NRMConfig config,
            WorldGuardFacade wg,
            EconomyProvider economy,
            TemplateRepository templates,
            ListingRepository listings,
            RestoreService restore,
            AuditService audit,
            FlagApplyService flags,
            MemberRepository members,
            RegionStatsRepository regionStats,
            SubLeaseRepository subleases,
            SubLeaseRegionRepository subleaseRegions,
            SubLeaseInviteRepository subleaseInvites,
            ShopResetPolicyRepository resetPolicies
    ) {
        this.plugin = plugin;
        this.config = config;
        this.wg = wg;
        this.economy = economy;
        this.templates = templates;
        this.listings = listings;
        this.restore = restore;
        this.audit = audit;
        this.flags = flags;
        this.members = members;
        this.regionStats = regionStats;
        this.subleases = subleases;
        this.subleaseRegions = subleaseRegions;
        this.subleaseInvites = subleaseInvites;
        this.resetPolicies = resetPolicies;

        // Runs only once, against the config given to the constructor. A later setConfig does not
        // seed templates again.
        ensureDefaultTemplates();
    }

    public void setConfig(NRMConfig newConfig) {
        // A null config is ignored and the previous config stays in force.
        if (newConfig == null) return;
        this.config = newConfig;
    }

    /**
     * Builds the default shop template for the configured default template id and passes it to
     * ensureDefaultIfMissing. If templateDefaults has no entry for that id, the fallback is
     * priority 50, the defaults' settings group and entity profile, hotel false and owner flag
     * edits true.
     */
    private void ensureDefaultTemplates() {
        NRMConfig.Defaults d = config.defaults();
        String tid = d.templateId();

        NRMConfig.TemplateDefaults td = config.templateDefaults().getOrDefault(
                tid, new NRMConfig.TemplateDefaults(50, d.settingsGroupId(), d.entityProfileId(), false, true)
        );

        templates.ensureDefaultIfMissing(tid, TemplateRepository.defaultShopTemplate(
                tid,
                td.regionPriority(),
                td.flagGroupId(),
                td.entityProfileId(),
                td.hotel(),
                td.allowOwnerFlagEdits()
        ));
    }

    /**
     * Returns false and changes nothing if the template is unknown or the region is missing. It
     * also returns false if the region already belongs to a different shop id, the shop id is
     * bound to another world or region, or the existing listing has an owner. Otherwise it writes
     * a fresh LISTED record with no owner and no rent end.
     */
    public boolean publishShopListing(
            World world,
            String regionId,
            String shopId,
            String templateId,
            ListingMode mode,
            Double buyPrice,
            Double rentPrice,
            Long rentPeriodSec,
            String currencyId,
            Location optionalMarkerLocation
    ) {
        Template tmpl = templates.get(templateId).orElse(null);
        if (tmpl == null) return false;

        if (wg.regionById(world, regionId).isEmpty()) return false;

        Listing existingRegion = listings.getByRegion(world.getName(), regionId).orElse(null);
        // A region can carry only one shop id. Both this comparison and the world/region
        // comparison below ignore case.
        if (existingRegion != null && !existingRegion.shopId().equalsIgnoreCase(shopId)) {

            return false;
        }

        Listing existingByShopId = listings.getByShopId(shopId).orElse(null);
        if (existingByShopId != null) {

            // The same shop id may not move to a different world or region by publishing again.
            if (!existingByShopId.world().equalsIgnoreCase(world.getName()) || !existingByShopId.regionId().equalsIgnoreCase(regionId)) {
                return false;
            }

            // A listing with an owner is never overwritten, whether active or relisted, since that
            // would drop the owner. A listing without an owner may be republished.
            if (existingByShopId.owner() != null) {

                return false;
            }
        }

        // WorldGuard priority and flags change before the store write. If the upsert throws, the
        // region keeps the new priority and flags with no listing behind them.
        wg.setRegionPriority(world, regionId, tmpl.regionPriority());

        flags.applyAllFlags(world, regionId, shopId, tmpl.flagGroupId());

        // The listing id is the shop id itself. rentEndSec and owner are both null, which is the
        // unowned state that buy and rent accept.
        Listing l = new Listing(
                shopId,
                world.getName(),
                regionId,
                shopId,
                mode,
                ListingState.LISTED,
                buyPrice,
                rentPrice,
                rentPeriodSec,
                resolveCurrencyId(currencyId),
                null,
                null,
                templateId,
                tmpl.flagGroupId(),
                tmpl.entityProfileId(),
                tmpl.hotel(),
                tmpl.regionPriority(),
                java.time.Instant.now()
        );
        listings.upsert(l);

        // Captures a schematic baseline only when config asks for capture on publish. Failures are
        // logged and do not change the true result.
        maybeBackfillRegionBaselineOnPublish(world, l);
        return true;
    }

    /**
     * The checks before the lock use an unlocked read and give quick answers. The re-read under
     * the lock stops two buyers or renters from both taking the same listing. Money moves before
     * any store write. The follow-up steps after the upsert each swallow their own errors, so the
     * purchase stands once the listing is stored.
     */
    public ListingService.PurchaseResult buy(Player buyer, String shopId) {
        if (SchedulerCompat.isFolia()) return ListingService.PurchaseResult.ECONOMY_UNAVAILABLE;

        Listing l = listings.getByShopId(shopId).orElse(null);
        if (l == null) return ListingService.PurchaseResult.NOT_FOUND;
        if (!l.isAvailable()) return ListingService.PurchaseResult.NOT_AVAILABLE;
        if (!l.mode().allowsBuy() || l.buyPrice() == null) return ListingService.PurchaseResult.NOT_BUYABLE;

        // The acquisition limit is checked outside the lock, against the buyer's current holdings
        // in the listing store.
        if (!LimitLogic.canAcquire(config, buyer, listings)) {
            return ListingService.PurchaseResult.LIMIT_REACHED;
        }

        // Locks on the id from the unlocked read. The id equals the shop id for listings written
        // by publishShopListing.
        Object lock = listingLocks.computeIfAbsent(l.id(), k -> new Object());
        synchronized (lock) {

            Listing fresh = listings.getByShopId(shopId).orElse(null);
            // Another buyer or renter may have taken the listing between the first read and
            // getting the lock.
            if (fresh == null || !fresh.isAvailable()) return ListingService.PurchaseResult.NOT_AVAILABLE;

            double price = fresh.buyPrice();
            // withdraw reports success without touching the economy when the price is zero or
            // less, so free listings need no funds.
            if (!withdraw(buyer, price, currencyFor(fresh))) return ListingService.PurchaseResult.INSUFFICIENT_FUNDS;

            // Pays only when the listing already has an owner other than the buyer, as with a shop
            // its owner relisted. A failed deposit is logged inside payoutOwnerIfNeeded and the
            // withdrawal is not reversed.
            payoutOwnerIfNeeded(fresh, buyer.getUniqueId(), price, "BUY_PAYOUT");

            // When another player's listing is sold, passing null as the keep id strips every
            // member record and all WorldGuard roles, the previous owner included. A buyer who
            // already owns it keeps their access.
            if (fresh.owner() != null && !fresh.owner().equals(buyer.getUniqueId())) {

                revokeActiveAccess(fresh, null);
            }

            // ACTIVE with rentEndSec null marks bought ownership. ownerRelistForRent, resetRegion
            // and renew all use a null rentEndSec to tell a purchase from a rental.
            Listing updated = new Listing(
                    fresh.id(),
                    fresh.world(),
                    fresh.regionId(),
                    fresh.shopId(),
                    fresh.mode(),
                    ListingState.ACTIVE,
                    fresh.buyPrice(),
                    fresh.rentPrice(),
                    fresh.rentPeriodSec(),
                    fresh.currencyId(),
                    null,
                    buyer.getUniqueId(),
                    fresh.templateId(),
                    fresh.flagGroupId(),
                    fresh.entityProfileId(),
                    fresh.hotel(),
                    fresh.regionPriority(),
                    fresh.createdAt()
            );
            listings.upsert(updated);

            // Notify listeners that the listing became active.
            org.bukkit.Bukkit.getPluginManager().callEvent(new ListingActivatedEvent(updated));

            // Removes any sub-lease regions, their tenants and pending invites left over from
            // earlier occupancy.
            deleteSubRegions(fresh);


            // Each follow-up step has its own try block, so a failure in one still lets the others
            // run.
            try {
                members.upsert(new Member(fresh.shopId(), buyer.getUniqueId(), MemberRole.OWNER, java.time.Instant.now()));
            } catch (Exception ignored) {
            }


            try {
                if (regionStats != null) regionStats.reset(fresh.shopId(), buyer.getUniqueId());
            } catch (Exception ignored) {
            }


            try {
                // If the world is not loaded, the buyer gets an OWNER member record but no
                // WorldGuard ownership.
                World bw = plugin.getServer().getWorld(fresh.world());
                if (bw != null) {
                    wg.addOwner(bw, fresh.regionId(), buyer.getUniqueId());
                }
            } catch (Exception ignored) {

            }

            if (audit != null) audit.log(buyer.getUniqueId(), "BUY", shopId, "price=" + fresh.buyPrice());
            return ListingService.PurchaseResult.OK;
        }
    }

    /**
     * Two cases depend on whether the listing already has an owner. If it does (an owner relisted
     * for rent), the renter becomes a RENTER member, the owner is paid and stays the listing
     * owner. If it does not, the renter is stored as the listing owner with an OWNER member
     * record, but is added to WorldGuard only as a member.
     */
    public ListingService.PurchaseResult rent(Player renter, String shopId) {
        if (SchedulerCompat.isFolia()) return ListingService.PurchaseResult.ECONOMY_UNAVAILABLE;

        Listing l = listings.getByShopId(shopId).orElse(null);
        if (l == null) return ListingService.PurchaseResult.NOT_FOUND;
        if (!l.isAvailable()) return ListingService.PurchaseResult.NOT_AVAILABLE;
        // A rentable listing needs both a price and a period, because the period sets the end
        // time.
        if (!l.mode().allowsRent() || l.rentPrice() == null || l.rentPeriodSec() == null) return ListingService.PurchaseResult.NOT_RENTABLE;

        if (!LimitLogic.canAcquire(config, renter, listings)) {
            return ListingService.PurchaseResult.LIMIT_REACHED;
        }

        Object lock = listingLocks.computeIfAbsent(l.id(), k -> new Object());
        synchronized (lock) {

            Listing fresh = listings.getByShopId(shopId).orElse(null);

            if (fresh == null || !fresh.isAvailable()) return ListingService.PurchaseResult.NOT_AVAILABLE;

            boolean ownerRetained = fresh.owner() != null;
            // An owner cannot rent their own relisted shop.
            if (ownerRetained && fresh.owner().equals(renter.getUniqueId())) {
                return ListingService.PurchaseResult.NOT_RENTABLE;
            }

            double price = fresh.rentPrice();
            if (!withdraw(renter, price, currencyFor(fresh))) return ListingService.PurchaseResult.INSUFFICIENT_FUNDS;

            // With no owner there is no one to pay, so the withdrawn amount goes to nobody.
            if (ownerRetained) {
                payoutOwnerIfNeeded(fresh, renter.getUniqueId(), price, "RENT_PAYOUT");
            }

            // The end is now plus the period. For example, now 1000 with period 86400 gives an end
            // of 87400.
            long end = Instant.now().getEpochSecond() + fresh.rentPeriodSec();
            // Keeps the existing owner when there is one. Otherwise the renter becomes the listing
            // owner, so renewalPayer later falls back to them if no RENTER record exists.
            java.util.UUID ownerUuid = ownerRetained ? fresh.owner() : renter.getUniqueId();

            Listing updated = new Listing(
                    fresh.id(),
                    fresh.world(),
                    fresh.regionId(),
                    fresh.shopId(),
                    fresh.mode(),
                    ListingState.ACTIVE,
                    fresh.buyPrice(),
                    fresh.rentPrice(),
                    fresh.rentPeriodSec(),
                    fresh.currencyId(),
                    end,
                    ownerUuid,
                    fresh.templateId(),
                    fresh.flagGroupId(),
                    fresh.entityProfileId(),
                    fresh.hotel(),
                    fresh.regionPriority(),
                    fresh.createdAt()
            );
            listings.upsert(updated);

            // Notify listeners that the listing became active.
            org.bukkit.Bukkit.getPluginManager().callEvent(new ListingActivatedEvent(updated));

            deleteSubRegions(fresh);

            // Sub-lease rows for the whole shop are deleted here, besides the per-region cleanup
            // inside deleteSubRegions.
            if (subleases != null) {
                try {
                    subleases.deleteForShop(fresh.shopId());
                } catch (Exception ignored) {
                }
            }



            if (ownerRetained) {

                // Removes earlier renters first so that at most one RENTER remains.
                // activeRenterUuid returns the first RENTER it finds.
                clearRenterMembers(fresh);

                try {
                    members.upsert(new Member(fresh.shopId(), renter.getUniqueId(), MemberRole.RENTER, java.time.Instant.now()));
                } catch (Exception ignored) {
                }

                try {
                    World bw = plugin.getServer().getWorld(fresh.world());
                    if (bw != null) wg.addMember(bw, fresh.regionId(), renter.getUniqueId());
                } catch (Exception ignored) {
                }
            } else {

                try {
                    members.upsert(new Member(fresh.shopId(), renter.getUniqueId(), MemberRole.OWNER, java.time.Instant.now()));
                } catch (Exception ignored) {
                }
                try {
                    // Stats reset only in the no-owner case, where the renter takes the place of
                    // an owner.
                    if (regionStats != null) regionStats.reset(fresh.shopId(), renter.getUniqueId());
                } catch (Exception ignored) {
                }
                try {
                    World bw = plugin.getServer().getWorld(fresh.world());
                    if (bw != null) wg.addMember(bw, fresh.regionId(), renter.getUniqueId());
                } catch (Exception ignored) {
                }
            }

            if (audit != null) {
                // The action tag records which of the two rent cases happened. The detail string
                // carries price, period and the computed end.
                audit.log(renter.getUniqueId(), ownerRetained ? "RENT_OWNER_LISTING" : "RENT", shopId,
                        "price=" + fresh.rentPrice() + ",periodSec=" + fresh.rentPeriodSec() + ",end=" + end);
            }
            return ListingService.PurchaseResult.OK;
        }
    }

    /**
     * Only the renewal payer may renew: the active RENTER if there is one, otherwise the listing
     * owner. This path takes no listing lock.
     */
    public ListingService.RenewResult renew(Player renter, String shopId) {
        if (SchedulerCompat.isFolia()) return ListingService.RenewResult.ECONOMY_UNAVAILABLE;

        Listing l = listings.getByShopId(shopId).orElse(null);
        if (l == null) return ListingService.RenewResult.NOT_FOUND;
        // A listing that is not active reports NOT_OWNER rather than NOT_AVAILABLE.
        if (!l.isActive()) return ListingService.RenewResult.NOT_OWNER;
        // A null rentEndSec means bought ownership, which has nothing to renew.
        if (l.rentEndSec() == null || l.rentPrice() == null || l.rentPeriodSec() == null) return ListingService.RenewResult.NOT_RENT;

        java.util.UUID payer = renewalPayer(l);

        if (payer == null || !payer.equals(renter.getUniqueId())) return ListingService.RenewResult.NOT_OWNER;

        long now = Instant.now().getEpochSecond();

        // Converts window days to seconds, for example 3 days gives 259200. Renewal is allowed
        // once the remaining time is at or below that, and also once the rent has already run out,
        // during grace.
        long windowSec = config.renewPolicy().windowDays() * 24L * 3600L;
        if (l.rentEndSec() - now > windowSec) return ListingService.RenewResult.TOO_EARLY;

        if (!withdraw(renter, l.rentPrice(), currencyFor(l))) return ListingService.RenewResult.INSUFFICIENT_FUNDS;

        // Pays only when the payer is not the owner, which is the case of a renter paying a
        // retained owner.
        payoutOwnerIfNeeded(l, renter.getUniqueId(), l.rentPrice(), "RENEW_PAYOUT");

        // Extends from the current end, not from now, so time is neither lost nor gained. For
        // example, an end of 10000 with period 86400 becomes 96400 whenever the payment is made.
        long newEnd = l.rentEndSec() + l.rentPeriodSec();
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
                newEnd,
                l.owner(),
                l.templateId(),
                l.flagGroupId(),
                l.entityProfileId(),
                l.hotel(),
                l.regionPriority(),
                l.createdAt()
        );
        listings.upsert(updated);


        // Drops the reminder set for the old end. The new end gets a new key, so the reminders
        // will run again for the next expiry.
        sentReminderHours.remove(l.id() + ":" + l.rentEndSec());

        if (audit != null) {
            audit.log(renter.getUniqueId(), "RENEW", shopId, "newEnd=" + newEnd + ",payer=" + payer);
        }
        return ListingService.RenewResult.OK;
    }

    /**
     * For each active rental this tick does four things in turn. It sends each configured reminder
     * hour once, then tries auto-renewal when the rent has run out. If that fails it keeps the
     * listing alive during grace, and once grace is over it expires the rental. Afterwards it
     * prunes reminder sets for keys it did not see.
     */
    public void tickRentAndReminders() {
        if (SchedulerCompat.isFolia()) return;
        long now = Instant.now().getEpochSecond();
        NRMConfig.RenewPolicy policy = config.renewPolicy();
        // Negative grace hours are clamped to 0. For example, 2 hours gives 7200 seconds.
        long graceSec = Math.max(0, policy.graceHours()) * 3600L;


        Set<String> activeReminderKeys = new HashSet<>();

        for (Listing l : listings.listRentActive()) {
            java.util.UUID payer = renewalPayer(l);
            // renewalPayer returns null when there is no rent end, no renter and no owner. Such
            // listings get no reminders and are not expired by this tick.
            if (payer == null) continue;
            if (l.rentEndSec() == null) continue;

            long remaining = l.rentEndSec() - now;
            String reminderKey = l.id() + ":" + l.rentEndSec();

            // Records every key seen in this pass, for the pruning step at the end of the method.
            activeReminderKeys.add(reminderKey);

            Set<Integer> sent = sentReminderHours.computeIfAbsent(reminderKey, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()));

            for (int h : policy.remindersHours()) {
                // For example, h = 24 gives a mark of 86400. The reminder fires on the first tick
                // where between 1 and 86400 seconds remain.
                long mark = h * 3600L;
                if (sent.contains(h)) continue;
                if (remaining <= mark && remaining > 0) {
                    Player p = Bukkit.getPlayer(payer);
                    // The hour is marked only after delivery, so an offline payer is reminded on a
                    // later tick if the rent has not yet run out by then.
                    if (p != null) {
                        p.sendMessage(I18n.t("§eYour shop §f" + l.shopId() + "§e rent expires in §f" + h + "h§e. Renew inside your shop with §f/market renew§e."));
                        sent.add(h);
                    }
                }
            }

            if (remaining <= 0) {
                // Auto-renewal is tried before grace applies. On success the listing is already
                // stored with a later end, and later ticks see it under a new key.
                Listing renewed = attemptAutoRenew(l, now, policy);
                if (renewed != null) {
                    continue;
                }

                // Inside grace the listing stays ACTIVE. For example, an end of 5000 with 7200
                // seconds of grace keeps it until now passes 12200.
                if (graceSec > 0 && now <= l.rentEndSec() + graceSec) {

                    // The expiry notice is sent only within the first 60 seconds after the end and
                    // only to an online payer. A payer who comes online later in the grace period
                    // gets no notice.
                    if (!sent.contains(0) && remaining > -60) {
                        Player p = Bukkit.getPlayer(payer);
                        if (p != null) {
                            p.sendMessage(I18n.t("§cYour shop §f" + l.shopId() + "§c rent has expired. You have §f" + policy.graceHours() + "h§c grace to renew with §f/market renew§c."));
                            sent.add(0);
                        }
                    }
                    continue;
                }

                // Reached when grace is zero or has run out.
                handleRentExpiry(l);
            }
        }


        // Removes sets for listings that left the rent-active list or whose end changed, such as
        // after renew or adminExtendRent.
        sentReminderHours.keySet().removeIf(k -> !activeReminderKeys.contains(k));
    }

    /**
     * Once the maps are cleared, a later tick starts with empty reminder sets and may send
     * reminders that were already sent.
     */
    public void shutdown() {
        sentReminderHours.clear();
        listingLocks.clear();
    }

    /**
     * Counts the periods needed to move the end past now, capped at catchUpMaxPeriods (at least
     * 1), and charges for all of them in one withdrawal. For example, with end 1000, now 1250 and
     * period 100, three periods give an end of 1300. With a cap of 2 the end becomes 1200, still
     * due, so the next tick renews again. It returns null when auto-renew is off or the withdrawal
     * fails.
     */
    private Listing attemptAutoRenew(Listing l, long now, NRMConfig.RenewPolicy policy) {
        if (!policy.autoRenew()) return null;
        if (l.rentPrice() == null || l.rentPeriodSec() == null || l.rentEndSec() == null) return null;

        java.util.UUID payer = renewalPayer(l);
        if (payer == null) return null;


        int max = Math.max(1, policy.catchUpMaxPeriods());
        long end = l.rentEndSec();
        int renewed = 0;


        while (now >= end && renewed < max) {
            end += l.rentPeriodSec();
            renewed++;
        }
        // Returns null only when the end is already after now, since the loop runs at least once
        // otherwise.
        if (renewed <= 0) return null;

        double totalPrice = l.rentPrice() * renewed;


        // Uses an OfflinePlayer so the payer does not need to be online.
        if (!withdraw(Bukkit.getOfflinePlayer(payer), totalPrice, currencyFor(l))) {
            return null;
        }

        payoutOwnerIfNeeded(l, payer, totalPrice, "RENT_AUTORENEW_PAYOUT");

        // Keeps the current state. Only the end changes.
        Listing updated = new Listing(
                l.id(),
                l.world(),
                l.regionId(),
                l.shopId(),
                l.mode(),
                l.state(),
                l.buyPrice(),
                l.rentPrice(),
                l.rentPeriodSec(),
                l.currencyId(),
                end,
                l.owner(),
                l.templateId(),
                l.flagGroupId(),
                l.entityProfileId(),
                l.hotel(),
                l.regionPriority(),
                l.createdAt()
        );
        listings.upsert(updated);


        sentReminderHours.remove(l.id() + ":" + l.rentEndSec());

        if (audit != null) {
            // A null actor marks a system action in the audit log.
            audit.log(null, "RENT_AUTORENEW", updated.shopId(), "Auto-renewed " + renewed + " period(s). New end=" + end + ",payer=" + payer);
        }
        return updated;
    }

    /**
     * If the listing owner and the payer differ, a renter was using an owner's shop, and the shop
     * goes back on the market with the owner kept. Otherwise, as when a renter took an unowned
     * listing and became its owner, the owner's claim is dropped along with everyone's access.
     */
    private void handleRentExpiry(Listing l) {
        java.util.UUID payer = renewalPayer(l);
        java.util.UUID owner = l.owner();


        if (owner != null && payer != null && !owner.equals(payer)) {
            relistWithOwner(l, owner, "RENT_EXPIRE");

            sentReminderHours.remove(l.id() + ":" + l.rentEndSec());

            if (audit != null) {
                audit.log(payer, "RENT_EXPIRE", l.shopId(), "expiredAt=" + Instant.now().getEpochSecond() + ",ownerRetained=true");
            }
            return;
        }


        relistWithoutOwner(l, "RENT_EXPIRE");

        sentReminderHours.remove(l.id() + ":" + l.rentEndSec());
        if (audit != null) {
            audit.log(l.owner(), "RENT_EXPIRE", l.shopId(), "expiredAt=" + Instant.now().getEpochSecond());
        }
    }

    /**
     * Removes sub-regions and the listing record only. Member records and WorldGuard roles stay,
     * unlike in unpublishListingAndRevoke.
     */
    public void deleteListing(String shopId) {
        Listing l = listings.getByShopId(shopId).orElse(null);
        if (l != null) {
            deleteSubRegions(l);
        }



        listings.deleteByShopId(shopId);
    }

    /**
     * Returns false for an unknown shop. Otherwise it revokes every member and the owner before
     * deleting the record.
     */
    public boolean unpublishListingAndRevoke(String shopId) {
        Listing l = listings.getByShopId(shopId).orElse(null);
        if (l == null) {
            return false;
        }

        deleteSubRegions(l);
        revokeActiveAccess(l, null);
        listings.deleteByShopId(shopId);
        return true;
    }

    /**
     * The audit runs inside thenApply, so it runs on whichever thread completes the restore
     * future, or on the caller if the future is already done.
     */
    public CompletableFuture<Boolean> adminRestore(String shopId) {
        Listing l = listings.getByShopId(shopId).orElse(null);
        if (l == null || restore == null) return CompletableFuture.completedFuture(false);
        return restore.restore(l).thenApply(ok -> {
            if (audit != null) audit.log(null, "RESTORE", shopId, "ok=" + ok);
            return ok;
        });
    }

    /**
     * Relists without an owner whatever the listing's state is, and makes no economy call.
     */
    public boolean adminCancelContract(String shopId) {
        Listing l = listings.getByShopId(shopId).orElse(null);
        if (l == null) return false;
        relistWithoutOwner(l, "ADMIN_CANCEL");
        if (audit != null) audit.log(null, "ADMIN_CANCEL", shopId, "relisted=true");
        return true;
    }

    /**
     * Every outcome is a message for the actor. An admin is anyone with either admin permission or
     * op status. Non-admins need an actively owned shop. Tenants may reset only a bought shop, and
     * only when tenant reset is allowed both globally and by the shop's own policy and they hold
     * an active sub-lease.
     */
    public CompletableFuture<String> resetRegion(Player actor, String shopId) {
        if (actor == null) return CompletableFuture.completedFuture("Players only.");

        Listing l = listings.getByShopId(shopId).orElse(null);
        if (l == null) return CompletableFuture.completedFuture("Shop not found.");


        boolean isAdmin = actor.hasPermission("nrm.admin.use") || actor.hasPermission("nrm.admin") || actor.isOp();

        if (!isAdmin && (!l.isActive() || l.owner() == null)) {
            return CompletableFuture.completedFuture("This shop is not actively owned.");
        }

        NRMConfig.SchematicReset sr = (config != null) ? config.schematicReset() : null;
        if (sr == null || !sr.enabled()) {
            return CompletableFuture.completedFuture("Schematic reset is disabled by admin.");
        }

        boolean isOwner = l.owner() != null && l.owner().equals(actor.getUniqueId());
        boolean isTenant = false;

        // Tenant reset is checked only for bought shops, where rentEndSec is null, and only for
        // actors who are neither owner nor admin.
        if (!isOwner && !isAdmin && sr.allowTenantReset() && l.rentEndSec() == null) {
            boolean shopAllows = resetPolicies != null && resetPolicies.isTenantResetAllowed(l.shopId());
            if (shopAllows && subleases != null) {
                long now = java.time.Instant.now().getEpochSecond();
                isTenant = subleases.getActiveForTenant(l.shopId(), actor.getUniqueId(), now).isPresent();
            }
        }

        // An owner who is also an admin passes even when owner reset is disabled.
        if (isOwner && !sr.allowOwnerReset() && !isAdmin) {
            return CompletableFuture.completedFuture("Owner reset is disabled by admin.");
        }
        if (!isOwner && !isAdmin && !isTenant) {
            return CompletableFuture.completedFuture("You are not allowed to reset this region.");
        }

        if (restore == null) {
            return CompletableFuture.completedFuture("Reset system is not available.");
        }

        if (!restore.hasRegionBaseline(l)) {
            return CompletableFuture.completedFuture("No baseline schematic exists for this region.");
        }

        java.util.UUID actorId = actor.getUniqueId();
        // Captures the actor id before the async step. The audit entry is written only when the
        // restore succeeds.
        return restore.restore(l).thenApply(ok -> {
            if (!ok) return "Reset failed (another schematic operation may be running).";
            if (audit != null) audit.log(actorId, "REGION_RESET", l.shopId(), "by=" + actorId);
            return "Region reset to baseline schematic.";
        });
    }

    /**
     * Works only on active rentals. For example, 7 days adds 604800 seconds to the end.
     */
    public boolean adminExtendRent(String shopId, int days) {
        if (days <= 0) return false;
        Listing l = listings.getByShopId(shopId).orElse(null);
        if (l == null) return false;
        if (!l.isActive() || l.rentEndSec() == null) return false;

        long add = days * 24L * 3600L;
        long newEnd = l.rentEndSec() + add;

        Listing updated = new Listing(
                l.id(),
                l.world(),
                l.regionId(),
                l.shopId(),
                l.mode(),
                l.state(),
                l.buyPrice(),
                l.rentPrice(),
                l.rentPeriodSec(),
                l.currencyId(),
                newEnd,
                l.owner(),
                l.templateId(),
                l.flagGroupId(),
                l.entityProfileId(),
                l.hotel(),
                l.regionPriority(),
                l.createdAt()
        );
        // Leaves the old reminder key behind. The next tick prunes it, and the new end starts a
        // fresh reminder set.
        listings.upsert(updated);
        if (audit != null) audit.log(null, "ADMIN_EXTEND_RENT", shopId, "days=" + days + ",newEnd=" + newEnd);
        return true;
    }

    /**
     * Lets the owner of a bought shop offer it for rent while staying its owner. It refuses while
     * sub-leases, pending invites or a renter exist. If a repository throws while counting
     * sub-leases or invites, that check is skipped and the relist goes ahead.
     */
    public String ownerRelistForRent(Player owner, String shopId, double rentPrice) {
        if (SchedulerCompat.isFolia()) {
            return "Economy support is not available on Folia yet.";
        }
        if (rentPrice <= 0.0) {
            return "Rent price must be greater than 0.";
        }

        Listing l = listings.getByShopId(shopId).orElse(null);
        if (l == null) return "Shop not found.";
        if (!l.isActive() || l.owner() == null || !l.owner().equals(owner.getUniqueId())) {
            return "You must own an active shop to relist it.";
        }

        if (l.rentEndSec() != null) {
            return "This shop cannot be relisted for rent with your current ownership type.";
        }


        long now = Instant.now().getEpochSecond();
        try {
            if (subleases != null && subleases.countActiveForShop(l.shopId(), now) > 0L) {
                return "This shop has active sub-leases. Resolve them before relisting for rent.";
            }
        } catch (Exception ignored) {
        }

        try {
            if (subleaseInvites != null && subleaseInvites.countActiveForShop(l.shopId(), now) > 0L) {
                return "This shop has pending sub-lease invites. Resolve them before relisting for rent.";
            }
        } catch (Exception ignored) {
        }

        // Any RENTER member record blocks the relist.
        if (activeRenterUuid(l.shopId()) != null) {
            return "This shop is currently rented. Wait for expiry or cancel the contract first.";
        }

        // Keeps the buy option when the previous buy price was positive. For example, a buy price
        // of 500 gives BOTH with 500 kept, while a null or zero buy price gives RENT with no buy
        // price.
        ListingMode nextMode = (l.buyPrice() != null && l.buyPrice() > 0.0) ? ListingMode.BOTH : ListingMode.RENT;
        Double nextBuyPrice = (nextMode == ListingMode.BOTH) ? l.buyPrice() : null;


        // Keeps the owner and removes every other member record and WorldGuard role.
        revokeActiveAccess(l, l.owner());

        deleteSubRegions(l);

        // The rent period is fixed at 30 days (2592000 seconds), whatever period the listing had
        // before.
        long defaultRentSec = 30L * 24L * 3600L;
        // Starts the asynchronous reset before the record is rewritten. Its result is audited
        // later, in the callback.
        maybeResetRegionForRelist(l, "OWNER_RELIST_RENT");
        // LISTED with the owner kept is the state that rent treats as ownerRetained and that
        // publishShopListing refuses to overwrite.
        Listing relisted = new Listing(
                l.id(),
                l.world(),
                l.regionId(),
                l.shopId(),
                nextMode,
                ListingState.LISTED,
                nextBuyPrice,
                rentPrice,
                defaultRentSec,
                l.currencyId(),
                null,
                l.owner(),
                l.templateId(),
                l.flagGroupId(),
                l.entityProfileId(),
                l.hotel(),
                l.regionPriority(),
                l.createdAt()
        );
        listings.upsert(relisted);


        try {
            if (subleases != null) subleases.deleteForShop(l.shopId());
        } catch (Exception ignored) {
        }

        if (audit != null) {
            audit.log(owner.getUniqueId(), "OWNER_RELIST_RENT", l.shopId(), "price=" + rentPrice + ",mode=" + nextMode);
            audit.log(owner.getUniqueId(), "OWNER_RENT_RELIST_CREATED", l.shopId(), "price=" + rentPrice + ",mode=" + nextMode);
        }

        return "Shop relisted for rent.";
    }

    /**
     * Used for rent expiry and admin cancel. The steps run in order: revoke everyone, remove
     * sub-regions, optionally reset the schematic, store an unowned LISTED record with no rent
     * end, then delete sub-leases and invites.
     */
    public void relistWithoutOwner(Listing l, String reasonTag) {
        if (l == null) return;


        revokeActiveAccess(l, null);

        deleteSubRegions(l);

        maybeResetRegionForRelist(l, reasonTag);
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


        try {
            if (subleases != null) subleases.deleteForShop(l.shopId());
        } catch (Exception ignored) {
        }

        try {
            if (subleaseInvites != null) subleaseInvites.deleteForShop(l.shopId());
        } catch (Exception ignored) {
        }
    }

    /**
     * Prefers the active RENTER. Otherwise it falls back to the listing owner, which covers a
     * renter who became owner of an unowned listing. Returns null for listings with no rent end.
     */
    private java.util.UUID renewalPayer(Listing l) {
        if (l == null || l.rentEndSec() == null) return null;
        java.util.UUID renter = activeRenterUuid(l.shopId());
        if (renter != null) return renter;
        return l.owner();
    }

    /**
     * Returns the first RENTER record found. A repository error is treated as no renter.
     */
    private java.util.UUID activeRenterUuid(String shopId) {
        if (shopId == null || members == null) return null;
        try {
            for (Member m : members.list(shopId)) {
                if (m.role() == MemberRole.RENTER) return m.uuid();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Removes WorldGuard membership only when the world is loaded, but removes the member record
     * either way.
     */
    private void clearRenterMembers(Listing l) {
        if (l == null || members == null) return;
        World bw = plugin.getServer().getWorld(l.world());
        try {
            for (Member m : members.list(l.shopId())) {
                if (m.role() != MemberRole.RENTER) continue;
                if (bw != null) {
                    wg.removeMember(bw, l.regionId(), m.uuid());
                }
                try {
                    members.remove(l.shopId(), m.uuid());
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The same steps as relistWithoutOwner, except that the given owner keeps access and stays on
     * the stored record. A null owner falls through to relistWithoutOwner.
     */
    private void relistWithOwner(Listing l, java.util.UUID owner, String reasonTag) {
        if (l == null || owner == null) {
            relistWithoutOwner(l, reasonTag);
            return;
        }


        revokeActiveAccess(l, owner);


        clearRenterMembers(l);

        deleteSubRegions(l);

        maybeResetRegionForRelist(l, reasonTag);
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
                owner,
                l.templateId(),
                l.flagGroupId(),
                l.entityProfileId(),
                l.hotel(),
                l.regionPriority(),
                l.createdAt()
        );

        listings.upsert(relisted);


        try {
            if (subleases != null) subleases.deleteForShop(l.shopId());
        } catch (Exception ignored) {
        }

        try {
            if (subleaseInvites != null) subleaseInvites.deleteForShop(l.shopId());
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes every member except keepUuid from WorldGuard and from the member store. WorldGuard
     * ownership is removed only for OWNER roles, and WorldGuard changes need the world to be
     * loaded. The whole loop sits in one try, so an error from list or a WorldGuard call stops
     * processing the remaining members.
     */
    private void revokeActiveAccess(Listing l, java.util.UUID keepUuid) {
        if (l == null) return;
        World bw = plugin.getServer().getWorld(l.world());

        try {
            for (Member m : members.list(l.shopId())) {
                if (keepUuid != null && keepUuid.equals(m.uuid())) continue;
                if (bw != null) {

                    if (m.role() == MemberRole.OWNER) {
                        wg.removeOwner(bw, l.regionId(), m.uuid());
                    }
                    wg.removeMember(bw, l.regionId(), m.uuid());
                }
                try {
                    members.remove(l.shopId(), m.uuid());
                } catch (Exception ignored) {
                }
            }


            // Also strips WorldGuard roles from the listing's owner even when no member record
            // exists for them, unless that owner is the one being kept.
            if (l.owner() != null && (keepUuid == null || !keepUuid.equals(l.owner()))) {
                if (bw != null) {
                    wg.removeOwner(bw, l.regionId(), l.owner());
                    wg.removeMember(bw, l.regionId(), l.owner());
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs only when schematic reset is enabled and capture on publish is set. Errors are logged,
     * not thrown.
     */
    private void maybeBackfillRegionBaselineOnPublish(World world, Listing listing) {
        if (listing == null || restore == null || config == null) return;
        NRMConfig.SchematicReset sr = config.schematicReset();
        if (sr == null || !sr.enabled()) return;
        if (!sr.captureOnPublish()) return;

        try {
            restore.ensureRegionBaseline(world, listing.regionId());
        } catch (Exception ex) {
            plugin.getLogger().warning("NRM region baseline capture failed for " + listing.shopId() + ": " + ex.getMessage());
        }
    }

    /**
     * Runs only when schematic reset and reset on relist are both enabled. A missing baseline is
     * audited as skipped. The restore runs asynchronously, so the caller goes on to rewrite the
     * listing without waiting. The catch covers only exceptions thrown synchronously.
     */
    private void maybeResetRegionForRelist(Listing listing, String reasonTag) {
        if (listing == null || restore == null || config == null) return;
        NRMConfig.SchematicReset sr = config.schematicReset();
        if (sr == null || !sr.enabled()) return;
        if (!sr.resetOnRelist()) return;

        try {
            if (!restore.hasRegionBaseline(listing)) {
                if (audit != null) {
                    audit.log(null, "RELIST_RESET_SKIPPED", listing.shopId(), "reason=" + reasonTag + ",missingBaseline=true");
                }
                return;
            }

            restore.restore(listing).thenAccept(ok -> {
                if (audit != null) {
                    audit.log(null, ok ? "RELIST_RESET" : "RELIST_RESET_FAILED", listing.shopId(), "reason=" + reasonTag);
                }
            });
        } catch (Exception ex) {
            plugin.getLogger().warning("NRM relist reset failed for " + listing.shopId() + ": " + ex.getMessage());
        }
    }

    /**
     * Resolution order: a non-blank argument, then a non-blank configured default, then "money".
     */
    private String resolveCurrencyId(String currencyId) {
        if (currencyId != null && !currencyId.isBlank()) return currencyId;
        if (config != null && config.defaultCurrencyId() != null && !config.defaultCurrencyId().isBlank()) {
            return config.defaultCurrencyId();
        }
        return "money";
    }

    /**
     * Uses the currency stored on the listing when it is non-blank, otherwise the same defaults as
     * publishing.
     */
    private String currencyFor(Listing listing) {
        if (listing != null && listing.currencyId() != null && !listing.currencyId().isBlank()) {
            return listing.currencyId();
        }
        return resolveCurrencyId(null);
    }

    private boolean withdraw(OfflinePlayer player, double amount, String currencyId) {
        // A zero or negative amount counts as paid without calling the economy.
        if (amount <= 0) return true;
        return economy.withdraw(player, amount, currencyId);
    }

    /**
     * Skips the payout when there is no owner, no payer, a non-positive amount, or the payer is
     * the owner. Deposit errors are logged and not thrown, so callers carry on after their
     * withdrawal.
     */
    private void payoutOwnerIfNeeded(Listing listing, java.util.UUID payer, double amount, String auditAction) {
        if (listing == null || listing.owner() == null || payer == null) return;
        if (amount <= 0) return;
        if (listing.owner().equals(payer)) return;

        try {
            economy.deposit(Bukkit.getOfflinePlayer(listing.owner()), amount, currencyFor(listing));
            if (audit != null) {
                audit.log(listing.owner(), auditAction, listing.shopId(), "amount=" + amount + ",payer=" + payer);
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("NRM payout failed for " + listing.shopId() + " to " + listing.owner() + ": " + ex.getMessage());
        }
    }

    /**
     * For each sub-lease region of the shop, it removes the active tenants' WorldGuard membership
     * and member records and deletes that region's sub-lease rows. It then removes the WorldGuard
     * region and its record. Finally it deletes the shop's invites.
     */
    private void deleteSubRegions(Listing l) {
        if (l == null || subleaseRegions == null) return;

        World bw = plugin.getServer().getWorld(l.world());
        long now = java.time.Instant.now().getEpochSecond();

        for (SubLeaseRegion sr : subleaseRegions.listByShopId(l.shopId())) {

            try {
                // Only leases active at now lose their tenant access. deleteBySubRegionId then
                // removes every sub-lease row for the region.
                for (SubLease s : subleases.listActiveBySubRegionId(sr.regionId(), now)) {
                    if (bw != null) wg.removeMember(bw, sr.regionId(), s.tenant());
                    try {
                        members.remove(l.shopId(), s.tenant());
                    } catch (Exception ignored) {
                    }
                }
                subleases.deleteBySubRegionId(sr.regionId());
            } catch (Exception ignored) {
            }


            // The WorldGuard region is removed only when the world is loaded, but the stored
            // region record is deleted either way.
            if (bw != null) {
                wg.removeRegion(bw, sr.regionId());
            }


            try {
                subleaseRegions.deleteByRegionId(sr.regionId());
            } catch (Exception ignored) {
            }
        }


        try {
            if (subleaseInvites != null) subleaseInvites.deleteForShop(l.shopId());
        } catch (Exception ignored) {
        }

    }
}
