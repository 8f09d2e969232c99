/*
 * Wires the listing services together and passes calls on to them: queries go to
 * ListingQueryService, flag work to FlagApplyService, and publishing, purchases, rentals, resets
 * and ticks to ListingLifecycleService. Nearly every public method is a one-line delegation, so
 * behaviour and result codes come from those services.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.economy.EconomyProvider;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.store.repo.FlagOverrideRepository;
import cc.garnorel.nrm.store.repo.ListingRepository;
import cc.garnorel.nrm.store.repo.MarkerRepository;
import cc.garnorel.nrm.store.repo.TemplateRepository;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import java.util.List;
import java.util.Optional;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ListingService {

    /**
     * Outcome codes for buy and rent, produced by ListingLifecycleService and passed through
     * unchanged.
     */
    public enum PurchaseResult { ECONOMY_UNAVAILABLE, OK, NOT_FOUND, NOT_AVAILABLE, NOT_BUYABLE, NOT_RENTABLE, INSUFFICIENT_FUNDS, LIMIT_REACHED }
    /**
     * Outcome codes for renew, also passed through unchanged from ListingLifecycleService.
     */
    public enum RenewResult { ECONOMY_UNAVAILABLE, OK, NOT_FOUND, NOT_OWNER, NOT_RENT, TOO_EARLY, INSUFFICIENT_FUNDS }

    private final ListingQueryService query;
    private final FlagApplyService flags;
    private final ListingLifecycleService lifecycle;

    public ListingService(Plugin plugin, cc.garnorel.nrm.config.NRMConfig config, WorldGuardFacade wg, EconomyProvider economy,
                          TemplateRepository templates, ListingRepository listings, MarkerRepository markers,
                          RestoreService restore, AuditService audit, FlagOverrideRepository flagOverrides,
                          cc.garnorel.nrm.store.repo.MemberRepository members,
                          cc.garnorel.nrm.store.repo.RegionStatsRepository regionStats,
                          cc.garnorel.nrm.store.repo.SubLeaseRepository subleases,
                          cc.garnorel.nrm.store.repo.SubLeaseRegionRepository subleaseRegions,
                          cc.garnorel.nrm.store.repo.SubLeaseInviteRepository subleaseInvites,
                          cc.garnorel.nrm.store.repo.RenterFlagOverrideRepository renterOverrides,
                          cc.garnorel.nrm.store.repo.RenterFlagAllowedRepository renterAllowed,
                          cc.garnorel.nrm.store.repo.ShopResetPolicyRepository resetPolicies) {
        // The order of construction matters: the flag service needs the query service for listing
        // and region lookups, and the lifecycle service receives the flag service, so each must
        // exist before the next is built. Only the flag and lifecycle services receive the plugin
        // and the config.
        this.query = new ListingQueryService(wg, economy, templates, listings, markers, flagOverrides, subleaseRegions);
        this.flags = new FlagApplyService(plugin, config, wg, query, flagOverrides, subleases, renterOverrides, renterAllowed);
        this.lifecycle = new ListingLifecycleService(plugin, config, wg, economy, templates, listings, restore, audit, flags,
                members, regionStats, subleases, subleaseRegions, subleaseInvites, resetPolicies);
    }

    // Config propagation
    public void setConfig(cc.garnorel.nrm.config.NRMConfig newConfig) {
        // The query service holds no config, so only the other two services are updated, and a
        // null config is dropped before it reaches either.
        if (newConfig == null) return;
        flags.setConfig(newConfig);
        lifecycle.setConfig(newConfig);
    }

    // Delegation helpers
    public ListingQueryService query() { return query; }
    public FlagApplyService flags() { return flags; }
    public ListingLifecycleService lifecycle() { return lifecycle; }

    public List<Listing> browseListed() { return query.browseListed(); }
    public List<Listing> myActive(Player p) { return query.myActive(p); }
    public Optional<Listing> byShopId(String shopId) { return query.byShopId(shopId); }
    public WorldGuardFacade wg() { return query.wg(); }
    public ListingRepository repo() { return query.repo(); }
    public EconomyProvider economy() { return query.economy(); }
    public FlagOverrideRepository flagOverrides() { return query.flagOverrides(); }
    public cc.garnorel.nrm.store.repo.SubLeaseRegionRepository subleaseRegions() { return query.subleaseRegions(); }
    public boolean allowOwnerFlagEdits(Listing listing) { return query.allowOwnerFlagEdits(listing); }

    public boolean publishShopListing(World world, String regionId, String shopId, String templateId, cc.garnorel.nrm.model.ListingMode mode,
                                      Double buyPrice, Double rentPrice, Long rentPeriodSeconds, org.bukkit.Location optionalMarkerLocation) {
        // This overload passes null as currencyId. What null means is decided by the lifecycle
        // service.
        return lifecycle.publishShopListing(world, regionId, shopId, templateId, mode, buyPrice, rentPrice, rentPeriodSeconds, null, optionalMarkerLocation);
    }

    public boolean publishShopListing(World world, String regionId, String shopId, String templateId, cc.garnorel.nrm.model.ListingMode mode,
                                      Double buyPrice, Double rentPrice, Long rentPeriodSeconds, String currencyId, org.bukkit.Location optionalMarkerLocation) {
        return lifecycle.publishShopListing(world, regionId, shopId, templateId, mode, buyPrice, rentPrice, rentPeriodSeconds, currencyId, optionalMarkerLocation);
    }

    // Simple accessor
    public Listing getByShopId(String shopId) { return query.getByShopId(shopId); }

    public void applyAllFlags(World world, String regionId, String listingId, String flagGroupId) {
        flags.applyAllFlags(world, regionId, listingId, flagGroupId);
    }

    public boolean setFlagOverride(String listingId, String regionId, String flag, String valueOrNull) {
        // Returns false when nothing was stored, under the conditions checked in FlagApplyService.
        return flags.setFlagOverride(listingId, regionId, flag, valueOrNull);
    }

    // Region helpers
    public java.util.List<String> getListingRegions(String listingId) { return query.getListingRegions(listingId); }
    /**
     * This check ignores case, while the duplicate removal in getListingRegions does not.
     */
    public boolean isListingRegion(String listingId, String regionId) { return query.isListingRegion(listingId, regionId); }

    public PurchaseResult buy(Player buyer, String shopId) { return lifecycle.buy(buyer, shopId); }
    public PurchaseResult rent(Player renter, String shopId) { return lifecycle.rent(renter, shopId); }
    public RenewResult renew(Player renter, String shopId) { return lifecycle.renew(renter, shopId); }

    public void tickRentAndReminders() { lifecycle.tickRentAndReminders(); }

    public boolean isOwnerInsideTheirShop(Player p, Listing l) { return query.isOwnerInsideTheirShop(p, l); }
    public java.util.Optional<Listing> listingAtMarker(Block b) { return query.listingAtMarker(b); }

    public void deleteListing(String shopId) { lifecycle.deleteListing(shopId); }

    public boolean unpublishListingAndRevoke(String shopId) {
        return lifecycle.unpublishListingAndRevoke(shopId);
    }

    /**
     * Returns a future, so the restore outcome is known only once it completes.
     */
    public java.util.concurrent.CompletableFuture<Boolean> adminRestore(String shopId) { return lifecycle.adminRestore(shopId); }
    public boolean adminCancelContract(String shopId) { return lifecycle.adminCancelContract(shopId); }
    public String ownerRelistForRent(org.bukkit.entity.Player owner, String shopId, double rentPrice) { return lifecycle.ownerRelistForRent(owner, shopId, rentPrice); }
    public boolean adminExtendRent(String shopId, int days) { return lifecycle.adminExtendRent(shopId, days); }

    /**
     * Like adminRestore, the outcome string arrives through the future, not on return.
     */
    public java.util.concurrent.CompletableFuture<String> resetRegion(org.bukkit.entity.Player actor, String shopId) {
        return lifecycle.resetRegion(actor, shopId);
    }

    /**
     * Shutdown goes only to the lifecycle service, because the query and flag services have no
     * shutdown step here.
     */
    public void shutdown() { lifecycle.shutdown(); }
}
