/*
 * Drives a chest-menu chain for editing a shop listing's per-region flag overrides: a region
 * picker leads to a category menu, then a flag list, and list-valued flags open a separate paged
 * entry editor. Each screen is identified by its inventory holder, and each clickable item carries
 * its region, category, flag or entry id in a persistent data tag, so click handling reads its
 * state back from the holder and the clicked item. Writes go through
 * ListingService.setFlagOverride; reads come from FlagOverrideRepository and the current config's
 * settings group. Free-text values come from anvil prompts, and two per-player maps record which
 * screen to reopen when a prompt is closed without confirming.
 */
package cc.garnorel.nrm.gui.manage;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.gui.util.FlagGuiUtil;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.AccessService;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.SubLeaseRegion;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.store.repo.FlagOverrideRepository;
import cc.garnorel.nrm.store.repo.SubLeaseRegionRepository;
import cc.garnorel.nrm.util.SchedulerCompat;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import com.sk89q.worldguard.protection.flags.Flag;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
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
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Flag overrides GUI with state cycling, list editors and anvil inputs for value flags.
 *
 * <p>Owns listener for flags GUI and anvil input flows. Reads overrides from {@link FlagOverrideRepository},
 * applies them via {@link ListingService}, and returns users back to {@link ManageService}.
 *
 * <p>Listeners: {@link PrepareAnvilEvent}, {@link InventoryClickEvent}, {@link InventoryCloseEvent}, {@link PlayerQuitEvent}.
 */
public final class FlagsGuiService implements Listener {

  /**
   * Where to reopen the flag list when a value prompt from promptValueInput is dismissed.
   */
  private record ReturnTarget(String listingId, String regionId, String categoryId) {}
  /**
   * Where to reopen the set-list editor when an Add Entry prompt is dismissed.
   */
  private record SetListReturn(String listingId, String regionId, String categoryId, String flagKey) {}

  private final Plugin plugin;
  /**
   * Volatile because setConfig may swap it while menus are open; every lookup reads the current
   * reference, so a reload shows up on the next menu open or click.
   */
  private volatile NRMConfig config;
  private final ListingService listings;
  private final FlagOverrideRepository overrides;
  private final SubLeaseRegionRepository subleaseRegions;
  private final WorldGuardFacade wg;
  private final AccessService access;

  /**
   * Prompt service owned by this listener; its prompting state and recent confirm/close flags
   * decide what onClose does.
   */
  private final WizardInputService input;
  /**
   * Keyed by player UUID; entries are removed when consumed by onClose or when the player quits.
   */
  private final Map<UUID, ReturnTarget> pendingReturn = new ConcurrentHashMap<>();
  private final Map<UUID, SetListReturn> pendingSetListReturn = new ConcurrentHashMap<>();
  /**
   * Set after construction; while null, Back in the region picker just closes the inventory.
   */
  private ManageService manageService;

  /**
   * Tag keys stamped on buttons when menus are built and read back by readPdc in onClick, so
   * clicks never depend on display names or slot positions.
   */
  private final NamespacedKey keyRegion;
  private final NamespacedKey keyCategory;
  private final NamespacedKey keyFlag;
  private final NamespacedKey keyEntry;

  public FlagsGuiService(
      Plugin plugin,
      NRMConfig config,
      ListingService listings,
      FlagOverrideRepository overrides,
      WorldGuardFacade wg,
      AccessService access,
      SubLeaseRegionRepository subleaseRegions
  ) {
    this.plugin = plugin;
    this.config = config;
    this.listings = listings;
    this.overrides = overrides;
    this.wg = wg;
    this.access = access;
    this.subleaseRegions = subleaseRegions;
    this.input = new WizardInputService(plugin);
    this.keyRegion = new NamespacedKey(plugin, "nrm_flags_region");
    this.keyCategory = new NamespacedKey(plugin, "nrm_flags_category");
    this.keyFlag = new NamespacedKey(plugin, "nrm_flags_flag");
    this.keyEntry = new NamespacedKey(plugin, "nrm_flags_entry");
  }

  /** Replaces config used for allowed/locked flag lists. Thread-safe via volatile write. */
  public void setConfig(NRMConfig cfg) {
    this.config = cfg;
  }

  public void setManageService(ManageService manageService) {
    this.manageService = manageService;
  }

  /** Opens flag editor starting at region picker. */
  public void open(Player player, Listing listing) {
    openRegionPicker(player, listing);
  }

  private void openRegionPicker(Player player, Listing listing) {
    // The holder keeps only the shop id; onClick re-fetches the listing on every click, so a
    // listing deleted meanwhile makes checkAccess close the menu.
    Inventory inv = I18n.createInventory(new FlagsRegionHolder(listing.shopId()), 27, "Flags: Region Select");
    FlagGuiUtil.fill(inv);
    inv.setItem(18, FlagGuiUtil.button(Material.BARRIER, "Back", List.of("Return to Shop Manage")));

    // Main region goes in slot 10 when set, then sub-regions until slot 16. With a main region at
    // most six sub-regions fit (11–16); without one, seven (10–16).
    int slot = 10;
    if (listing.regionId() != null) {
      inv.setItem(slot++, regionButton("Main Region", listing.shopId(), listing.regionId()));
    }
    if (subleaseRegions != null) {
      for (SubLeaseRegion sr : subleaseRegions.listByShopId(listing.shopId())) {
        if (slot >= 17) break;
        inv.setItem(slot++, regionButton("Sub-Region", listing.shopId(), sr.regionId()));
      }
    }
    player.openInventory(inv);
  }

  private ItemStack regionButton(String kind, String listingId, String regionId) {
    // Number of stored overrides for this listing and region, shown in the button lore.
    int count = overrides.count(listingId, regionId);
    ItemStack it = FlagGuiUtil.button(Material.MAP, regionId,
        List.of("Type: " + kind, "Overrides: " + count, "Click to edit"));
    ItemMeta meta = it.getItemMeta();
    if (meta != null) {
      meta.getPersistentDataContainer().set(keyRegion, PersistentDataType.STRING, regionId);
      it.setItemMeta(meta);
    }
    return it;
  }

  private void openCategoryMenu(Player p, Listing listing, String regionId) {
    Inventory inv = I18n.createInventory(new FlagsCategoryHolder(listing.shopId(), regionId), 27, "Flags: Categories");
    FlagGuiUtil.fill(inv);
    inv.setItem(18, FlagGuiUtil.button(Material.BARRIER, "Back", List.of("Return to Region Select")));

    // Uses the same grouping as openFlagList, so a category's count matches the flags listed there
    // (the list itself shows at most 45).
    Map<FlagGuiUtil.Category, List<String>> grouped = groupVisibleFlags(listing);
    int slot = 10;
    for (FlagGuiUtil.Category c : FlagGuiUtil.Category.values()) {
      List<String> flags = grouped.getOrDefault(c, List.of());
      // The 8 categories fill slots 10–17, in enum order.
      if (slot >= 18) break;
      inv.setItem(slot++, categoryButton(c, flags.size()));
    }
    p.openInventory(inv);
  }

  private ItemStack categoryButton(FlagGuiUtil.Category c, int count) {
    ItemStack it = FlagGuiUtil.button(c.icon, c.title, List.of("Flags: " + count, "Click to open"));
    ItemMeta meta = it.getItemMeta();
    if (meta != null) {
      // Stores the enum constant name; Category.safeValue turns it back into a category on click.
      meta.getPersistentDataContainer().set(keyCategory, PersistentDataType.STRING, c.name());
      it.setItemMeta(meta);
    }
    return it;
  }

  private void openFlagList(Player p, Listing listing, String regionId, FlagGuiUtil.Category cat) {
    Inventory inv = I18n.createInventory(new FlagsListHolder(listing.shopId(), regionId, cat.name()), 54, "Flags: " + cat.title);
    FlagGuiUtil.fill(inv);

    // Back + Clear
    inv.setItem(45, FlagGuiUtil.button(Material.BARRIER, "Back", List.of("Return to Categories")));
    inv.setItem(53, FlagGuiUtil.button(Material.RED_CONCRETE, "Clear Overrides", List.of("Clear all overrides in this region")));

    // Baseline and unlocked sets come from the listing's flag group in config, while overrides
    // come from the repository keyed by shop id and region.
    Map<String, String> baseline = baselineFlags(listing.flagGroupId());
    Map<String, String> ov = overrides.listMap(listing.shopId(), regionId);
    Set<String> unlocked = unlockedFlags(listing.flagGroupId());

    List<String> flags = groupVisibleFlags(listing).getOrDefault(cat, List.of());
    int slot = 0;
    for (String flag : flags) {
      // Only the first 45 flags of a category fit in slots 0–44; the bottom row is reserved for
      // Back (45) and Clear (53).
      if (slot >= 45) break;
      Flag<?> f = wg.resolveFlag(flag);
      FlagGuiUtil.FlagType type = FlagGuiUtil.typeOf(f);
      // A baseline flag counts as locked even if it is also unlocked; editing needs the flag
      // unlocked and absent from the baseline.
      boolean locked = baseline.containsKey(flag);
      boolean canEdit = unlocked.contains(flag) && !locked;
      inv.setItem(slot++, flagItem(flag, type, baseline, ov, locked, canEdit));
    }

    p.openInventory(inv);
  }

  private ItemStack flagItem(String flag, FlagGuiUtil.FlagType type,
                             Map<String, String> baseline, Map<String, String> ov, boolean locked, boolean canEdit) {
    String overrideVal = ov.get(flag);
    String baselineVal = baseline.get(flag);
    String effective;
    String source;
    // Precedence is override, then baseline, then WorldGuard inheritance. Example: no override and
    // baseline "deny" gives Effective deny, Source Baseline.
    if (overrideVal != null) {
      effective = overrideVal;
      source = "Override";
    } else if (baselineVal != null) {
      effective = baselineVal;
      source = "Baseline";
    } else {
      effective = "INHERIT";
      source = "Inherited (WG)";
    }

    List<String> lore = new ArrayList<>();
    lore.add("Override: " + (overrideVal == null ? "INHERIT" : overrideVal));
    lore.add("Effective: " + effective);
    lore.add("Source: " + source);
    if (locked) {
      lore.add("Locked: Baseline");
    } else if (canEdit) {
      lore.addAll(editLoreFor(type));
    } else {
      lore.add("Locked: Not unlocked");
    }

    // Both locked and not-unlocked flags show as gray dye; only editable ones get a name tag.
    Material mat = locked ? Material.GRAY_DYE : (canEdit ? Material.NAME_TAG : Material.GRAY_DYE);
    String name = locked ? "§8[LOCKED] §7" + flag : flag;
    ItemStack it = FlagGuiUtil.button(mat, name, lore);
    ItemMeta meta = it.getItemMeta();
    if (meta != null) {
      // The flag key is tagged so the click handler can resolve the flag without parsing the
      // colored display name.
      meta.getPersistentDataContainer().set(keyFlag, PersistentDataType.STRING, flag);
      it.setItemMeta(meta);
    }
    return it;
  }

  /**
   * Intercepts anvil preparation for flag inputs.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void onPrepareAnvil(PrepareAnvilEvent e) {
    input.handlePrepareAnvil(e);
  }

  /**
   * Forwards clicks to the anvil input dispatcher.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void onAnvilClick(InventoryClickEvent e) {
    input.handleClick(e);
  }

  /**
   * Reopens parent GUI after anvil input closes or after canceled set edits.
   */
  @EventHandler
  public void onClose(InventoryCloseEvent e) {
    // Lets the prompt service record the close first, so the recent confirm/close checks below see
    // this close.
    input.handleClose(e);
    if (!(e.getPlayer() instanceof Player p)) return;
    // After a confirmed prompt the accept callback already reopens the right menu. Closing an
    // ordinary menu is not a recent prompt close, so it returns at the next check and leaves
    // pending targets in place.
    if (input.wasRecentPromptConfirm(p)) return;
    if (!input.wasRecentPromptClose(p)) return;

    // The set-list target is checked before the flag-list target and removed, so one dismissed
    // prompt reopens exactly one screen.
    SetListReturn sl = pendingSetListReturn.remove(p.getUniqueId());
    if (sl != null) {
      Listing listing = listings.getByShopId(sl.listingId());
      if (listing != null) {
        // Reopens through SchedulerCompat on the player's scheduler instead of directly inside the
        // close event handler.
        SchedulerCompat.runEntity(p, plugin, () -> openSetListEditor(p, listing, sl.regionId(), sl.categoryId(), sl.flagKey()));
      }
      return;
    }

    ReturnTarget rt = pendingReturn.remove(p.getUniqueId());
    if (rt == null) return;
    Listing listing = listings.getByShopId(rt.listingId());
    if (listing == null) return;
    // An unknown stored category id ends here without reopening anything.
    FlagGuiUtil.Category cat = FlagGuiUtil.Category.safeValue(rt.categoryId());
    if (cat == null) return;
    SchedulerCompat.runEntity(p, plugin, () -> openFlagList(p, listing, rt.regionId(), cat));
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent e) {
    // Drops both pending targets so a later close by a reconnected player cannot reopen a stale
    // screen.
    UUID id = e.getPlayer().getUniqueId();
    pendingReturn.remove(id);
    pendingSetListReturn.remove(id);
  }

  /**
   * Handles clicks in flag override inventories and anvil inputs.
   */
  @EventHandler
  public void onClick(InventoryClickEvent e) {
    if (!(e.getWhoClicked() instanceof Player p)) return;

    // While an anvil prompt is open, every click goes to the prompt service and the menu logic
    // below is skipped.
    if (input.isPrompting(p)) {
      input.handleClick(e);
      return;
    }

    if (e.getInventory().getHolder() instanceof FlagsRegionHolder regionHolder) {
      // Cancelled before the access check, so items cannot be taken out even when access is
      // refused.
      e.setCancelled(true);
      Listing listing = listings.getByShopId(regionHolder.listingId());
      if (!checkAccess(p, listing)) return;

      // Raw slot numbers index the top inventory first, so 18 is the Back button and clicks in the
      // player's own inventory never match it.
      if (e.getRawSlot() == 18) {
        if (manageService != null) manageService.open(p, listing);
        else p.closeInventory();
        return;
      }

      // Filler panes and empty slots carry no region tag and are ignored.
      String regionId = readPdc(e.getCurrentItem(), keyRegion);
      if (regionId == null) return;
      // The region id comes from an item tag, so ownership by this listing is checked again before
      // opening its categories.
      if (!listings.isListingRegion(regionHolder.listingId(), regionId)) {
        p.sendMessage(I18n.t("§cYou cannot edit flags for this region."));
        return;
      }
      openCategoryMenu(p, listing, regionId);
      return;
    }

    if (e.getInventory().getHolder() instanceof FlagsCategoryHolder categoryHolder) {
      e.setCancelled(true);
      Listing listing = listings.getByShopId(categoryHolder.listingId());
      if (!checkAccess(p, listing)) return;

      if (e.getRawSlot() == 18) {
        openRegionPicker(p, listing);
        return;
      }
      String catId = readPdc(e.getCurrentItem(), keyCategory);
      if (catId == null) return;
      FlagGuiUtil.Category cat = FlagGuiUtil.Category.safeValue(catId);
      if (cat == null) return;
      openFlagList(p, listing, categoryHolder.regionId(), cat);
      return;
    }

    if (e.getInventory().getHolder() instanceof FlagsListHolder listHolder) {
      e.setCancelled(true);
      Listing listing = listings.getByShopId(listHolder.listingId());
      if (!checkAccess(p, listing)) return;

      // Flag list layout: 0–44 flags, 45 Back, 53 Clear Overrides.
      if (e.getRawSlot() == 45) {
        openCategoryMenu(p, listing, listHolder.regionId());
        return;
      }
      if (e.getRawSlot() == 53) {
        // The override keys are read before removeAll so that each cleared key can also be cleared
        // on the WorldGuard region.
        Set<String> cleared = overrides.listMap(listHolder.listingId(), listHolder.regionId()).keySet();
        overrides.removeAll(listHolder.listingId(), listHolder.regionId());
        // If the world cannot be resolved, the stored overrides are still removed but the
        // WorldGuard region is left unchanged.
        World bw = resolveWorld(listing, listHolder.regionId());
        if (bw != null) {
          cleared.forEach(k -> wg.clearFlag(bw, listHolder.regionId(), k));
          // After clearing, the listing's flags for this region are re-applied from its flag
          // group.
          listings.applyAllFlags(bw, listHolder.regionId(), listHolder.listingId(), listing.flagGroupId());
        }
        openFlagList(p, listing, listHolder.regionId(), FlagGuiUtil.Category.safeValue(listHolder.categoryId()));
        p.sendMessage(I18n.t("§aCleared overrides for region §f" + listHolder.regionId()));
        return;
      }

      String flagKey = readPdc(e.getCurrentItem(), keyFlag);
      if (flagKey == null) return;
      // The baseline lock is re-checked here because the item's locked look is only display.
      if (baselineFlags(listing.flagGroupId()).containsKey(flagKey)) {
        p.sendMessage(I18n.t("§cThat flag is locked by the baseline preset."));
        return;
      }
      // Shift-click stores null, resetting any flag type to INHERIT.
      if (e.isShiftClick()) {
        listings.setFlagOverride(listHolder.listingId(), listHolder.regionId(), flagKey, null);
        openFlagList(p, listing, listHolder.regionId(), FlagGuiUtil.Category.safeValue(listHolder.categoryId()));
        return;
      }

      Flag<?> flag = wg.resolveFlag(flagKey);
      FlagGuiUtil.FlagType type = FlagGuiUtil.typeOf(flag);
      // Dispatch by type: state flags cycle, location flags take the player's position, set flags
      // open the entry editor, and all other types get an anvil prompt.
      if (type == FlagGuiUtil.FlagType.STATE) {
        cycleStateFlag(listHolder, flagKey, listing, p);
        openFlagList(p, listing, listHolder.regionId(), FlagGuiUtil.Category.safeValue(listHolder.categoryId()));
        return;
      }
      if (type == FlagGuiUtil.FlagType.LOCATION) {
        String locVal = FlagGuiUtil.formatLocationValue(p);
        listings.setFlagOverride(listHolder.listingId(), listHolder.regionId(), flagKey, locVal);
        p.sendMessage(I18n.t("§aFlag §f" + flagKey + "§a set to your location."));
        openFlagList(p, listing, listHolder.regionId(), FlagGuiUtil.Category.safeValue(listHolder.categoryId()));
        return;
      }
      if (type == FlagGuiUtil.FlagType.SET) {
        openSetListEditor(p, listing, listHolder.regionId(), listHolder.categoryId(), flagKey);
        return;
      }

      // Covers INT, DOUBLE, BOOLEAN and any other type not handled above.
      promptValueInput(p, listHolder, listing, flagKey, type);
    }

    // Entry editor layout: 0–44 entries, 45 Back, 47 Prev, 49 Add, 51 Next, 53 Clear Override.
    if (e.getInventory().getHolder() instanceof FlagsSetListHolder setListHolder) {
      e.setCancelled(true);
      Listing listing = listings.getByShopId(setListHolder.listingId());
      if (!checkAccess(p, listing)) return;

      if (e.getRawSlot() == 45) {
        openFlagList(p, listing, setListHolder.regionId(), FlagGuiUtil.Category.safeValue(setListHolder.categoryId()));
        return;
      }
      if (e.getRawSlot() == 47) {
        // The page may become -1 or run past the last page; openSetListEditor clamps it.
        openSetListEditor(p, listing, setListHolder.regionId(), setListHolder.categoryId(), setListHolder.flagKey(), setListHolder.page() - 1);
        return;
      }
      if (e.getRawSlot() == 51) {
        openSetListEditor(p, listing, setListHolder.regionId(), setListHolder.categoryId(), setListHolder.flagKey(), setListHolder.page() + 1);
        return;
      }
      if (e.getRawSlot() == 53) {
        listings.setFlagOverride(setListHolder.listingId(), setListHolder.regionId(), setListHolder.flagKey(), null);
        openSetListEditor(p, listing, setListHolder.regionId(), setListHolder.categoryId(), setListHolder.flagKey(), setListHolder.page());
        return;
      }
      if (e.getRawSlot() == 49) {
        // Recorded before prompting so that dismissing the anvil returns to this editor through
        // onClose.
        pendingSetListReturn.put(p.getUniqueId(),
            new SetListReturn(setListHolder.listingId(), setListHolder.regionId(), setListHolder.categoryId(), setListHolder.flagKey()));
        input.promptText(p, "Add Entry", "",
            s -> s != null && !s.trim().isBlank(),
            raw -> {
              // Rereads the stored value at confirm time rather than the one displayed, then
              // appends the trimmed input and saves the joined list.
              String curValue = overrides.get(setListHolder.listingId(), setListHolder.regionId(), setListHolder.flagKey());
              List<String> entryList = FlagGuiUtil.parseList(curValue);
              entryList.add(raw.trim());
              listings.setFlagOverride(setListHolder.listingId(), setListHolder.regionId(), setListHolder.flagKey(), FlagGuiUtil.joinList(entryList));
              openSetListEditor(p, listing, setListHolder.regionId(), setListHolder.categoryId(), setListHolder.flagKey(), setListHolder.page());
            });
        return;
      }
      // Only entry slots 0–44 remove entries; other bottom-row slots and the player inventory are
      // ignored.
      if (e.getRawSlot() < 0 || e.getRawSlot() >= 45) return;
      ItemStack it = e.getCurrentItem();
      if (it == null || it.getType().isAir()) return;
      String entry = readPdc(it, keyEntry);
      // Filler panes carry no entry tag, so they stop here.
      if (entry == null || entry.isBlank()) return;
      String cur = overrides.get(setListHolder.listingId(), setListHolder.regionId(), setListHolder.flagKey());
      List<String> items = FlagGuiUtil.parseList(cur);
      // Removes every entry equal to the clicked one ignoring case. Example: [Foo, foo, bar] with
      // "foo" clicked becomes [bar].
      items.removeIf(s -> s.equalsIgnoreCase(entry));
      String next = FlagGuiUtil.joinList(items);
      // An empty list is stored as null, so the override is removed instead of being kept as an
      // empty string.
      if (next.isBlank()) listings.setFlagOverride(setListHolder.listingId(), setListHolder.regionId(), setListHolder.flagKey(), null);
      else listings.setFlagOverride(setListHolder.listingId(), setListHolder.regionId(), setListHolder.flagKey(), next);
      openSetListEditor(p, listing, setListHolder.regionId(), setListHolder.categoryId(), setListHolder.flagKey(), setListHolder.page());
    }
  }

  /**
   * Three gates in order: the listing exists, the player may edit its flags, and the shop allows
   * owner flag edits. The first two close the inventory; the third only sends a message and leaves
   * the menu open.
   */
  private boolean checkAccess(Player p, Listing listing) {
    if (listing == null) {
      p.closeInventory();
      return false;
    }
    if (!access.canEditFlags(listing, p.getUniqueId())) {
      p.sendMessage(I18n.t("§cYou do not have permission to edit flags."));
      p.closeInventory();
      return false;
    }
    if (!listings.allowOwnerFlagEdits(listing)) {
      p.sendMessage(I18n.t("§cFlag editing is disabled for this shop."));
      return false;
    }
    return true;
  }

  private void cycleStateFlag(FlagsListHolder holder, String flagKey, Listing listing, Player p) {
    // Cycle is none → allow → deny → none. Any stored value other than "allow", such as "deny",
    // resets to INHERIT.
    String cur = overrides.get(holder.listingId(), holder.regionId(), flagKey);
    String next;
    if (cur == null) {
      next = "allow";
    } else if (cur.equalsIgnoreCase("allow")) {
      next = "deny";
    } else {
      next = null;
    }
    listings.setFlagOverride(holder.listingId(), holder.regionId(), flagKey, next);
    p.sendMessage(I18n.t("§aFlag §f" + flagKey + "§a set to §f" + (next == null ? "INHERIT" : next)));
  }

  private void promptValueInput(Player p, FlagsListHolder holder, Listing listing, String flagKey, FlagGuiUtil.FlagType type) {
    String title = "Set Flag: " + flagKey;
    // onClose checks the set-list target first, so a leftover one is cleared here to make a
    // dismissed prompt return to the flag list.
    pendingSetListReturn.remove(p.getUniqueId());
    pendingReturn.put(p.getUniqueId(), new ReturnTarget(holder.listingId(), holder.regionId(), holder.categoryId()));
    input.promptText(p, title, "",
        s -> {
          String v = s == null ? "" : s.trim();
          if (v.isBlank()) return false;
          if (type == FlagGuiUtil.FlagType.INT) return v.matches("-?\\d+");
          if (type == FlagGuiUtil.FlagType.DOUBLE) return v.matches("-?\\d+(\\.\\d+)?");
          if (type == FlagGuiUtil.FlagType.BOOLEAN) return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false");
          return true;
        },
        raw -> {
          // On confirm, stores the trimmed text as the override and reopens the flag list.
          String val = raw.trim();
          listings.setFlagOverride(holder.listingId(), holder.regionId(), flagKey, val);
          openFlagList(p, listing, holder.regionId(), FlagGuiUtil.Category.safeValue(holder.categoryId()));
        });
  }

  private void openSetListEditor(Player p, Listing listing, String regionId, String categoryId, String flagKey) {
    openSetListEditor(p, listing, regionId, categoryId, flagKey, 0);
  }

  private void openSetListEditor(Player p, Listing listing, String regionId, String categoryId, String flagKey, int page) {
    String cur = overrides.get(listing.shopId(), regionId, flagKey);
    List<String> entries = FlagGuiUtil.parseList(cur);
    int pageSize = 45;
    // Page bounds: 0 or 45 entries give maxPage 0, 46 give 1. With 46 entries, page -1 clamps to 0
    // and page 5 to 1.
    int maxPage = entries.isEmpty() ? 0 : (entries.size() - 1) / pageSize;
    int safePage = Math.max(0, Math.min(page, maxPage));

    Inventory inv = I18n.createInventory(
        new FlagsSetListHolder(listing.shopId(), regionId, categoryId, flagKey, safePage),
        54,
        "Flag List: " + flagKey);
    FlagGuiUtil.fill(inv);
    inv.setItem(45, FlagGuiUtil.button(Material.BARRIER, "Back", List.of("Return to flags")));
    inv.setItem(47, FlagGuiUtil.button(Material.ARROW, "Prev Page", List.of("Previous entries")));
    inv.setItem(49, FlagGuiUtil.button(Material.ANVIL, "Add Entry", List.of("Add a list entry")));
    inv.setItem(51, FlagGuiUtil.button(Material.ARROW, "Next Page", List.of("More entries")));
    inv.setItem(53, FlagGuiUtil.button(Material.RED_CONCRETE, "Clear Override", List.of("Set to INHERIT")));

    // Page entries fill slots 0 up to 44 in stored order.
    int start = safePage * pageSize;
    int end = Math.min(entries.size(), start + pageSize);
    int slot = 0;
    for (int i = start; i < end; i++) {
      String entry = entries.get(i);
      // The entry text is both the display name and the tag used to remove it.
      inv.setItem(slot++, tagPdc(FlagGuiUtil.button(Material.PAPER, entry, List.of("Click to remove")), keyEntry, entry));
    }

    p.openInventory(inv);
  }

  private ItemStack tagPdc(ItemStack it, NamespacedKey key, String value) {
    // A null item or value is returned unchanged, with no tag set.
    if (it == null || value == null) return it;
    ItemMeta meta = it.getItemMeta();
    if (meta != null) {
      meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
      it.setItemMeta(meta);
    }
    return it;
  }

  /**
   * Builds the union of unlocked and baseline flag names, with duplicates dropped by the set.
   * Every category gets a list, possibly empty, and each list is sorted case-insensitively, so
   * config order does not affect display.
   */
  private Map<FlagGuiUtil.Category, List<String>> groupVisibleFlags(Listing listing) {
    NRMConfig.SettingsGroup fg = config.settingsGroups().get(listing.flagGroupId());
    Set<String> unlocked = fg != null ? fg.unlockedFlags() : Set.of();
    Map<String, String> baseline = fg != null ? fg.baselineFlags() : Map.of();
    Set<String> all = new LinkedHashSet<>();
    all.addAll(unlocked);
    all.addAll(baseline.keySet());

    Map<FlagGuiUtil.Category, List<String>> grouped = new EnumMap<>(FlagGuiUtil.Category.class);
    for (FlagGuiUtil.Category c : FlagGuiUtil.Category.values()) grouped.put(c, new ArrayList<>());
    for (String flag : all) {
      grouped.get(FlagGuiUtil.categorize(flag)).add(flag);
    }
    for (FlagGuiUtil.Category c : grouped.keySet()) {
      grouped.get(c).sort(String.CASE_INSENSITIVE_ORDER);
    }
    return grouped;
  }

  private Map<String, String> baselineFlags(String flagGroupId) {
    NRMConfig.SettingsGroup fg = config.settingsGroups().get(flagGroupId);
    // A missing group or missing baseline map yields an empty map.
    return fg == null || fg.baselineFlags() == null ? Map.of() : fg.baselineFlags();
  }

  private Set<String> unlockedFlags(String flagGroupId) {
    NRMConfig.SettingsGroup fg = config.settingsGroups().get(flagGroupId);
    return fg == null || fg.unlockedFlags() == null ? Set.of() : fg.unlockedFlags();
  }

  /**
   * Uses the listing's world unless the region differs from the main region ignoring case and a
   * sub-lease record for it names a non-blank world. A null world name gives null.
   */
  private World resolveWorld(Listing listing, String regionId) {
    String worldName = listing.world();
    if (regionId != null && listing.regionId() != null && !regionId.equalsIgnoreCase(listing.regionId())) {
      if (subleaseRegions != null) {
        SubLeaseRegion sr = subleaseRegions.getByRegionId(regionId).orElse(null);
        if (sr != null && sr.world() != null && !sr.world().isBlank()) {
          worldName = sr.world();
        }
      }
    }
    return worldName == null ? null : Bukkit.getWorld(worldName);
  }

  /**
   * Each branch adds the same shift-click line; only the click hint depends on the type.
   */
  private List<String> editLoreFor(FlagGuiUtil.FlagType type) {
    List<String> lore = new ArrayList<>();
    switch (type) {
      case STATE -> {
        lore.add("Click: cycle INHERIT → ALLOW → DENY");
        lore.add("Shift-click: clear (INHERIT)");
      }
      case LOCATION -> {
        lore.add("Click: set to your location");
        lore.add("Shift-click: clear (INHERIT)");
      }
      case SET -> {
        lore.add("Click: open list editor");
        lore.add("Shift-click: clear (INHERIT)");
      }
      case INT, DOUBLE -> {
        lore.add("Click: set numeric value");
        lore.add("Shift-click: clear (INHERIT)");
      }
      case BOOLEAN -> {
        lore.add("Click: set true/false");
        lore.add("Shift-click: clear (INHERIT)");
      }
      default -> {
        lore.add("Click: set value");
        lore.add("Shift-click: clear (INHERIT)");
      }
    }
    return lore;
  }

  /**
   * Returns null for a null item, an item without meta, or an item lacking the tag.
   */
  private String readPdc(ItemStack it, NamespacedKey key) {
    if (it == null) return null;
    ItemMeta meta = it.getItemMeta();
    if (meta == null) return null;
    return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
  }
}
