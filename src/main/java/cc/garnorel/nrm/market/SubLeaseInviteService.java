/*
 * Manages sub-lease invites, the pending offers a listing owner sends to another player before any
 * lease exists. createInvite runs a chain of checks and stores one invite with an expiry time,
 * then tells an online tenant how to answer. acceptInvite and denyInvite find the caller's active
 * invite. Accepting hands it to the sub-lease service and deletes it only if the lease starts.
 * Denying just deletes it. tickExpire deletes invites whose time has passed and tells whichever
 * side is online.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.SubLeaseInvite;
import cc.garnorel.nrm.model.SubLeaseRegion;
import cc.garnorel.nrm.store.repo.ListingRepository;
import cc.garnorel.nrm.store.repo.SubLeaseInviteRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRegionRepository;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class SubLeaseInviteService {
    private final ListingRepository listings;
    private final SubLeaseRegionRepository subleaseRegions;
    private final SubLeaseInviteRepository invites;
    private final SubLeaseService subLeaseService;

    public SubLeaseInviteService(ListingRepository listings, SubLeaseRegionRepository subleaseRegions,
                                 SubLeaseInviteRepository invites, SubLeaseService subLeaseService) {
        this.listings = listings;
        this.subleaseRegions = subleaseRegions;
        this.invites = invites;
        this.subLeaseService = subLeaseService;
    }

    /**
     * Each failed check sends the actor a message and returns false, and the checks run in a fixed
     * order. The listing comes first, then ownership, the sub-region, the tenant, the sub-lease
     * service's limit check, an existing invite and an occupied sub-region. The stored invite
     * names the listing owner as owner even when an admin sends it.
     */
    public boolean createInvite(Player actor, String shopId, String subRegionId, String tenantName,
                                double price, int days, int ttlSeconds) {
        if (actor == null || shopId == null || tenantName == null) return false;
        Listing l = listings.getByShopId(shopId).orElse(null);
        if (l == null || !l.isActive() || l.owner() == null) {
            actor.sendMessage(I18n.t("§cSub-lease requires an active listing with an owner."));
            return false;
        }
        // Holding nrm.admin.use lets someone who is not the owner pass this check.
        if (!actor.getUniqueId().equals(l.owner()) && !actor.hasPermission("nrm.admin.use")) {
            actor.sendMessage(I18n.t("§cOnly the owner can create sub-leases."));
            return false;
        }
        if (l.rentEndSec() != null) {
            actor.sendMessage(I18n.t("§cRented shops cannot create sub-leases."));
            return false;
        }
        SubLeaseRegion sr = subleaseRegions.getByRegionId(subRegionId).orElse(null);
        if (sr == null || !sr.shopId().equalsIgnoreCase(shopId)) {
            actor.sendMessage(I18n.t("§cSub-region not found."));
            return false;
        }
        // Lookup is by name, so a name that has never joined and is not online counts as not
        // found.
        OfflinePlayer tenant = Bukkit.getOfflinePlayer(tenantName);
        if (tenant == null || tenant.getUniqueId() == null || (!tenant.hasPlayedBefore() && !tenant.isOnline())) {
            actor.sendMessage(I18n.t("§cPlayer not found."));
            return false;
        }
        if (tenant.getUniqueId().equals(l.owner())) {
            actor.sendMessage(I18n.t("§cOwner cannot be tenant."));
            return false;
        }
        if (!subLeaseService.canCreateInvite(actor, l, shopId)) {
            actor.sendMessage(I18n.t("§cSub-lease limit reached."));
            return false;
        }
        long now = Instant.now().getEpochSecond();
        // Only invites still active at the current time count, so a tenant can have at most one
        // live invite per shop.
        Optional<SubLeaseInvite> existing = invites.getActiveForTenant(shopId, tenant.getUniqueId(), now);
        if (existing.isPresent()) {
            actor.sendMessage(I18n.t("§cThis player already has a pending invite."));
            return false;
        }
        if (subLeaseService.hasActiveForSubRegion(subRegionId)) {
            actor.sendMessage(I18n.t("§cThis sub-region already has an active renter."));
            return false;
        }
        // The lifetime has a floor of 60 seconds, so a ttlSeconds of 30 gives now + 60 and a
        // ttlSeconds of 300 gives now + 300.
        long expiresAt = now + Math.max(60, ttlSeconds);
        SubLeaseInvite inv = new SubLeaseInvite(0L, shopId, subRegionId, l.owner(), tenant.getUniqueId(),
          price, days, expiresAt, Instant.now());
        invites.insert(inv);
        actor.sendMessage(I18n.t("§aInvite sent to §f" + tenantName + "§a."));
        // The tenant is told only if online, but an offline tenant still finds the invite on next
        // login through acceptInvite or denyInvite.
        Player tp = Bukkit.getPlayer(tenant.getUniqueId());
        if (tp != null) {
            tp.sendMessage(I18n.t("§eSub-lease invite: §f" + shopId + "§e (" + days + "d, $" + price + ")"));
            tp.sendMessage(I18n.t("§7Type §f/market sublease accept §7to accept, or §f/market sublease deny §7to decline."));
        }
        return true;
    }

    /**
     * The lookup has no shop argument and takes whichever active invite the repository returns for
     * this tenant. The invite is deleted only after the lease starts, so a failure such as missing
     * funds leaves it pending until it is denied or expires.
     */
    public boolean acceptInvite(Player tenant) {
        if (tenant == null) return false;
        long now = Instant.now().getEpochSecond();
        SubLeaseInvite inv = invites.getActiveForTenant(tenant.getUniqueId(), now).orElse(null);
        if (inv == null) {
            tenant.sendMessage(I18n.t("§cNo pending sub-lease invite."));
            return false;
        }
        boolean ok = subLeaseService.startLeaseFromInvite(tenant, inv);
        if (!ok) {
            tenant.sendMessage(I18n.t("§cCould not accept this sub-lease."));
            return false;
        }
        invites.delete(inv.id());
        tenant.sendMessage(I18n.t("§aSub-lease accepted. Access granted."));
        Player owner = Bukkit.getPlayer(inv.owner());
        if (owner != null) {
            owner.sendMessage(I18n.t("§aSub-lease accepted by §f" + tenant.getName()));
        }
        return true;
    }

    /**
     * The invite is removed without starting any lease, and the owner is told only if they are
     * online.
     */
    public boolean denyInvite(Player tenant) {
        if (tenant == null) return false;
        long now = Instant.now().getEpochSecond();
        SubLeaseInvite inv = invites.getActiveForTenant(tenant.getUniqueId(), now).orElse(null);
        if (inv == null) {
            tenant.sendMessage(I18n.t("§cNo pending sub-lease invite."));
            return false;
        }
        invites.delete(inv.id());
        tenant.sendMessage(I18n.t("§7Sub-lease invite declined."));
        Player owner = Bukkit.getPlayer(inv.owner());
        if (owner != null) {
            owner.sendMessage(I18n.t("§cSub-lease declined by §f" + tenant.getName()));
        }
        return true;
    }

    /**
     * Returns null both for a null tenant and when no invite is active at the current time.
     */
    public SubLeaseInvite getActiveInvite(UUID tenant) {
        if (tenant == null) return null;
        long now = Instant.now().getEpochSecond();
        return invites.getActiveForTenant(tenant, now).orElse(null);
    }

    /**
     * Each expired invite is deleted before the notices go out. Both owner and tenant get the same
     * message with the shop id, each only if online.
     */
    public void tickExpire() {
        long now = Instant.now().getEpochSecond();
        for (SubLeaseInvite inv : invites.listExpired(now)) {
            invites.delete(inv.id());
            Player owner = Bukkit.getPlayer(inv.owner());
            if (owner != null) {
                owner.sendMessage(I18n.t("§eSub-lease invite expired for §f" + inv.shopId()));
            }
            Player tenant = Bukkit.getPlayer(inv.tenant());
            if (tenant != null) {
                tenant.sendMessage(I18n.t("§eSub-lease invite expired for §f" + inv.shopId()));
            }
        }
    }
}
