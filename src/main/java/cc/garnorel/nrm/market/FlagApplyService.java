/*
 * Computes the WorldGuard flag values for one region of a listing and pushes them to the region,
 * merging three layers: the settings group's baseline flags, owner or admin overrides stored per
 * listing and region, and renter overrides that count only while the region has an active
 * sub-lease. setFlagOverride stores or removes one owner override, finds the Bukkit world for the
 * region and then reruns applyAllFlags, so the region shows the merged result after each change.
 * setConfig can swap the config at runtime, and each pass reads it once at its start.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.model.SubLease;
import cc.garnorel.nrm.store.repo.FlagOverrideRepository;
import cc.garnorel.nrm.store.repo.RenterFlagAllowedRepository;
import cc.garnorel.nrm.store.repo.RenterFlagOverrideRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRepository;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public final class FlagApplyService {
    private final Plugin plugin;
    /**
     * Volatile so that a config swapped in by setConfig on another thread is seen by the next pass
     * without locking.
     */
    private volatile NRMConfig config;
    private final WorldGuardFacade wg;
    private final ListingQueryService listings;
    private final FlagOverrideRepository flagOverrides;
    private final SubLeaseRepository subleases;
    private final RenterFlagOverrideRepository renterOverrides;
    private final RenterFlagAllowedRepository renterAllowed;

    public FlagApplyService(Plugin plugin, NRMConfig config, WorldGuardFacade wg, ListingQueryService listings,
                            FlagOverrideRepository flagOverrides,
                            SubLeaseRepository subleases,
                            RenterFlagOverrideRepository renterOverrides,
                            RenterFlagAllowedRepository renterAllowed) {
        this.plugin = plugin;
        this.config = config;
        this.wg = wg;
        this.listings = listings;
        this.flagOverrides = flagOverrides;
        this.subleases = subleases;
        this.renterOverrides = renterOverrides;
        this.renterAllowed = renterAllowed;
    }

    /**
     * A null config is ignored and the previous one is kept, so applyAllFlags always has a config
     * to read.
     */
    public void setConfig(NRMConfig newConfig) {
        if (newConfig == null) return;
        this.config = newConfig;
    }

    /**
     * For each key, the baseline wins first, then an allowed renter override, then an unlocked
     * owner override, and otherwise the flag is cleared. Example: baseline {pvp=deny}, unlocked
     * {greeting}, owner rows {pvp=allow, greeting=Hi}, no sub-lease: pvp stays deny and its owner
     * row is deleted, and greeting is set to Hi. Override rows that lose are deleted, so later
     * passes no longer see them.
     */
    public void applyAllFlags(World world, String regionId, String listingId, String flagGroupId) {
        // An id with no group gives an empty baseline and an empty unlocked set, so every override
        // is then treated as locked.
        NRMConfig.SettingsGroup fg = config.settingsGroups().getOrDefault(flagGroupId, null);
        Map<String, String> baseline = fg != null && fg.baselineFlags() != null ? fg.baselineFlags() : Map.of();
        Set<String> unlocked = fg != null && fg.unlockedFlags() != null ? fg.unlockedFlags() : Set.of();

        // Owner/Admin overrides for this region
        Map<String, String> ownerOverrides = flagOverrides == null ? Map.of() : flagOverrides.listMap(listingId, regionId);
        // Renter overrides and allowed subset (only when the region has an active sub-lease)
        Map<String, String> renterOverridesMap = Map.of();
        Set<String> renterAllowedFlags = Set.of();
        if (renterOverrides != null && renterAllowed != null && subleases != null) {
            long now = Instant.now().getEpochSecond();
            // If several sub-leases are active, only the first one returned is used, both here and
            // in the removals below.
            List<SubLease> active = subleases.listActiveBySubRegionId(regionId, now);
            if (!active.isEmpty()) {
                SubLease s = active.get(0);
                renterOverridesMap = renterOverrides.listMap(s.id(), regionId);
                renterAllowedFlags = renterAllowed.listAllowed(listingId, regionId);
            }
        }

        // Build union of keys we must manage this pass
        Set<String> managedKeys = new LinkedHashSet<>();
        managedKeys.addAll(baseline.keySet());
        managedKeys.addAll(ownerOverrides.keySet());
        managedKeys.addAll(renterOverridesMap.keySet());

        for (String key : managedKeys) {
            // Baseline flags are always enforced
            if (baseline.containsKey(key)) {
                // Clear any stale override rows (they are now locked by baseline)
                if (ownerOverrides.containsKey(key)) {
                    // A failed removal is swallowed so that the baseline value below is still
                    // applied.
                    try { flagOverrides.remove(listingId, regionId, key); } catch (Exception ignored) {}
                }
                if (renterOverridesMap.containsKey(key)) {
                    try {
                        List<SubLease> active = subleases.listActiveBySubRegionId(regionId, java.time.Instant.now().getEpochSecond());
                        if (!active.isEmpty()) {
                            renterOverrides.remove(active.get(0).id(), regionId, key);
                        }
                    } catch (Exception ignored) {}
                }
                String val = baseline.get(key);
                // A null or blank value removes the flag from the region instead of setting it.
                if (val != null && !val.isBlank()) {
                    wg.applyFlags(world, regionId, java.util.Map.of(key, val));
                } else {
                    wg.clearFlag(world, regionId, key);
                }
                continue;
            }

            // If a renter has an override, prefer it if flag is allowed and unlocked
            if (renterOverridesMap.containsKey(key)) {
                // The settings group must unlock the flag and the owner must allow it for renters
                // in this region. Otherwise the stored renter row is deleted and the key falls
                // through to the owner override.
                boolean allowed = unlocked.contains(key) && renterAllowedFlags.contains(key);
                if (allowed) {
                    String val = renterOverridesMap.get(key);
                    if (val != null && !val.isBlank()) {
                        wg.applyFlags(world, regionId, java.util.Map.of(key, val));
                    } else {
                        wg.clearFlag(world, regionId, key);
                    }
                    continue;
                } else {
                    // No longer allowed: remove stored renter override for this region
                    try {
                        List<SubLease> active = subleases.listActiveBySubRegionId(regionId, java.time.Instant.now().getEpochSecond());
                        if (!active.isEmpty()) renterOverrides.remove(active.get(0).id(), regionId, key);
                    } catch (Exception ignored) {}
                }
            }

            // Owner/Admin override (when unlocked)
            if (ownerOverrides.containsKey(key)) {
                if (unlocked.contains(key)) {
                    String val = ownerOverrides.get(key);
                    if (val != null && !val.isBlank()) {
                        wg.applyFlags(world, regionId, java.util.Map.of(key, val));
                    } else {
                        wg.clearFlag(world, regionId, key);
                    }
                    continue;
                } else {
                    // Now locked: remove stored override row
                    try { flagOverrides.remove(listingId, regionId, key); } catch (Exception ignored) {}
                }
            }

            // Fallback to baseline if defined (covered above), otherwise clear
            if (baseline.containsKey(key)) {
                String val = baseline.get(key);
                if (val != null && !val.isBlank()) {
                    wg.applyFlags(world, regionId, java.util.Map.of(key, val));
                } else {
                    wg.clearFlag(world, regionId, key);
                }
            } else {
                // Reached when every override for the key was rejected, so the region does not
                // keep a stale override value.
                wg.clearFlag(world, regionId, key);
            }
        }
    }

    /**
     * Returns false without storing anything if the listing is missing, its world is not loaded,
     * there is no override repository, or the region is not part of the listing (a null regionId
     * fails that check). A null value deletes the override, and any other value is upserted with
     * the current time. The stored value takes effect only when the flag is unlocked and not in
     * the baseline.
     */
    public boolean setFlagOverride(String listingId, String regionId, String flag, String valueOrNull) {
        cc.garnorel.nrm.model.Listing l = listings.getByShopId(listingId);
        if (l == null) return false;
        // If the provided regionId belongs to a sub-lease region, prefer its world over listing.world
        String worldName = l.world();
        // A region other than the main one (compared ignoring case) is looked up as a sub-lease
        // region, and that region's world is used if it is not blank.
        if (regionId != null && l.regionId() != null
                && !regionId.equalsIgnoreCase(l.regionId())
                && listings.subleaseRegions() != null) {
            cc.garnorel.nrm.model.SubLeaseRegion sr = listings.subleaseRegions().getByRegionId(regionId).orElse(null);
            if (sr != null && sr.world() != null && !sr.world().isBlank()) {
                worldName = sr.world();
            }
        }
        org.bukkit.World bw = plugin.getServer().getWorld(worldName);
        if (bw == null) return false;
        // Persist
        if (flagOverrides == null) return false;
        // Only allow if this region is part of the listing (main shop region or sub-lease region tied to this shop)
        if (!listings.isListingRegion(listingId, regionId)) return false;
        if (valueOrNull == null) {
            flagOverrides.remove(listingId, regionId, flag);
            // The key is no longer managed by the reapply pass, so its region value is cleared here.
            wg.clearFlag(bw, regionId, flag);
        } else {
            flagOverrides.upsert(new cc.garnorel.nrm.model.FlagOverride(listingId, regionId, flag, valueOrNull, java.time.Instant.now()));
        }
        // Re-apply all flags for this region
        applyAllFlags(bw, regionId, listingId, l.flagGroupId());
        return true;
    }
}
