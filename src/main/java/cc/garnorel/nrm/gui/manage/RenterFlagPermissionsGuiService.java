/*
 * Runs a three-level chest menu for choosing which unlocked flags a renter may change, per region:
 * region list, then category list, then a flag list where each click toggles one flag. The open
 * methods build each menu with a holder that carries the shop id, plus the region id and category
 * name where the menu has them. onClick tells the menus apart by holder type, loads the listing
 * again and checks access on every click. Buttons carry their target id in item persistent data,
 * written by tag and read back by readPdc.
 */
package cc.garnorel.nrm.gui.manage;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.gui.util.FlagGuiUtil;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.AccessService;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.SubLeaseRegion;
import cc.garnorel.nrm.store.repo.RenterFlagAllowedRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRegionRepository;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class RenterFlagPermissionsGuiService implements Listener {

    private final Plugin plugin;

    /**
     * Replaced through setConfig; volatile so a swap from another thread is seen. groupUnlocked
     * reads it each time a menu is drawn, so a new config shows on the next render.
     */
    private volatile NRMConfig config;

    private final ListingService listings;
    private final RenterFlagAllowedRepository allowed;
    /**
     * When null, the region menu lists only the main region.
     */
    private final SubLeaseRegionRepository subleaseRegions; // may be null
    private final AccessService access;

    /**
     * Persistent-data keys for tagging buttons: the region id, the Category enum name and the flag
     * name. readPdc must use the same key that tag wrote.
     */
    private final NamespacedKey keyRegion;
    private final NamespacedKey keyCategory;
    private final NamespacedKey keyFlag;

    public RenterFlagPermissionsGuiService(Plugin plugin,
                                           NRMConfig config,
                                           ListingService listings,
                                           RenterFlagAllowedRepository allowed,
                                           SubLeaseRegionRepository subleaseRegions,
                                           AccessService access) {
        this.plugin = plugin;
        this.config = config;
        this.listings = listings;
        this.allowed = allowed;
        this.subleaseRegions = subleaseRegions;
        this.access = access;

        this.keyRegion = new NamespacedKey(plugin, "nrm_rfp_region");
        this.keyCategory = new NamespacedKey(plugin, "nrm_rfp_category");
        this.keyFlag = new NamespacedKey(plugin, "nrm_rfp_flag");
    }

    public void setConfig(NRMConfig cfg) {
        this.config = cfg;
    }

    /**
     * Builds the 27-slot region menu with Back at slot 18. The main region always takes slot 10
     * and sub-regions follow from 11. The loop stops when slot reaches 17, so at most six
     * sub-regions are shown.
     */
    public void open(Player p, Listing listing) {
        Inventory inv = I18n.createInventory(new RenterFlagPermsRegionHolder(listing.shopId()), 27, "Renter Flags: Regions");
        FlagGuiUtil.fill(inv);
        inv.setItem(18, FlagGuiUtil.button(Material.BARRIER, "Back", List.of("Return to Shop Manage")));

        int slot = 10;

        // Main region
        inv.setItem(slot++, regionButton(listing.shopId(), listing.regionId(), "Main Region"));

        // Subleases (optional)
        if (subleaseRegions != null) {
            for (SubLeaseRegion sr : subleaseRegions.listByShopId(listing.shopId())) {
                if (slot >= 17) break;
                inv.setItem(slot++, regionButton(listing.shopId(), sr.regionId(), "Sub-Region"));
            }
        }

        p.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Clicks by non-players are ignored and left uncancelled.
        if (!(e.getWhoClicked() instanceof Player p)) return;

        // Region menu
        if (e.getInventory().getHolder() instanceof RenterFlagPermsRegionHolder holder) {
            // Cancelled before any other check, so items cannot be taken out even when access
            // fails or the slot is empty.
            e.setCancelled(true);

            // The holder stores the shop id, and the listing is fetched fresh on each click. A
            // listing that is gone comes back null and fails checkAccess.
            Listing listing = listings.getByShopId(holder.listingId());
            if (!checkAccess(p, listing)) return;

            // Back in the region menu closes the inventory.
            if (e.getRawSlot() == 18) {
                p.closeInventory();
                return;
            }

            // Slots without a region tag, including empty ones where getCurrentItem is null, give
            // null and the click does nothing.
            String regionId = readPdc(e.getCurrentItem(), keyRegion);
            if (regionId == null) return;

            openCategoryMenu(p, listing, regionId);
            return;
        }

        // Category menu
        if (e.getInventory().getHolder() instanceof RenterFlagPermsCategoryHolder categoryHolder) {
            e.setCancelled(true);

            Listing listing = listings.getByShopId(categoryHolder.listingId());
            if (!checkAccess(p, listing)) return;

            // Raw slot 45 lies in the 54-slot top inventory, so it is the Back button and returns
            // to the region menu.
            if (e.getRawSlot() == 45) {
                open(p, listing);
                return;
            }

            String catId = readPdc(e.getCurrentItem(), keyCategory);
            if (catId == null) return;

            // A tag that safeValue cannot map to a category gives null, and the click is ignored.
            FlagGuiUtil.Category cat = FlagGuiUtil.Category.safeValue(catId);
            if (cat == null) return;

            openFlagList(p, listing, categoryHolder.regionId(), cat);
            return;
        }

        // Flag list menu
        if (e.getInventory().getHolder() instanceof RenterFlagPermsListHolder listHolder) {
            e.setCancelled(true);

            Listing listing = listings.getByShopId(listHolder.listingId());
            if (!checkAccess(p, listing)) return;

            if (e.getRawSlot() == 45) {
                openCategoryMenu(p, listing, listHolder.regionId());
                return;
            }

            String flagKey = readPdc(e.getCurrentItem(), keyFlag);
            if (flagKey == null) return;

            // Toggles by reading the current allowed set for this shop and region, then calling
            // disallow if the flag is present and allow if not.
            Set<String> allowedFlags = allowed.listAllowed(listHolder.listingId(), listHolder.regionId());
            if (allowedFlags.contains(flagKey)) allowed.disallow(listHolder.listingId(), listHolder.regionId(), flagKey);
            else allowed.allow(listHolder.listingId(), listHolder.regionId(), flagKey);

            // Reopens the same list so the dye and lore show the new state. The holder kept the
            // category as its enum name, which safeValue maps back.
            openFlagList(p, listing, listHolder.regionId(),
                    FlagGuiUtil.Category.safeValue(listHolder.categoryId()));
        }
    }

    /**
     * Draws one button per category from slot 10, each showing how many unlocked flags fall in it.
     * The break at 44 keeps the Back button at 45 free, so slots 10 to 43 hold at most 34
     * categories.
     */
    private void openCategoryMenu(Player p, Listing listing, String regionId) {
        Inventory inv = I18n.createInventory(new RenterFlagPermsCategoryHolder(listing.shopId(), regionId), 54, "Renter Flags: Categories");
        FlagGuiUtil.fill(inv);
        inv.setItem(45, FlagGuiUtil.button(Material.BARRIER, "Back", List.of("Return to regions")));

        Map<FlagGuiUtil.Category, List<String>> grouped = groupUnlocked(listing);

        int slot = 10;
        for (FlagGuiUtil.Category c : FlagGuiUtil.Category.values()) {
            List<String> flags = grouped.getOrDefault(c, List.of());
            if (slot >= 44) break;

            ItemStack it = FlagGuiUtil.button(c.icon, c.title, List.of(
                    "Flags: " + flags.size(),
                    "Click to open"
            ));
            tag(it, keyCategory, c.name());
            inv.setItem(slot++, it);
        }

        p.openInventory(inv);
    }

    /**
     * Flags fill slots 0 to 44 and Back sits at 45; flags past the 45th are not shown. An allowed
     * flag shows lime dye and a green name, any other gray dye and a gray name.
     */
    private void openFlagList(Player p, Listing listing, String regionId, FlagGuiUtil.Category cat) {
        Inventory inv = I18n.createInventory(new RenterFlagPermsListHolder(listing.shopId(), regionId, cat.name()), 54, "Renter Flags: " + cat.title);
        FlagGuiUtil.fill(inv);
        inv.setItem(45, FlagGuiUtil.button(Material.BARRIER, "Back", List.of("Return to categories")));

        Map<FlagGuiUtil.Category, List<String>> grouped = groupUnlocked(listing);
        List<String> flags = grouped.getOrDefault(cat, List.of());

        // Flags still stored as allowed but no longer unlocked in the config are not listed here.
        Set<String> allowedFlags = allowed.listAllowed(listing.shopId(), regionId);

        int slot = 0;
        for (String f : flags) {
            if (slot >= 45) break;

            // This local boolean shadows the repository field inside the loop.
            boolean allowed = allowedFlags.contains(f);
            ItemStack it = FlagGuiUtil.button(
                    allowed ? Material.LIME_DYE : Material.GRAY_DYE,
                    (allowed ? "§a" : "§7") + f,
                    List.of("Allowed: " + (allowed ? "YES" : "NO"), "Click to toggle")
            );
            tag(it, keyFlag, f);
            inv.setItem(slot++, it);
        }

        p.openInventory(inv);
    }

    /**
     * Looks up the settings group by the listing's flag group id. A missing group gives an empty
     * set, so every category list is empty. Each category is given its own list before grouping,
     * so grouped.get(c) finds a list for any category that categorize returns. Each list is sorted
     * case-insensitively, e.g. "pvp", "Build", "chest" become Build, chest, pvp.
     */
    private Map<FlagGuiUtil.Category, List<String>> groupUnlocked(Listing listing) {
        NRMConfig.SettingsGroup fg = config.settingsGroups().get(listing.flagGroupId());
        Set<String> unlocked = fg != null ? fg.unlockedFlags() : Set.of();

        Map<FlagGuiUtil.Category, List<String>> grouped = new EnumMap<>(FlagGuiUtil.Category.class);
        for (FlagGuiUtil.Category c : FlagGuiUtil.Category.values()) grouped.put(c, new ArrayList<>());

        for (String f : unlocked) {
            FlagGuiUtil.Category c = FlagGuiUtil.categorize(f);
            grouped.get(c).add(f);
        }
        for (FlagGuiUtil.Category c : grouped.keySet()) {
            grouped.get(c).sort(String.CASE_INSENSITIVE_ORDER);
        }
        return grouped;
    }

    /**
     * Grants the owner, as AccessService decides, or anyone with the nrm.admin.use permission. A
     * null listing is always refused.
     */
    private boolean checkAccess(Player p, Listing listing) {
        if (listing == null) return false;
        return access.isOwner(listing, p.getUniqueId()) || p.hasPermission("nrm.admin.use");
    }

    /**
     * Map item named with the region id and tagged with that id, which the region-menu click reads
     * back.
     */
    private ItemStack regionButton(String listingId, String regionId, String kind) {
        ItemStack it = FlagGuiUtil.button(Material.MAP, regionId, List.of(
                "Type: " + kind,
                "Click to configure"
        ));
        tag(it, keyRegion, regionId);
        return it;
    }

    /**
     * Items with no meta are left untagged. Bukkit's getItemMeta returns a copy, so setItemMeta is
     * needed for the tag to stick.
     */
    private void tag(ItemStack it, NamespacedKey key, String value) {
        if (it == null) return;
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return;
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
        it.setItemMeta(meta);
    }

    /**
     * Returns null when the item, its meta or the key is missing, which the click handler treats
     * as a non-button.
     */
    private String readPdc(ItemStack it, NamespacedKey key) {
        if (it == null) return null;
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return null;
        return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }
}
