/*
 * Lets a renter view and change WorldGuard flag overrides for a rented sub-lease through three
 * chest menus: the categories, the flags of one category, and a paged editor for list-valued
 * flags. Each menu's InventoryHolder carries the contract id, plus category, flag and page where
 * needed, and onClick looks the sub-lease up again from that on every click. An edit is written to
 * the renter override repository, then applyRegionFlags pushes the combined flags onto the region,
 * and then the menu is reopened. Free-text values go through WizardInputService's anvil prompt.
 * pendingReturn and pendingSetList remember which menu to reopen when a prompt is closed without
 * confirming.
 */
package cc.garnorel.nrm.gui.rental;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.gui.util.FlagGuiUtil;
import cc.garnorel.nrm.gui.util.FlagGuiUtil.FlagType;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.market.SubLeaseService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.RenterFlagOverride;
import cc.garnorel.nrm.model.SubLease;
import cc.garnorel.nrm.model.SubLeaseRegion;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.store.repo.FlagOverrideRepository;
import cc.garnorel.nrm.store.repo.RenterFlagAllowedRepository;
import cc.garnorel.nrm.store.repo.RenterFlagOverrideRepository;
import cc.garnorel.nrm.util.SchedulerCompat;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import java.time.Instant;
import java.util.EnumMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Renter flag editor GUI.
 *
 * - Categories -> Flag list -> Clear/Edit
 * - Effective: Renter Override > Owner Override > Baseline > INHERIT (baseline flags are locked)
 */
public final class RenterFlagsGuiService implements Listener {
    private final Plugin plugin;
    /**
     * Replaced whole by setConfig; it is volatile so a replacement made on another thread is seen
     * by the next baselineFlags read.
     */
    private volatile NRMConfig config;

    private final ListingService listings;
    private final SubLeaseService subleases;
    private final RenterFlagOverrideRepository renterOverrides;
    private final RenterFlagAllowedRepository renterAllowed;
    private final FlagOverrideRepository ownerOverrides;
    private final WorldGuardFacade wg;

    private final WizardInputService input;

    /**
     * These persistent-data keys tag menu items with the category name, flag key or list entry
     * they stand for. readPdc reads them back on click, and untagged items such as filler give
     * null, so clicks on them are ignored.
     */
    private final NamespacedKey keyCategory;
    private final NamespacedKey keyFlag;
    private final NamespacedKey keyEntry;

    /**
     * Per-player record of the menu to reopen if an anvil prompt is closed without confirming.
     * Entries are set just before promptText and removed in onClose or on quit; onClose checks
     * pendingSetList first.
     */
    private final java.util.Map<java.util.UUID, ReturnTarget> pendingReturn = new ConcurrentHashMap<>();
    private final java.util.Map<java.util.UUID, SetListReturn> pendingSetList = new ConcurrentHashMap<>();

    public RenterFlagsGuiService(
            Plugin plugin,
            NRMConfig config,
            ListingService listings,
            SubLeaseService subleases,
            RenterFlagOverrideRepository renterOverrides,
            RenterFlagAllowedRepository renterAllowed,
            FlagOverrideRepository ownerOverrides,
            WorldGuardFacade wg
    ) {
        this.plugin = plugin;
        this.config = config;
        this.listings = listings;
        this.subleases = subleases;
        this.renterOverrides = renterOverrides;
        this.renterAllowed = renterAllowed;
        this.ownerOverrides = ownerOverrides;
        this.wg = wg;
        this.input = new WizardInputService(plugin);

        this.keyCategory = new NamespacedKey(plugin, "nrm_renter_cat");
        this.keyFlag = new NamespacedKey(plugin, "nrm_renter_flag");
        this.keyEntry = new NamespacedKey(plugin, "nrm_renter_entry");
    }

    public void setConfig(NRMConfig cfg) {
        this.config = cfg;
    }

    /**
     * The contract must exist in SubLeaseService; otherwise the player gets a message and no menu
     * opens.
     */
    public void open(Player p, long contractId) {
        SubLease s = subleases.getById(contractId);
        if (s == null) {
            p.sendMessage(I18n.t("§cNo active rental."));
            return;
        }
        openCategories(p, s);
    }

    // Anvil support
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPrepareAnvil(PrepareAnvilEvent e) {
        input.handlePrepareAnvil(e);
    }

    // Anvil support
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onAnvilClick(InventoryClickEvent e) {
        input.handleClick(e);
    }

    // Anvil support
    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        input.handleClose(e);
        if (e.getPlayer() instanceof Player p) {
            // Only a prompt that was dismissed without confirming leads back to a menu here. After
            // a confirm, the submit callback reopens the menu itself.
            if (input.wasRecentPromptConfirm(p)) return;
            if (!input.wasRecentPromptClose(p)) return;

            // A set-list return takes precedence over a flag-list return, and removing the entry
            // makes the reopen happen once.
            SetListReturn sl = pendingSetList.remove(p.getUniqueId());
            if (sl != null) {
                SubLease s = subleases.getById(sl.contractId());
                if (s != null) {
                    // The reopen is scheduled on the player's entity scheduler rather than opening
                    // an inventory inside the close event.
                    SchedulerCompat.runEntity(p, plugin, () -> openSetListEditor(p, s, sl.categoryId(), sl.flagKey(), sl.page()));
                }

                return;
            }

            ReturnTarget rt = pendingReturn.remove(p.getUniqueId());
            if (rt != null) {
                SubLease s = subleases.getById(rt.contractId());
                if (s != null) {
                    SchedulerCompat.runEntity(p, plugin, () -> openFlagList(p, s, rt.categoryId()));
                }
            }
        }
    }

    @EventHandler
    public void onQuit(org.bukkit.event.player.PlayerQuitEvent e) {
        // Dropping both return targets on quit keeps stale menu state from outliving the session.
        java.util.UUID id = e.getPlayer().getUniqueId();
        pendingReturn.remove(id);
        pendingSetList.remove(id);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;


        // While an anvil prompt is open, every click goes to the prompt and the menu logic below
        // never sees it.
        if (input.isPrompting(p)) {
            input.handleClick(e);
            return;
        }

        InventoryHolder holder = e.getInventory().getHolder();
        if (holder instanceof RenterFlagsCategoryHolder h) {
            // Cancelling keeps players from taking or moving the menu items.
            e.setCancelled(true);
            SubLease s = subleases.getById(h.contractId());
            if (s == null) {
                p.closeInventory();
                return;
            }
            // Slot 26 holds the barrier button, which closes the menu.
            if (e.getRawSlot() == 26) {
                p.closeInventory();
                return;
            }

            String catId = readPdc(e.getCurrentItem(), keyCategory);
            if (catId == null) return;
            openFlagList(p, s, catId);
            return;
        }

        if (holder instanceof RenterFlagsListHolder h) {
            e.setCancelled(true);
            SubLease s = subleases.getById(h.contractId());
            if (s == null) {
                p.closeInventory();
                return;
            }

            // Slot 45 is the Back button, which returns to the category menu.
            if (e.getRawSlot() == 45) {
                openCategories(p, s);
                return;
            }

            String flagKey = readPdc(e.getCurrentItem(), keyFlag);
            if (flagKey == null) return;

            // locked
            if (baselineFlags(s).containsKey(flagKey)) {
                p.sendMessage(I18n.t("§cThat flag is locked by the baseline preset."));
                return;
            }

            // Shift-click drops the renter override and passes the key, so its region value is
            // cleared before the reapply.
            if (e.isShiftClick()) {
                renterOverrides.remove(s.id(), s.subRegionId(), flagKey);
                applyRegionFlags(s, flagKey);
                openFlagList(p, s, h.categoryId());
                return;
            }

            var f = wg.resolveFlag(flagKey);
            FlagType type = FlagGuiUtil.typeOf(f);

            if (type == FlagType.STATE) {
                String cur = renterOverrides.listMap(s.id(), s.subRegionId()).get(flagKey);
                // STATE flags cycle on each click. No override becomes allow, allow becomes deny,
                // and deny or any other stored value removes the override, e.g. deny → null → key
                // cleared from the region.
                String next = cur == null ? "allow" : (cur.equalsIgnoreCase("allow") ? "deny" : null);
                if (next == null) renterOverrides.remove(s.id(), s.subRegionId(), flagKey);
                else renterOverrides.upsert(new RenterFlagOverride(s.id(), s.subRegionId(), flagKey, next, Instant.now()));

                applyRegionFlags(s, next == null ? flagKey : null);
                openFlagList(p, s, h.categoryId());
                return;
            }

            if (type == FlagType.LOCATION) {
                // LOCATION stores the player's position at click time as the value, with no
                // prompt.
                String loc = FlagGuiUtil.formatLocationValue(p);
                renterOverrides.upsert(new RenterFlagOverride(s.id(), s.subRegionId(), flagKey, loc, Instant.now()));
                applyRegionFlags(s);
                openFlagList(p, s, h.categoryId());
                return;
            }

            if (type == FlagType.SET) {
                openSetListEditor(p, s, h.categoryId(), flagKey, 0);
                return;
            }

            // edit inputs
            pendingSetList.remove(p.getUniqueId());
            pendingReturn.put(p.getUniqueId(), new ReturnTarget(s.id(), h.categoryId()));
            input.promptText(
                    p,
                    "Set Flag: " + flagKey,
                    "",
                    v -> {
                        // Input is trimmed before checking. INT takes an optional minus and digits
                        // ("-5" passes, "5.0" fails). DOUBLE needs digits before any point ("0.5"
                        // passes, ".5" fails). BOOLEAN takes true or false in any case, and other
                        // types take any non-blank text.
                        String t = v == null ? "" : v.trim();
                        if (t.isBlank()) return false;
                        if (type == FlagType.INT) return t.matches("-?\\d+");
                        if (type == FlagType.DOUBLE) return t.matches("-?\\d+(\\.\\d+)?");
                        if (type == FlagType.BOOLEAN) return t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false");
                        return true;
                    },
                    raw -> {
                        renterOverrides.upsert(new RenterFlagOverride(s.id(), s.subRegionId(), flagKey, raw.trim(), Instant.now()));
                        applyRegionFlags(s);
                        openFlagList(p, s, h.categoryId());
                    }
            );
            return;
        }

        if (holder instanceof RenterFlagsSetListHolder setListHolder) {
            e.setCancelled(true);
            SubLease s = subleases.getById(setListHolder.contractId());
            if (s == null) {
                p.closeInventory();
                return;
            }

            // The control row holds 45 back, 47 previous, 49 add, 51 next and 53 clear.
            // openSetListEditor clamps the page, so previous on page 0 just redraws page 0.
            if (e.getRawSlot() == 45) {
                openFlagList(p, s, setListHolder.categoryId());
                return;
            }
            if (e.getRawSlot() == 47) {
                openSetListEditor(p, s, setListHolder.categoryId(), setListHolder.flagKey(), setListHolder.page() - 1);
                return;
            }
            if (e.getRawSlot() == 51) {
                openSetListEditor(p, s, setListHolder.categoryId(), setListHolder.flagKey(), setListHolder.page() + 1);
                return;
            }
            if (e.getRawSlot() == 53) {
                // Clearing removes the whole list override; the key is passed on so the region
                // value is cleared too.
                renterOverrides.remove(s.id(), s.subRegionId(), setListHolder.flagKey());
                applyRegionFlags(s, setListHolder.flagKey());
                openSetListEditor(p, s, setListHolder.categoryId(), setListHolder.flagKey(), setListHolder.page());
                return;
            }

            if (e.getRawSlot() == 49) {
                // The page is remembered so that closing the prompt returns to the same page.
                pendingSetList.put(p.getUniqueId(), new SetListReturn(s.id(), setListHolder.categoryId(), setListHolder.flagKey(), setListHolder.page()));
                input.promptText(
                        p,
                        "Add Entry",
                        "",
                        v -> v != null && !v.trim().isBlank(),
                        raw -> {
                            // The list is read again when the entry is submitted, not when the
                            // prompt opened. The new trimmed entry is appended at the end with no
                            // duplicate check here.
                            java.util.List<String> updatedItems = FlagGuiUtil.parseList(renterOverrides.listMap(s.id(), s.subRegionId()).get(setListHolder.flagKey()));
                            updatedItems.add(raw.trim());
                            renterOverrides.upsert(new RenterFlagOverride(s.id(), s.subRegionId(), setListHolder.flagKey(), FlagGuiUtil.joinList(updatedItems), Instant.now()));
                            applyRegionFlags(s);
                            openSetListEditor(p, s, setListHolder.categoryId(), setListHolder.flagKey(), setListHolder.page());
                        }
                );
                return;
            }

            // remove entry
            if (e.getRawSlot() >= 0 && e.getRawSlot() < 45) {
                ItemStack it = e.getCurrentItem();
                if (it == null || it.getType().isAir()) return;
                String entry = readPdc(it, keyEntry);
                if (entry == null || entry.isBlank()) return;

                java.util.List<String> items = FlagGuiUtil.parseList(renterOverrides.listMap(s.id(), s.subRegionId()).get(setListHolder.flagKey()));
                // Removal ignores case and drops every matching entry, so clicking "Steve" also
                // removes "steve".
                items.removeIf(x -> x.equalsIgnoreCase(entry));
                String next = FlagGuiUtil.joinList(items);

                // An emptied list removes the override instead of storing an empty value, and the
                // key is then cleared from the region.
                if (next.isBlank()) renterOverrides.remove(s.id(), s.subRegionId(), setListHolder.flagKey());
                else renterOverrides.upsert(new RenterFlagOverride(s.id(), s.subRegionId(), setListHolder.flagKey(), next, Instant.now()));

                applyRegionFlags(s, next.isBlank() ? setListHolder.flagKey() : null);
                openSetListEditor(p, s, setListHolder.categoryId(), setListHolder.flagKey(), setListHolder.page());
            }
        }
    }

    private void openCategories(Player p, SubLease s) {
        Inventory inv = I18n.createInventory(new RenterFlagsCategoryHolder(s.id(), s.subRegionId()), 27, "Rental Flags");
        FlagGuiUtil.fill(inv);
        inv.setItem(26, FlagGuiUtil.button(Material.BARRIER, "Back", java.util.List.of("Close")));

        var grouped = groupVisibleForRenter(s);

        int slot = 10;
        // Categories are taken in enum order, and each one gets a button with its flag count,
        // including categories with zero flags.
        for (FlagGuiUtil.Category c : FlagGuiUtil.Category.values()) {
            java.util.List<String> flags = grouped.getOrDefault(c, java.util.List.of());
            // Categories fill slots 10–17, so all eight are shown and any later ones are
            // dropped.
            if (slot >= 18) break;
            ItemStack it = FlagGuiUtil.button(c.icon, c.title, java.util.List.of("Flags: " + flags.size(), "Click to open"));
            tag(it, keyCategory, c.name());
            inv.setItem(slot++, it);
        }

        p.openInventory(inv);
    }

    private void openFlagList(Player p, SubLease s, String categoryId) {
        // An unknown category id, for which safeValue gives null, opens nothing.
        FlagGuiUtil.Category cat = FlagGuiUtil.Category.safeValue(categoryId);
        if (cat == null) return;

        Inventory inv = I18n.createInventory(new RenterFlagsListHolder(s.id(), s.subRegionId(), categoryId), 54, "Rental Flags: " + cat.title);
        FlagGuiUtil.fill(inv);
        inv.setItem(45, FlagGuiUtil.button(Material.BARRIER, "Back", java.util.List.of("Return to categories")));

        Listing listing = listings.getByShopId(s.shopId());

        var baseline = baselineFlags(s);

        // Owner overrides are keyed by shop id and sub-region; without a listing there are none.
        java.util.Map<String, String> owner = listing == null ? java.util.Map.of() : ownerOverrides.listMap(listing.shopId(), s.subRegionId());
        var renter = renterOverrides.listMap(s.id(), s.subRegionId());

        java.util.List<String> flags = groupVisibleForRenter(s).getOrDefault(cat, java.util.List.of());
        int slot = 0;

        for (String flag : flags) {
            // Flags fill slots 0–44 only, since slot 45 holds Back, so any flags past the 45th in
            // a category are not shown.
            if (slot >= 45) break;

            String r = renter.get(flag);
            String o = owner.get(flag);
            String b = baseline.get(flag);

            // Example: renter unset, owner "deny" and baseline unset give Effective deny with
            // Source Owner. With all three unset, the item shows INHERIT.
            String effective = r != null ? r : (o != null ? o : (b != null ? b : "INHERIT"));
            String source = r != null ? "Renter" : (o != null ? "Owner" : (b != null ? "Baseline" : "Inherited"));

            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add("Override: " + (r == null ? "INHERIT" : r));
            lore.add("Effective: " + effective);
            lore.add("Source: " + source);

            boolean locked = baseline.containsKey(flag);
            if (locked) lore.add("Locked: Baseline");
            else {
                lore.add("Click: edit");
                lore.add("Shift-click: clear");
            }

            Material mat = locked ? Material.GRAY_DYE : Material.NAME_TAG;
            String name = locked ? ("§8[LOCKED] §7" + flag) : flag;

            ItemStack it = FlagGuiUtil.button(mat, name, lore);
            tag(it, keyFlag, flag);
            inv.setItem(slot++, it);
        }

        p.openInventory(inv);
    }

    private void openSetListEditor(Player p, SubLease s, String categoryId, String flagKey, int page) {
        java.util.List<String> entries = FlagGuiUtil.parseList(renterOverrides.listMap(s.id(), s.subRegionId()).get(flagKey));
        int pageSize = 45;
        // Example: 46 entries give maxPage (46-1)/45 = 1, where page 0 shows entries 0–44 and page
        // 1 shows entry 45. No entries give maxPage 0, and a requested page of -1 is clamped to 0.
        int maxPage = entries.isEmpty() ? 0 : (entries.size() - 1) / pageSize;
        int safePage = Math.max(0, Math.min(page, maxPage));
        int start = safePage * pageSize;
        int end = Math.min(entries.size(), start + pageSize);

        // the holder keeps the clamped page so prev/next always move from the shown page
        Inventory inv = I18n.createInventory(new RenterFlagsSetListHolder(s.id(), s.subRegionId(), categoryId, flagKey, safePage), 54, "Rental List: " + flagKey);
        FlagGuiUtil.fill(inv);

        inv.setItem(45, FlagGuiUtil.button(Material.BARRIER, "Back", java.util.List.of("Return to flags")));
        inv.setItem(47, FlagGuiUtil.button(Material.ARROW, "Prev Page", java.util.List.of("Previous entries")));
        inv.setItem(49, FlagGuiUtil.button(Material.ANVIL, "Add Entry", java.util.List.of("Add list entry")));
        inv.setItem(51, FlagGuiUtil.button(Material.ARROW, "Next Page", java.util.List.of("More entries")));
        inv.setItem(53, FlagGuiUtil.button(Material.RED_CONCRETE, "Clear Override", java.util.List.of("Set to INHERIT")));

        int slot = 0;
        // Entries are laid out from slot 0, at most 45 of them, below the control row that starts
        // at 45.
        for (int i = start; i < end; i++) {
            String entry = entries.get(i);
            ItemStack it = FlagGuiUtil.button(Material.PAPER, entry, java.util.List.of("Click to remove"));
            tag(it, keyEntry, entry);
            inv.setItem(slot++, it);
        }

        p.openInventory(inv);
    }

    // ===== helpers =====

    private java.util.Map<FlagGuiUtil.Category, java.util.List<String>> groupVisibleForRenter(SubLease s) {
        // Without a listing the map is empty, so every category shows zero flags and every flag
        // list is empty.
        Listing listing = listings.getByShopId(s.shopId());
        if (listing == null) return java.util.Map.of();

        java.util.Set<String> allowedSet = renterAllowed.listAllowed(listing.shopId(), s.subRegionId());
        var baseline = baselineFlags(s);

        // renters should only see allowed flags + baseline
        java.util.Set<String> all = new java.util.LinkedHashSet<>();
        all.addAll(allowedSet);
        all.addAll(baseline.keySet());

        // Every category starts with an empty list, so the get below never returns null and
        // callers can show zero counts. The LinkedHashSet above keeps a baseline key that is also
        // allowed from appearing twice.
        var grouped = new EnumMap<FlagGuiUtil.Category, java.util.List<String>>(FlagGuiUtil.Category.class);
        for (FlagGuiUtil.Category c : FlagGuiUtil.Category.values()) grouped.put(c, new java.util.ArrayList<>());

        for (String flag : all) {
            grouped.get(FlagGuiUtil.categorize(flag)).add(flag);
        }
        for (FlagGuiUtil.Category c : grouped.keySet()) {
            grouped.get(c).sort(String.CASE_INSENSITIVE_ORDER);
        }
        return grouped;
    }

    private java.util.Map<String, String> baselineFlags(SubLease s) {
        Listing listing = listings.getByShopId(s.shopId());
        if (listing == null) return java.util.Map.of();
        NRMConfig.SettingsGroup fg = config.settingsGroups().get(listing.flagGroupId());
        // A missing listing, settings group or baseline map all give an empty map, meaning no flag
        // is locked.
        return fg != null && fg.baselineFlags() != null ? fg.baselineFlags() : java.util.Map.of();
    }

    private void applyRegionFlags(SubLease s) {
        applyRegionFlags(s, null);
    }

    /** clearedKey, when not null, is a key whose override was just removed. */
    private void applyRegionFlags(SubLease s, String clearedKey) {
        Listing listing = listings.getByShopId(s.shopId());
        if (listing == null) return;

        String worldName = listing.world();
        // A sub-lease region record that names its own world takes precedence over the listing's
        // world.
        if (s.subRegionId() != null) {
            SubLeaseRegion sr = listings.subleaseRegions().getByRegionId(s.subRegionId()).orElse(null);
            if (sr != null && sr.world() != null) worldName = sr.world();
        }

        World w = worldName == null ? null : Bukkit.getWorld(worldName);
        // Nothing is applied when there is no world name or no loaded world of that name.
        if (w == null) return;

        // The reapply pass no longer manages a cleared key, so its region value is cleared here.
        if (clearedKey != null) wg.clearFlag(w, s.subRegionId(), clearedKey);
        // Clearing comes before applyAllFlags, so a value that pass writes for the same key is
        // kept.
        listings.applyAllFlags(w, s.subRegionId(), listing.shopId(), listing.flagGroupId());
    }

    private void tag(ItemStack it, NamespacedKey key, String value) {
        // Items without meta are left untagged, and clicks on them then read back null.
        if (it == null) return;
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return;
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
        // The meta must be written back because getItemMeta hands out a copy.
        it.setItemMeta(meta);
    }

    private String readPdc(ItemStack it, NamespacedKey key) {
        if (it == null) return null;
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return null;
        return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /**
     * ReturnTarget and SetListReturn are the menu positions stored in pendingReturn and
     * pendingSetList for reopening after a dismissed prompt.
     */
    private record ReturnTarget(long contractId, String categoryId) {}
    private record SetListReturn(long contractId, String categoryId, String flagKey, int page) {}
}
