/*
 * Lets a shop owner mark a named cuboid sub-region inside their shop's WorldGuard region from
 * their WorldEdit selection, and delete such sub-regions again. createFromSelection finds the shop
 * under the player, checks ownership, rental state and the selection, then writes a WorldGuard
 * child region and upserts a database row for that shop and name. The region id comes from the
 * shop id and the sanitized name, so running create again with the same name targets the same id.
 * deleteSubRegion removes the WorldGuard region, then the sub-leases tied to it through
 * SubLeaseService, then the row.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.SubLeaseRegion;
import cc.garnorel.nrm.store.repo.ListingRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRegionRepository;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.time.Instant;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class SubLeaseRegionService {

    private final Plugin plugin;
    private final ListingRepository listings;
    private final SubLeaseRegionRepository subRegions;
    private final SubLeaseService subLeaseService;
    private final WorldGuardFacade wg;

    public SubLeaseRegionService(Plugin plugin,
                                 ListingRepository listings,
                                 SubLeaseRegionRepository subRegions,
                                 SubLeaseService subLeaseService,
                                 WorldGuardFacade wg) {
        this.plugin = plugin;
        this.listings = listings;
        this.subRegions = subRegions;
        this.subLeaseService = subLeaseService;
        this.wg = wg;
    }

    /* ===================== public API ===================== */

    /**
     * Create or overwrite a sub-lease region by name.
     * Returns true if a successful save happened.
     */
    public boolean createFromSelection(Player p, String name) {
        // A null player or blank name fails quietly; every later failure sends the player a
        // message.
        if (p == null || name == null || name.isBlank()) return false;
        if (p.getWorld() == null) return false;

        // Determine the shop the player is currently inside (must be ON the shop)
        Listing listing = resolveListingAtPlayer(p);
        // The shop can be found either by its own region or by one of its existing sub-regions, so
        // standing in an older sub-region still counts as being in the shop.
        if (listing == null) {
            p.sendMessage(I18n.t("§cYou must stand inside your shop to define a sub-region."));
            return false;
        }
        if (!listing.isActive() || listing.owner() == null) {
            p.sendMessage(I18n.t("§cThis shop is not active or has no owner."));
            return false;
        }
        // Holders of nrm.admin.use pass even when they do not own the shop.
        if (!listing.owner().equals(p.getUniqueId()) && !p.hasPermission("nrm.admin.use")) {
            p.sendMessage(I18n.t("§cOnly the owner can define a sub-lease region."));
            return false;
        }
        // A non-null rentEndSec marks the shop as rented, and rented shops may not be sub-leased.
        if (listing.rentEndSec() != null) {
            p.sendMessage(I18n.t("§cRented shops cannot create sub-leases."));
            return false;
        }
        // must be currently inside that shop region
        if (!wg.isInRegion(p, listing.regionId())) {
            p.sendMessage(I18n.t("§cYou are outside your shop. You can't mark here."));
            return false;
        }

        // Read WorldEdit selection
        Region selection = readSelection(p);
        // A null selection covers both no selection and any error while reading it; the player
        // gets a wand and must run the command again.
        if (selection == null) {
            giveWand(p);
            p.sendMessage(I18n.t("§eSelect a region with the wand, then run §f/market sublease create <name>§e again."));
            return false;
        }
        // Only cuboids are accepted because the WorldGuard region is rebuilt from the minimum and
        // maximum points alone.
        if (!(selection instanceof CuboidRegion)) {
            p.sendMessage(I18n.t("§cSelection must be a cuboid."));
            return false;
        }

        World world = p.getWorld();
        // World names are compared without regard to case.
        if (!world.getName().equalsIgnoreCase(selection.getWorld().getName())) {
            p.sendMessage(I18n.t("§cSelection must be in the same world."));
            return false;
        }

        // Bounds & containment inside the shop WG region
        BlockVector3 min = selection.getMinimumPoint();
        BlockVector3 max = selection.getMaximumPoint();
        // The shop region must contain all eight corners of the selection, not just the two
        // extreme points.
        if (!insideRegion(world, listing.regionId(), min, max)) {
            p.sendMessage(I18n.t("§cYour selection must be fully inside your shop."));
            return false;
        }

        // Delete old sub-region with same name (if any)
        String subId = buildSubRegionId(listing.shopId(), name);
        // oldRegionId is the id already stored for this shop and name, or null on first creation.
        String oldRegionId = subRegions.getByShopAndName(listing.shopId(), name).map(SubLeaseRegion::regionId).orElse(null);
        // Another sub-region whose name maps to the same region id must not be replaced.
        if (subRegions.getByRegionId(subId).isPresent() && !subId.equalsIgnoreCase(oldRegionId)) {
            // For example, the names "Stall A" and "stall_a" both sanitize to "stall_a" and so map
            // to the same id; the second is refused unless that id already belongs to this same
            // shop and name.
            p.sendMessage(I18n.t("§cA sub-region with a similar name already exists. Choose another name."));
            return false;
        }
        // Without a region manager for the world nothing has been changed yet, so returning here
        // leaves no partial state.
        RegionManager mgr = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        if (mgr == null) { p.sendMessage(I18n.t("§cWorldGuard region manager not found.")); return false; }

        // A stored id that differs from the new one is removed first; when the ids match, the new
        // region simply replaces it under the same id.
        if (oldRegionId != null && !oldRegionId.equalsIgnoreCase(subId)) {
            try { mgr.removeRegion(oldRegionId); } catch (Exception ignored) {}
        }

        // Create/overwrite cuboid region with the same id
        ProtectedRegion parent = mgr.getRegion(listing.regionId());
        // The cuboid takes the selection's min and max block points as they are.
        ProtectedCuboidRegion sub = new ProtectedCuboidRegion(subId, min, max);

        // Make it a child & priority > parent so it wins overlaps
        if (parent != null) {
            try {
                sub.setParent(parent);
                sub.setPriority(listing.regionPriority() + 10);
            } catch (Exception ignored) {}
        } else {
            // If the shop region is missing from the manager, the sub-region is still given the
            // raised priority but has no parent.
            try { sub.setPriority(listing.regionPriority() + 10); } catch (Exception ignored) {}
        }

        // The shop owner also owns the sub-region
        if (listing.owner() != null) {
            try { sub.getOwners().addPlayer(listing.owner()); } catch (Exception ignored) {}
        }

        // Add & save
        mgr.addRegion(sub);
        // Save errors are swallowed, and the database upsert below still runs.
        try { mgr.saveChanges(); } catch (Exception ignored) {}

        // Upsert DB record
        subRegions.upsert(new SubLeaseRegion(
                listing.shopId(),
                name,
                subId,
                world.getName(),
                Instant.now()
        ));

        // The message shows the generated region id, which is the key deleteSubRegion expects.
        p.sendMessage(I18n.t("§aSub-lease region saved: §f" + subId));
        return true;
    }

    /** Delete by WG region id; removes its subleases and the DB row. */
    public boolean deleteSubRegion(Player p, String regionId) {
        // Every refusal in this method returns false without messaging the player; only success
        // sends a message.
        if (regionId == null || regionId.isBlank()) return false;
        SubLeaseRegion sr = subRegions.getByRegionId(regionId).orElse(null);
        if (sr == null) return false;

        Listing listing = listings.getByShopId(sr.shopId()).orElse(null);
        if (listing == null) return false;
        if (listing.owner() == null) return false;
        if (!listing.owner().equals(p.getUniqueId()) && !p.hasPermission("nrm.admin.use")) return false;
        if (listing.rentEndSec() != null) return false;

        // remove WG region
        World world = plugin.getServer().getWorld(sr.world());
        if (world != null) {
            RegionManager mgr = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
            if (mgr != null) {
                try { mgr.removeRegion(regionId); } catch (Exception ignored) {}
                try { mgr.saveChanges(); } catch (Exception ignored) {}
            }
        }

        // remove DB descendants & row
        subLeaseService.removeForSubRegion(regionId);
        subRegions.deleteByRegionId(regionId);

        p.sendMessage(I18n.t("§aSub-lease sub-region deleted: §f" + sr.name()));
        return true;
    }

    /**
     * Returns null rather than an Optional when no row has this region id.
     */
    public SubLeaseRegion getByRegionId(String regionId) {
        return subRegions.getByRegionId(regionId).orElse(null);
    }

    /* ===================== helpers ===================== */

    private Listing resolveListingAtPlayer(Player p) {
        // The region id at the player's location is tried first as a shop region in the player's
        // world, then as a sub-region whose owning shop is returned.
        String regionId = wg.regionAt(p.getLocation()).map(ProtectedRegion::getId).orElse(null);
        if (regionId == null) return null;
        // direct shop?
        Listing l = listings.getByRegion(p.getWorld().getName(), regionId).orElse(null);
        if (l != null) return l;
        // maybe they are inside a sub-region
        return subRegions.getByRegionId(regionId).flatMap(r -> listings.getByShopId(r.shopId())).orElse(null);
    }

    /**
     * Any exception, not only an incomplete selection, yields null, which the caller treats as
     * needing the wand.
     */
    private Region readSelection(Player p) {
        try {
            LocalSession session = WorldEdit.getInstance().getSessionManager().get(BukkitAdapter.adapt(p));
            return session.getSelection(BukkitAdapter.adapt(p.getWorld()));
        } catch (IncompleteRegionException ex) {
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    private void giveWand(Player p) {
        // The wand is a wooden axe whose name and lore are passed through I18n.t.
        ItemStack wand = new ItemStack(Material.WOODEN_AXE);
        ItemMeta meta = wand.getItemMeta();
        meta.setDisplayName(I18n.t("§bNRM Selection Wand"));
        meta.setLore(I18n.t(List.of("§7Left/right click to select", "§7Then run /market sublease create <name>")));
        wand.setItemMeta(meta);
        p.getInventory().addItem(wand);
    }

    /**
     * With min (0,60,0) and max (5,64,5), the points checked are every mix of x 0 or 5, y 60 or
     * 64, and z 0 or 5; the first corner outside returns false.
     */
    private boolean insideRegion(World world, String regionId, BlockVector3 min, BlockVector3 max) {
        // Check all 8 corners are within the region
        int[] xs = new int[]{min.x(), max.x()};
        int[] ys = new int[]{min.y(), max.y()};
        int[] zs = new int[]{min.z(), max.z()};
        for (int x : xs) for (int y : ys) for (int z : zs) {
            Location loc = new Location(world, x, y, z);
            if (!wg.isInsideRegion(world, regionId, loc)) return false;
        }
        return true;
    }

    private String buildSubRegionId(String shopId, String name) {
        // For shop "s1" and name "My Stall!" this gives "s1_sub_my_stall_"; results longer than 64
        // characters are cut to 64, so long names that share a prefix can map to the same id.
        String base = shopId + "_sub_" + sanitize(name);
        if (base.length() > 64) base = base.substring(0, 64);
        return base;
    }

    private String sanitize(String in) {
        // Lowercases and trims, turns every character other than a-z, 0-9, underscore and hyphen
        // into an underscore, then collapses runs of underscores into one.
        String s = in.toLowerCase(Locale.ROOT).trim();
        s = s.replaceAll("[^a-z0-9_\\-]", "_");
        s = s.replaceAll("_+", "_");
        // "area" is used when nothing is left after trimming.
        if (s.isBlank()) s = "area";
        return s;
    }
}
