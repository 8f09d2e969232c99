/*
 * Lookups over listings, templates, markers and sub-lease regions, plus region membership checks
 * that FlagApplyService uses to decide whether a region belongs to a listing. It holds no config.
 * The accessors at the end give the ListingService facade its repositories and the WorldGuard
 * facade.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.economy.EconomyProvider;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.Template;
import cc.garnorel.nrm.store.repo.FlagOverrideRepository;
import cc.garnorel.nrm.store.repo.ListingRepository;
import cc.garnorel.nrm.store.repo.MarkerRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRegionRepository;
import cc.garnorel.nrm.store.repo.TemplateRepository;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import java.util.List;
import java.util.Optional;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class ListingQueryService {
    private final WorldGuardFacade wg;
    private final EconomyProvider economy;
    private final TemplateRepository templates;
    private final ListingRepository listings;
    private final MarkerRepository markers;
    private final FlagOverrideRepository flagOverrides;
    private final SubLeaseRegionRepository subleaseRegions;

    public ListingQueryService(WorldGuardFacade wg, EconomyProvider economy, TemplateRepository templates,
                               ListingRepository listings, MarkerRepository markers,
                               FlagOverrideRepository flagOverrides,
                               SubLeaseRegionRepository subleaseRegions) {
        this.wg = wg;
        this.economy = economy;
        this.templates = templates;
        this.listings = listings;
        this.markers = markers;
        this.flagOverrides = flagOverrides;
        this.subleaseRegions = subleaseRegions;
    }

    public List<Listing> browseListed() { return listings.listListed(); }

    public List<Listing> myActive(Player p) { return listings.listActiveByOwner(p.getUniqueId()); }

    public Optional<Listing> byShopId(String shopId) { return listings.getByShopId(shopId); }

    // Returns null when not found
    public Listing getByShopId(String shopId) {
        return listings.getByShopId(shopId).orElse(null);
    }

    public boolean allowOwnerFlagEdits(Listing listing) {
        if (listing == null) return false;
        // A listing whose template cannot be found is treated as not allowing owner flag edits.
        return templates.get(listing.templateId())
                .map(Template::allowOwnerFlagEdits)
                .orElse(false);
    }

    public boolean isOwnerInsideTheirShop(Player p, Listing l) {
        if (p == null || l == null) return false;
        // World names are compared ignoring case. The player must then be inside the listing's
        // region and be its recorded owner, so a listing with no owner gives false.
        if (p.getWorld() == null || !p.getWorld().getName().equalsIgnoreCase(l.world())) return false;
        return wg.isInRegion(p, l.regionId()) && l.owner() != null && l.owner().equals(p.getUniqueId());
    }

    public Optional<Listing> listingAtMarker(Block b) {
        if (b == null || b.getWorld() == null) return Optional.empty();
        // Only the exact block coordinates of a stored marker match, and then that marker's
        // listing is looked up. If either lookup finds nothing, the result is empty.
        return markers.byLocation(b.getWorld().getName(), b.getX(), b.getY(), b.getZ())
                .flatMap(m -> listings.getByShopId(m.listingId()));
    }

    // Returns region ids (main + sub-lease regions) that belong to this listing
    public List<String> getListingRegions(String listingId) {
        // The main region comes first, then sub-lease regions found by the listing's shop id.
        // Blank ids are skipped, exact duplicates are merged in first-seen order, and an unknown
        // listing gives an empty list.
        Listing l = listings.getByShopId(listingId).orElse(null);
        if (l == null) return List.of();
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        if (l.regionId() != null && !l.regionId().isBlank()) out.add(l.regionId());
        if (subleaseRegions != null) {
            for (var r : subleaseRegions.listByShopId(l.shopId())) {
                if (r.regionId() != null && !r.regionId().isBlank()) out.add(r.regionId());
            }
        }
        return new java.util.ArrayList<>(out);
    }

    public boolean isListingRegion(String listingId, String regionId) {
        if (listingId == null || regionId == null) return false;
        for (String r : getListingRegions(listingId)) {
            // The comparison ignores case, so a region id that differs from a stored one only in
            // case still counts as part of the listing.
            if (r.equalsIgnoreCase(regionId)) return true;
        }
        return false;
    }

    // Accessors
    public WorldGuardFacade wg() { return wg; }
    public ListingRepository repo() { return listings; }
    public EconomyProvider economy() { return economy; }
    public FlagOverrideRepository flagOverrides() { return flagOverrides; }
    public SubLeaseRegionRepository subleaseRegions() { return subleaseRegions; }
}
