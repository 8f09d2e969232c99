/*
 * Single entry point for sub-lease operations: the constructor builds an access service and a
 * lifecycle service, and every public method forwards to the lifecycle service. The access service
 * is not called from here directly; it is handed to the lifecycle service, which uses it.
 * SubLeaseRegionService calls removeForSubRegion so that sub-leases are cleared before their
 * region row is deleted.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.economy.EconomyProvider;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.SubLease;
import cc.garnorel.nrm.model.SubLeaseInvite;
import cc.garnorel.nrm.model.SubLeaseRegion;
import cc.garnorel.nrm.store.repo.MemberRepository;
import cc.garnorel.nrm.store.repo.RenterFlagOverrideRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRegionRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRepository;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Facade for sub-lease management.
 * Delegates to internal services:
 *  - SubLeaseAccessService
 *  - SubLeaseLifecycleService: lease lifecycle operations
 */
public final class SubLeaseService {

    /**
     * Built from the plugin, member repository and WorldGuard facade; it is only used as a
     * dependency of the lifecycle service.
     */
    private final SubLeaseAccessService access;
    private final SubLeaseLifecycleService lifecycle;

    /**
     * Both inner services are created once here and kept for the life of this object.
     */
    public SubLeaseService(Plugin plugin,
                           NRMConfig config,
                           EconomyProvider economy,
                           ListingService listings,
                           MemberRepository members,
                           SubLeaseRepository subleases,
                           SubLeaseRegionRepository subleaseRegions,
                           WorldGuardFacade wg,
                           RenterFlagOverrideRepository renterOverrides) {

        // The access service has to exist before the lifecycle service, because the lifecycle
        // constructor takes it as an argument.
        this.access = new SubLeaseAccessService(plugin, members, wg);
        this.lifecycle = new SubLeaseLifecycleService(
                plugin, config, economy, listings, subleases, subleaseRegions, access, renterOverrides);
    }

    /** Passes a new config to the lifecycle service. */
    public void setConfig(NRMConfig cfg) {
        // Only the lifecycle service gets the new config; the access service was built without
        // one.
        lifecycle.setConfig(cfg);
    }

    /* ======================= Convenience passthroughs ======================= */

    public List<SubLease> activeForShop(String shopId) { return lifecycle.activeForShop(shopId); }
    /**
     * The count and revenue queries return lifecycle results unchanged, with no caching here.
     */
    public long countActiveForShop(String shopId) { return lifecycle.countActiveForShop(shopId); }
    public long countActiveByOwner(UUID owner) { return lifecycle.countActiveByOwner(owner); }
    public double revenueActiveByOwner(UUID owner) { return lifecycle.revenueActiveByOwner(owner); }
    /**
     * hasSubRegion and subRegions take a shop id, while most other lookups take a sub-region's
     * WorldGuard id.
     */
    public boolean hasSubRegion(String shopId) { return lifecycle.hasSubRegion(shopId); }
    public List<SubLeaseRegion> subRegions(String shopId) { return lifecycle.subRegions(shopId); }

    /**
     * All arguments go to the lifecycle service as given, with no checks on price or duration
     * here.
     */
    public boolean startLease(Player actor, String shopId, String subRegionId, String tenantName, double price, int durationDays) {
        return lifecycle.startLease(actor, shopId, subRegionId, tenantName, price, durationDays);
    }

    /**
     * Starts a lease for the tenant named on the invite, with that tenant as the acting player.
     */
    public boolean startLeaseFromInvite(Player tenantPlayer, SubLeaseInvite inv) {
        return lifecycle.startLeaseFromInvite(tenantPlayer, inv);
    }

    /**
     * Takes the listing and the shop id separately and passes both unchanged.
     */
    public boolean canCreateInvite(Player actor, Listing listing, String shopId) {
        return lifecycle.canCreateInvite(actor, listing, shopId);
    }

    /**
     * The lifecycle service may return null when the tenant has no lease in that sub-region; it is
     * passed on as is.
     */
    public SubLease activeForTenantInSubRegion(UUID tenant, String subRegionId) {
        return lifecycle.activeForTenantInSubRegion(tenant, subRegionId);
    }

    public boolean hasActiveForSubRegion(String subRegionId) {
        return lifecycle.hasActiveForSubRegion(subRegionId);
    }

    /**
     * Looks up a sub-lease by its numeric id.
     */
    public SubLease getById(long id) { return lifecycle.getById(id); }

    // Update workflow
    public boolean requestUpdateByOwner(SubLease active, double price, int additionalDays) {
        return lifecycle.requestUpdateByOwner(active, price, additionalDays);
    }
    /**
     * The owner and tenant versions take the same price and additionalDays arguments; the
     * lifecycle service decides what differs between them.
     */
    public boolean requestUpdateByTenant(SubLease active, double price, int additionalDays) {
        return lifecycle.requestUpdateByTenant(active, price, additionalDays);
    }
    /**
     * Accepting or denying works on the sub-lease object passed in, not on its id.
     */
    public boolean acceptUpdate(SubLease active) { return lifecycle.acceptUpdate(active); }
    public boolean denyUpdate(SubLease active) { return lifecycle.denyUpdate(active); }

    /**
     * extendLease takes days to add, while editLease takes a new price and a new total duration in
     * days.
     */
    public boolean extendLease(long subleaseId, int additionalDays) { return lifecycle.extendLease(subleaseId, additionalDays); }
    public boolean editLease(long subleaseId, double newPrice, int newTotalDurationDays) { return lifecycle.editLease(subleaseId, newPrice, newTotalDurationDays); }
    /**
     * Takes the sub-lease object itself, unlike extendLease and editLease, which take its id.
     */
    public boolean removeLease(SubLease active) { return lifecycle.removeLease(active); }

    // Cleanup helper when a sub region is deleted
    public void removeForSubRegion(String subRegionId) { lifecycle.removeForSubRegion(subRegionId); }

    // Periodic expiry housekeeping
    public void tickExpire() { lifecycle.tickExpire(); }
}
