/*
 * Runs the whole life of a sub-lease, where a listing owner lets another player use a sub-region
 * of their shop for a set period. A lease starts directly when it is free, or from an accepted
 * invite, which first moves the rent from tenant to owner. Terms change through a pending request
 * that acceptUpdate charges and applies. extendLease and editLease move the end time without
 * payment. removeLease, which removeForSubRegion and tickExpire both call, revokes access, drops
 * the renter's flag overrides and the row, then resets and reapplies the region's flags. Methods
 * that start or change leases refuse on Folia.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.SubLease;
import cc.garnorel.nrm.model.SubLeaseRegion;
import cc.garnorel.nrm.model.SubLeaseStatus;
import cc.garnorel.nrm.store.repo.RenterFlagOverrideRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRegionRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRepository;

import java.time.Instant;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public final class SubLeaseLifecycleService {
    private final Plugin plugin;
    /**
     * Held volatile so that a config swapped in by setConfig is seen by calls on other threads. A
     * null replacement is ignored.
     */
    private volatile cc.garnorel.nrm.config.NRMConfig config;
    private final cc.garnorel.nrm.economy.EconomyProvider economy;
    private final cc.garnorel.nrm.market.ListingService listings;
    private final SubLeaseRepository subleases;
    private final SubLeaseRegionRepository subleaseRegions;
    private final SubLeaseAccessService access;
    private final RenterFlagOverrideRepository renterOverrides;

    public SubLeaseLifecycleService(Plugin plugin, cc.garnorel.nrm.config.NRMConfig config,
                                    cc.garnorel.nrm.economy.EconomyProvider economy,
                                    cc.garnorel.nrm.market.ListingService listings,
                                    SubLeaseRepository subleases, SubLeaseRegionRepository subleaseRegions,
                                    SubLeaseAccessService access,
                                    RenterFlagOverrideRepository renterOverrides) {
        this.plugin = plugin;
        this.config = config;
        this.economy = economy;
        this.listings = listings;
        this.subleases = subleases;
        this.subleaseRegions = subleaseRegions;
        this.access = access;
        this.renterOverrides = renterOverrides;
    }

    public void setConfig(cc.garnorel.nrm.config.NRMConfig cfg) { if (cfg != null) this.config = cfg; }

    /**
     * These queries pass the current epoch second, so only leases active at call time are listed,
     * counted or summed.
     */
    public java.util.List<SubLease> activeForShop(String shopId) {
        return subleases.listActiveForShop(shopId, java.time.Instant.now().getEpochSecond());
    }

    public long countActiveForShop(String shopId) {
        return subleases.countActiveForShop(shopId, java.time.Instant.now().getEpochSecond());
    }

    public long countActiveByOwner(java.util.UUID owner) {
        return subleases.countActiveByOwner(owner, java.time.Instant.now().getEpochSecond());
    }

    public double revenueActiveByOwner(java.util.UUID owner) {
        return subleases.sumActiveRevenueByOwner(owner, java.time.Instant.now().getEpochSecond());
    }

    public boolean hasSubRegion(String shopId) {
        return !subleaseRegions.listByShopId(shopId).isEmpty();
    }

    public java.util.List<SubLeaseRegion> subRegions(String shopId) {
        return subleaseRegions.listByShopId(shopId);
    }

    /**
     * Creates only free leases directly; a positive price is refused near the end. Some checks
     * message the actor and others return false silently: a blank sub-region id, a sub-region from
     * another shop, an owner as tenant, an existing lease for the tenant in this shop, or a
     * reached limit.
     */
    public boolean startLease(org.bukkit.entity.Player actor, String shopId, String subRegionId, String tenantName, double price, int days) {
        if (cc.garnorel.nrm.util.SchedulerCompat.isFolia()) return false;
        if (actor == null || shopId == null || tenantName == null) return false;
        Listing l = listings.getByShopId(shopId);
        if (l == null || !l.isActive() || l.owner() == null) {
            if (actor != null) actor.sendMessage(I18n.t("§cSub-lease requires an active listing with an owner."));
            return false;
        }
        if (!actor.getUniqueId().equals(l.owner()) && !actor.hasPermission("nrm.admin.use")) {
            if (actor != null) actor.sendMessage(I18n.t("§cOnly the owner can create sub-leases."));
            return false;
        }
        if (l.rentEndSec() != null) {
            if (actor != null) actor.sendMessage(I18n.t("§cRented shops cannot create sub-leases."));
            return false;
        }
        if (subRegionId == null || subRegionId.isBlank()) return false;
        SubLeaseRegion sr = subleaseRegions.getByRegionId(subRegionId).orElse(null);
        if (sr == null) {
            if (actor != null) actor.sendMessage(I18n.t("§cSub-region not found."));
            return false;
        }
        if (!sr.shopId().equalsIgnoreCase(shopId)) return false;
        if (hasActiveForSubRegion(subRegionId)) {
            if (actor != null) actor.sendMessage(I18n.t("§cThis sub-region already has an active renter."));
            return false;
        }
        OfflinePlayer tenant = Bukkit.getOfflinePlayer(tenantName);
        if (tenant == null || tenant.getUniqueId() == null || (!tenant.hasPlayedBefore() && !tenant.isOnline())) {
            if (actor != null) actor.sendMessage(I18n.t("§cPlayer not found."));
            return false;
        }
        if (tenant.getUniqueId().equals(l.owner())) return false;
        long now = Instant.now().getEpochSecond();
        Optional<SubLease> existing = subleases.getActiveForTenant(shopId, tenant.getUniqueId(), now);
        if (existing.isPresent()) return false;
        // Limits come from the actor's permission groups, but the counts are taken for the listing
        // owner.
        if (!withinLeaseLimits(actor, l.owner(), shopId)) return false;
        // Only the tenant can agree to pay, so a paid sub-lease goes through an invite.
        if (price > 0) {
            if (actor != null) actor.sendMessage(I18n.t("§cPaid sub-leases must be accepted by the tenant through an invite."));
            return false;
        }
        // The long literal keeps the product from overflowing int; 7 days gives 604800 seconds,
        // ending at now + 604800.
        long periodSec = days * 86400L;
        long expiresAt = now + periodSec;
        SubLease s = new SubLease(0L, shopId, sr.regionId(), SubLeaseStatus.ACTIVE, null, null, l.owner(), tenant.getUniqueId(),
          price, periodSec, expiresAt, Instant.now());
        subleases.insert(s);
        // The row is stored before access is granted, so the tenant gets region access only once a
        // lease record exists.
        access.addTenantAccess(sr, shopId, tenant.getUniqueId());
        return true;
    }

    /**
     * Re-checks at accept time what createInvite checked when it was sent, since the listing,
     * sub-region or tenant's leases may have changed. The invite must belong to this player, and
     * failures here return false without a message, apart from the economy ones.
     */
    public boolean startLeaseFromInvite(org.bukkit.entity.Player tenantPlayer, cc.garnorel.nrm.model.SubLeaseInvite inv) {
        if (cc.garnorel.nrm.util.SchedulerCompat.isFolia()) return false;
        if (tenantPlayer == null || inv == null) return false;
        if (!tenantPlayer.getUniqueId().equals(inv.tenant())) return false;
        Listing l = listings.getByShopId(inv.shopId());
        if (l == null || !l.isActive() || l.owner() == null) return false;
        if (l.rentEndSec() != null) return false;
        SubLeaseRegion sr = subleaseRegions.getByRegionId(inv.subRegionId()).orElse(null);
        if (sr == null || !sr.shopId().equalsIgnoreCase(inv.shopId())) return false;
        long now = Instant.now().getEpochSecond();
        if (!subleases.listActiveBySubRegionId(inv.subRegionId(), now).isEmpty()) return false;
        Optional<SubLease> existing = subleases.getActiveForTenant(inv.shopId(), tenantPlayer.getUniqueId(), now);
        if (existing.isPresent()) return false;
        // Rent is withdrawn from the tenant first, and the owner is credited only after the
        // withdrawal succeeds. A zero price skips the economy entirely.
        if (inv.rentPrice() > 0) {
            if (!economy.isAvailable()) {
                tenantPlayer.sendMessage(I18n.t("§cEconomy is not available."));
                return false;
            }
            String currencyId = currencyFor(l);
            if (!economy.withdraw(tenantPlayer, inv.rentPrice(), currencyId)) {
                tenantPlayer.sendMessage(I18n.t("§cInsufficient funds."));
                return false;
            }
            economy.deposit(Bukkit.getOfflinePlayer(l.owner()), inv.rentPrice(), currencyId);
        }
        long periodSec = inv.rentDays() * 86400L;
        long expiresAt = now + periodSec;
        SubLease s = new SubLease(0L, inv.shopId(), inv.subRegionId(), SubLeaseStatus.ACTIVE, null, null, l.owner(), tenantPlayer.getUniqueId(),
          inv.rentPrice(), periodSec, expiresAt, Instant.now());
        subleases.insert(s);
        access.addTenantAccess(sr, inv.shopId(), tenantPlayer.getUniqueId());
        return true;
    }

    /**
     * Uses the same listing, ownership and rented-shop rules as startLease, plus the lease limits,
     * without touching any stored data.
     */
    public boolean canCreateInvite(org.bukkit.entity.Player actor, Listing l, String shopId) {
        if (cc.garnorel.nrm.util.SchedulerCompat.isFolia()) return false;
        if (actor == null || l == null) return false;
        if (!l.isActive() || l.owner() == null) return false;
        if (!actor.getUniqueId().equals(l.owner()) && !actor.hasPermission("nrm.admin.use")) return false;
        if (l.rentEndSec() != null) return false;
        return withinLeaseLimits(actor, l.owner(), shopId);
    }

    /**
     * Scans the sub-region's active leases and returns the first held by this tenant, or null.
     */
    public SubLease activeForTenantInSubRegion(java.util.UUID tenant, String subRegionId) {
        if (tenant == null || subRegionId == null) return null;
        long now = Instant.now().getEpochSecond();
        for (SubLease s : subleases.listActiveBySubRegionId(subRegionId, now)) {
            if (tenant.equals(s.tenant())) return s;
        }
        return null;
    }

    public boolean hasActiveForSubRegion(String subRegionId) {
        if (subRegionId == null) return false;
        long now = Instant.now().getEpochSecond();
        return !subleases.listActiveBySubRegionId(subRegionId, now).isEmpty();
    }

    public SubLease getById(long id) {
        return subleases.getById(id).orElse(null);
    }

    /**
     * Stores the proposed terms as pending with PENDING_RENTER when the owner asks, and
     * requestUpdateByTenant uses PENDING_LANDLORD. days must be positive and price not negative.
     */
    public boolean requestUpdateByOwner(SubLease s, double price, int days) {
        if (cc.garnorel.nrm.util.SchedulerCompat.isFolia()) return false;
        if (s == null) return false;
        if (days <= 0 || price < 0) return false;
        subleases.setPending(s.id(), SubLeaseStatus.PENDING_RENTER, price, days);
        return true;
    }

    public boolean requestUpdateByTenant(SubLease s, double price, int days) {
        if (cc.garnorel.nrm.util.SchedulerCompat.isFolia()) return false;
        if (s == null) return false;
        if (days <= 0 || price < 0) return false;
        subleases.setPending(s.id(), SubLeaseStatus.PENDING_LANDLORD, price, days);
        return true;
    }

    /**
     * Applies the pending terms, charging the tenant and paying the owner when the pending price
     * is positive. If the economy is unavailable or the withdrawal fails, nothing changes and it
     * returns false.
     */
    public boolean acceptUpdate(SubLease s) {
        if (cc.garnorel.nrm.util.SchedulerCompat.isFolia()) return false;
        if (s == null) return false;
        if (s.pendingPrice() == null || s.pendingDays() == null) return false;
        Listing l = listings.getByShopId(s.shopId());
        if (l == null || l.owner() == null) return false;
        long now = Instant.now().getEpochSecond();
        long periodSec = s.pendingDays() * 86400L;
        double price = s.pendingPrice();
        if (price > 0) {
            if (!economy.isAvailable()) return false;
            String currencyId = currencyFor(l);
            if (!economy.withdraw(org.bukkit.Bukkit.getOfflinePlayer(s.tenant()), price, currencyId)) return false;
            economy.deposit(org.bukkit.Bukkit.getOfflinePlayer(s.owner()), price, currencyId);
        }
        // Time is added from whichever is later, now or the current end. A lease ending in 3 days
        // and renewed for 7 ends 10 days out, while one that ended yesterday ends 7 days from now.
        long newEnd = Math.max(now, s.expiresAt()) + periodSec;
        subleases.updateLease(s.id(), s.pendingPrice(), periodSec, newEnd);
        return true;
    }

    /**
     * Only drops the pending terms; the running lease stays as it was.
     */
    public boolean denyUpdate(SubLease s) {
        if (s == null) return false;
        subleases.clearPending(s.id());
        return true;
    }

    /**
     * Moves the end by days from the later of now and the current end, with no payment and no
     * other field changed.
     */
    public boolean extendLease(long subleaseId, int days) {
        if (days <= 0) return false;
        long now = Instant.now().getEpochSecond();
        SubLease s = subleases.getById(subleaseId).orElse(null);
        if (s == null) return false;
        long add = days * 86400L;
        long newEnd = Math.max(now, s.expiresAt()) + add;
        subleases.updateExpiry(subleaseId, newEnd);
        return true;
    }

    /**
     * Sets the price and period and pushes the end out by the new period from the later of now and
     * the current end. No money moves.
     */
    public boolean editLease(long subleaseId, double price, int days) {
        if (days <= 0 || price < 0) return false;
        SubLease s = subleases.getById(subleaseId).orElse(null);
        if (s == null) return false;
        long now = Instant.now().getEpochSecond();
        long periodSec = days * 86400L;
        long newEnd = Math.max(now, s.expiresAt()) + periodSec;
        subleases.updateLease(subleaseId, price, periodSec, newEnd);
        return true;
    }

    /**
     * Always returns true for a non-null lease, since the override, world and flag steps swallow
     * their exceptions.
     */
    public boolean removeLease(SubLease s) {
        if (s == null) return false;
        Listing l = listings.getByShopId(s.shopId());
        SubLeaseRegion sr = s.subRegionId() != null ? subleaseRegions.getByRegionId(s.subRegionId()).orElse(null) : null;
        access.removeTenantAccess(s, l, sr);
        // Once their rows are gone the reapply pass no longer manages the renter's keys, so their
        // region values are cleared below.
        java.util.Set<String> cleared = new java.util.HashSet<>();
        // Keys are read before deleteByContract runs, because after that the flags the renter had
        // set could no longer be found.
        try { if (renterOverrides != null) cleared.addAll(renterOverrides.listMap(s.id(), s.subRegionId()).keySet()); } catch (Exception ignored) {}
        try { if (renterOverrides != null) renterOverrides.deleteByContract(s.id()); } catch (Exception ignored) {}
        subleases.delete(s.id());
        try {
            // The sub-region's own region and world are used when it exists. Otherwise the
            // listing's are used, for example when the sub-region row is already gone.
            String regionId = sr != null ? sr.regionId() : (l != null ? l.regionId() : null);
            String worldName = sr != null ? sr.world() : (l != null ? l.world() : null);
            if (l != null && regionId != null && worldName != null) {
                org.bukkit.World w = plugin.getServer().getWorld(worldName);
                if (w != null) {
                    cleared.forEach(k -> listings.wg().clearFlag(w, regionId, k));
                    // Each cleared key is removed first and the listing's flag group is then
                    // reapplied, so the region returns to the shop's configured flags.
                    listings.applyAllFlags(w, regionId, l.shopId(), l.flagGroupId());
                }
            }
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * Active leases go through removeLease for full cleanup. deleteBySubRegionId then handles the
     * remaining rows, and its failures are ignored.
     */
    public void removeForSubRegion(String subRegionId) {
        if (subRegionId == null || subRegionId.isBlank()) return;
        long now = Instant.now().getEpochSecond();
        for (SubLease s : subleases.listActiveBySubRegionId(subRegionId, now)) {
            removeLease(s);
        }
        try { subleases.deleteBySubRegionId(subRegionId); } catch (Exception ignored) {}
    }

    /**
     * Each expired lease is removed before the notices go out. The notices use the record fetched
     * before removal, so owner, tenant and shop id are still at hand.
     */
    public void tickExpire() {
        long now = Instant.now().getEpochSecond();
        for (SubLease s : subleases.listExpired(now)) {
            removeLease(s);
            if (s.owner() != null) {
                org.bukkit.entity.Player op = org.bukkit.Bukkit.getPlayer(s.owner());
                if (op != null) op.sendMessage(I18n.t("§eSub-lease expired for §f" + s.shopId()));
            }
            if (s.tenant() != null) {
                org.bukkit.entity.Player tp = org.bukkit.Bukkit.getPlayer(s.tenant());
                if (tp != null) tp.sendMessage(I18n.t("§eYour sub-lease expired for §f" + s.shopId()));
            }
        }
    }

    /**
     * Checks the listing's currency first and then the config default, treating blank as absent.
     * The literal "money" is the last fallback.
     */
    private String currencyFor(Listing l) {
        if (l != null && l.currencyId() != null && !l.currencyId().isBlank()) return l.currencyId();
        if (config != null && config.defaultCurrencyId() != null && !config.defaultCurrencyId().isBlank()) {
            return config.defaultCurrencyId();
        }
        return "money";
    }

    /**
     * A negative limit turns that check off. Otherwise the cap is inclusive of current leases:
     * with maxPerShop 2 and 2 active leases in the shop, a new one is refused. The total cap is
     * skipped when owner is null.
     */
    private boolean withinLeaseLimits(org.bukkit.entity.Player actor, java.util.UUID owner, String shopId) {
        int maxPerShop = bestLimit(actor).maxLeaseTenantsPerShop();
        int maxTotal = bestLimit(actor).maxLeaseTenantsTotal();
        long now = Instant.now().getEpochSecond();
        if (maxPerShop >= 0) {
            if (subleases.countActiveForShop(shopId, now) >= maxPerShop) return false;
        }
        if (maxTotal >= 0 && owner != null) {
            if (subleases.countActiveByOwner(owner, now) >= maxTotal) return false;
        }
        return true;
    }

    /**
     * Among the limit groups whose nrm.limitgroup.<key> permission the player holds, picks the one
     * with the highest maxLeaseTenantsTotal. On a tie the entry seen first in the map's iteration
     * stays.
     */
    private cc.garnorel.nrm.config.NRMConfig.LimitGroup bestLimit(org.bukkit.entity.Player p) {
        cc.garnorel.nrm.config.NRMConfig.LimitGroup best = null;
        for (java.util.Map.Entry<String, cc.garnorel.nrm.config.NRMConfig.LimitGroup> e : config.limitGroups().entrySet()) {
            if (!p.hasPermission("nrm.limitgroup." + e.getKey())) continue;
            if (best == null) { best = e.getValue(); continue; }
            if (e.getValue().maxLeaseTenantsTotal() > best.maxLeaseTenantsTotal()) {
                best = e.getValue();
            }
        }
        if (best == null) {
            // With no matching group, the configured "default" group is used. If that is missing
            // too, a built-in LimitGroup is used.
            best = config.limitGroups().getOrDefault("default", new cc.garnorel.nrm.config.NRMConfig.LimitGroup(1, 1, 1, 0, 0));
        }
        return best;
    }
}
