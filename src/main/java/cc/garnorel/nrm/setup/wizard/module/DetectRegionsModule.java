/*
 * Builds a two-screen chest menu for the setup wizard that picks WorldGuard regions for a region
 * sub-template. The group screen shows each configured detect group with the regions in the detect
 * world whose id is the group prefix followed only by at least pad digits and that have no
 * listing; clicking a group opens a paged region screen where each region toggles on or off.
 * Selections, scroll offset, current group, page and detect world all live in session scratch, so
 * every click handler re-renders from that state. Each time either screen opens, selections are
 * re-checked against fresh detection. Saving collects the selections from every group, re-checks
 * listings, upserts the template and passes a confirm state to the supplied callback.
 */
package cc.garnorel.nrm.setup.wizard.module;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.setup.gui.DetectHolder;
import cc.garnorel.nrm.setup.gui.SelectRegionsHolder;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.setup.wizard.WizardModule;
import cc.garnorel.nrm.setup.wizard.WizardRouter;
import cc.garnorel.nrm.setup.wizard.WizardSession;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.setup.wizard.state.RegionSubTemplateConfirm;
import cc.garnorel.nrm.setup.wizard.util.WizardGui;
import cc.garnorel.nrm.store.repo.ListingRepository;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Detects unlisted WorldGuard regions per configured detect group (prefix +
 * numeric suffix) and lets the player select them into a region sub-template.
 */
public final class DetectRegionsModule implements WizardModule {

  public static final String ID = "detect";

  /**
   * Session scratch keys; the module's own fields hold only dependencies, so all per-player menu
   * state is read from and written to the WizardSession under these names.
   */
  private static final String SCRATCH_REGION_TEMPLATE_CONFIRM = "regionSubTemplateConfirm";
  private static final String SCRATCH_GROUP_OFFSET = "detectGroupOffset";
  private static final String SCRATCH_SELECTED_BY_GROUP = "detectSelectedByGroup";
  private static final String SCRATCH_SELECT_GROUP = "detectSelectGroup";
  private static final String SCRATCH_SELECT_PAGE = "detectSelectPage";
  private static final String SCRATCH_DETECT_WORLD = "detectWorld";
  /**
   * Matches the eight group slots in renderLayout; the largest offset is the group count minus 8,
   * so 11 groups allow offsets 0 to 3.
   */
  private static final int VISIBLE_GROUPS = 8;

  private final NRMConfig config;
  private final WorldGuardFacade wg;
  private final RegionSubTemplateStore regionTemplates;
  private final ListingRepository listings;
  private final WizardInputService input;
  private final WizardRouter router;
  private final Consumer<Player> openHub;
  /**
   * Called after a successful save with the same confirm state that is stored in scratch.
   */
  private final BiConsumer<Player, RegionSubTemplateConfirm> openRegionSubTemplateConfirm;

  public DetectRegionsModule(NRMConfig config,
                             WorldGuardFacade wg,
                             RegionSubTemplateStore regionTemplates,
                             ListingRepository listings,
                             WizardInputService input,
                             WizardRouter router,
                             Consumer<Player> openHub,
                             BiConsumer<Player, RegionSubTemplateConfirm> openRegionSubTemplateConfirm) {
    this.config = config;
    this.wg = wg;
    this.regionTemplates = regionTemplates;
    this.listings = listings;
    this.input = input;
    this.router = router;
    this.openHub = openHub;
    this.openRegionSubTemplateConfirm = openRegionSubTemplateConfirm;
  }

  @Override public String id() { return ID; }

  @SuppressWarnings("unchecked")
  private Map<String, Set<String>> selectedByGroup(WizardSession session) {
    Object raw = session.scratchGet(SCRATCH_SELECTED_BY_GROUP, Object.class);
    if (raw instanceof Map<?, ?> map) {
      return (Map<String, Set<String>>) map;
    }
    Map<String, Set<String>> created = new HashMap<>();
    session.scratchPut(SCRATCH_SELECTED_BY_GROUP, created);
    return created;
  }

  /**
   * Get-or-create on the live map; renderLayout calls this for every visible group, so empty sets
   * appear for groups never touched, which buildObserver skips.
   */
  private Set<String> selectedForGroup(WizardSession session, String groupId) {
    Map<String, Set<String>> map = selectedByGroup(session);
    Set<String> set = map.get(groupId);
    if (set == null) {
      set = new HashSet<>();
      map.put(groupId, set);
    }
    return set;
  }

  /**
   * Re-records the player's current world as the detect world each time, so moving between worlds
   * changes which regions are detected.
   */
  @Override public void open(Player player, WizardSession session) {
    if (player.getWorld() != null) {
      session.scratchPut(SCRATCH_DETECT_WORLD, player.getWorld().getName());
    }
    // Pruning before rendering keeps counts and glow from including regions that gained a listing
    // or disappeared since they were selected.
    pruneUnavailableSelections(session);
    Inventory inv = I18n.createInventory(new DetectHolder(), 54, "Detect Regions");
    renderLayout(inv, session);
    player.openInventory(inv);
  }

  /**
   * Both screens belong to this module, so the holder type decides which screen's click logic
   * runs; the region screen is checked first.
   */
  @Override public void handleClick(InventoryClickEvent event, WizardSession session) {
    if (!(event.getWhoClicked() instanceof Player player)) return;

    if (event.getInventory().getHolder() instanceof SelectRegionsHolder) {
      handleSelectRegionsClick(event, session, player);
      return;
    }

    if (!(event.getInventory().getHolder() instanceof DetectHolder)) return;
    // Clicks in the player's own inventory are ignored and left uncancelled; only menu slots act
    // as buttons.
    if (event.getClickedInventory() == null || event.getClickedInventory() != event.getView().getTopInventory()) {
      return;
    }
    // Cancelled so menu items cannot be taken out or moved.
    event.setCancelled(true);

    ItemStack it = event.getCurrentItem();
    if (it == null || it.getType().isAir()) return;

    // Buttons are identified by material alone, so each action material may appear only once per
    // screen; panes and other items fall to default and do nothing.
    switch (it.getType()) {
      case BARRIER -> { session.setActiveModuleId(null); openHub.accept(player); }
      case NETHER_STAR -> { session.setActiveModuleId(null); openHub.accept(player); }
      case FURNACE -> router.goTo(player, "admin_management");
      case ARROW -> { session.setActiveModuleId(null); openHub.accept(player); }
      // Scrolling up is floored at 0 by adjustOffset; scrolling down is capped later, when
      // renderLayout clamps the stored offset.
      case IRON_NUGGET -> { adjustOffset(session, -1); open(player, session); }
      case GOLD_NUGGET -> { adjustOffset(session, 1); open(player, session); }
      default -> {
        // Group buttons use one of the sixteen disc materials chosen by discFor, so any MUSIC_DISC
        // type counts; the group id comes from the tag that renderLayout attached.
        if (it.getType().toString().contains("MUSIC_DISC")) {
          String groupId = WizardGui.value(it);
          if (groupId == null || groupId.isBlank()) return;
          session.scratchPut(SCRATCH_SELECT_GROUP, groupId);
          // A newly chosen group always starts on its first page.
          session.scratchPut(SCRATCH_SELECT_PAGE, 0);
          openSelectRegions(player, session, groupId, 0);
        }
      }
    }
  }

  /**
   * Returns ids sorted and de-duplicated case-insensitively. With prefix "plot" and pad 3,
   * "Plot007" and "plot1234" match, "plot12" fails with only two digits and "plotA01" fails
   * because the suffix is not all digits; a pad of 0 or less still requires one digit.
   */
  private List<String> detectByPrefix(WizardSession session, String prefix, int pad) {
    if (prefix == null || prefix.isBlank()) return List.of();
    World world = resolveDetectWorld(session);
    // Without any resolvable world there is nothing to scan, so detection returns empty.
    if (world == null) return List.of();
    String pfx = prefix.toLowerCase(Locale.ROOT);
    int minDigits = Math.max(1, pad);
    Set<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    // Case-insensitive, so a listing stored as "PLOT1" also hides a region named "plot1".
    Set<String> listedRegions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    // With no repository, no region is filtered out as listed.
    if (listings != null) {
      for (Listing listing : listings.listByWorld(world.getName())) {
        if (listing.regionId() != null) {
          listedRegions.add(listing.regionId());
        }
      }
    }
    for (String id : wg.listRegionIds(world)) {
      if (id == null) continue;
      String lower = id.toLowerCase(Locale.ROOT);
      if (!lower.startsWith(pfx)) continue;
      String suffix = lower.substring(pfx.length());
      // matches() tests the whole suffix, so "\d{3,}" accepts three or more digits and nothing
      // else.
      if (!suffix.matches("\\d{" + minDigits + ",}")) continue;
      // Filter out regions that already have a listing.
      if (listedRegions.contains(id)) continue;
      out.add(id);
    }
    return new ArrayList<>(out);
  }

  /**
   * Prefers the world recorded by open() while it is still loaded, otherwise falls back to
   * defaultWorld.
   */
  private World resolveDetectWorld(WizardSession session) {
    String worldName = session.scratchGet(SCRATCH_DETECT_WORLD, String.class);
    World fromSession = worldName == null ? null : Bukkit.getWorld(worldName);
    if (fromSession != null) return fromSession;
    return defaultWorld();
  }

  private String resolveDetectWorldName(WizardSession session) {
    World w = resolveDetectWorld(session);
    return w == null ? "unknown" : w.getName();
  }

  /**
   * Tries the configured spawn world, then the first loaded world, and returns null only when no
   * world is loaded.
   */
  private World defaultWorld() {
    String w = config.spawnWorld();
    World world = w == null ? null : Bukkit.getWorld(w);
    if (world != null) return world;
    return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
  }

  /**
   * Slots follow the 9-column grid, slot = row * 9 + column, so 0-8 and 45-53 are the top and
   * bottom rows and 9/17 start and end the second row.
   */
  private void renderLayout(Inventory inv, WizardSession session) {
    // Alternating purple/lightBlue frame, gray fill, black padding.
    ItemStack purple = item(Material.PURPLE_STAINED_GLASS_PANE, " ", List.of());
    ItemStack lightBlue = item(Material.LIGHT_BLUE_STAINED_GLASS_PANE, " ", List.of());
    ItemStack darkGray = item(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
    ItemStack black = item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());

    // Everything starts as gray filler, so any slot not written below stays inert.
    for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, darkGray);
    // Top frame.
    for (int i = 0; i <= 8; i++) inv.setItem(i, (i % 2 == 0) ? purple : lightBlue);
    // Bottom frame.
    for (int i = 45; i <= 53; i++) inv.setItem(i, ((i - 45) % 2 == 0) ? purple : lightBlue);
    // Left column (col 0).
    inv.setItem(9, purple); inv.setItem(18, purple); inv.setItem(27, purple); inv.setItem(36, purple);
    // Right column (col 8).
    inv.setItem(17, lightBlue); inv.setItem(26, lightBlue); inv.setItem(35, lightBlue); inv.setItem(44, lightBlue);

    // Top row (slots 10-16).
    inv.setItem(10, buildObserver(session));
    inv.setItem(11, item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
    inv.setItem(12, item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
    inv.setItem(13, item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
    inv.setItem(14, item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
    inv.setItem(15, item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
    inv.setItem(16, item(Material.FURNACE, "§6Admin Management",
        List.of("§7Global server tools", "§7Path tracing + infrastructure")));

    // Scroll buttons (slots 24, 33).
    inv.setItem(24, item(Material.IRON_NUGGET, "§7Scroll Up", List.of()));
    inv.setItem(33, item(Material.GOLD_NUGGET, "§7Scroll Down", List.of()));

    // Bottom row action buttons.
    inv.setItem(37, item(Material.BARRIER, "§cBack", List.of("§7Return to setup hub")));
    inv.setItem(40, item(Material.NETHER_STAR, "§bHome", List.of("§7Return to setup hub")));
    inv.setItem(41, black);
    inv.setItem(43, item(Material.ARROW, "§eBack", List.of("§7Previous menu")));
    inv.setItem(19, black); inv.setItem(25, black); inv.setItem(28, black);
    inv.setItem(34, black); inv.setItem(38, black); inv.setItem(39, black);
    inv.setItem(42, black);

    // Sorting by id gives a stable order for the offset, independent of the config map's iteration
    // order.
    List<NRMConfig.DetectGroup> groups = new ArrayList<>(config.detectGroups().values());
    groups.sort((a, b) -> a.id().compareToIgnoreCase(b.id()));
    // A missing offset reads as 0 and a negative stored value is raised to 0.
    int offset = Math.max(0, session.scratchGet(SCRATCH_GROUP_OFFSET, Integer.class) == null
        ? 0
        : session.scratchGet(SCRATCH_GROUP_OFFSET, Integer.class));
    int maxOffset = Math.max(0, groups.size() - VISIBLE_GROUPS);
    // The clamped offset is written back so extra scroll-down clicks do not pile up; with 10
    // groups the maximum is 2, a click at 2 stores 3, and this render stores 2 again.
    if (offset > maxOffset) {
      offset = maxOffset;
      session.scratchPut(SCRATCH_GROUP_OFFSET, offset);
    }

    // Two rows of four slots in the middle of the menu.
    int[] slots = {20, 21, 22, 23, 29, 30, 31, 32};
    for (int i = 0; i < slots.length; i++) {
      int idx = offset + i;
      int slot = slots[i];
      if (idx >= groups.size()) {
        inv.setItem(slot, darkGray);
        continue;
      }
      NRMConfig.DetectGroup g = groups.get(idx);
      // Detection runs once per visible group on every render, each time scanning the world's
      // regions and its listings.
      List<String> regions = detectByPrefix(session, g.prefix(), g.pad());
      Set<String> selection = selectedForGroup(session, g.id());
      // Only selections still detected are shown, in detection order.
      List<String> selectedRegions = regions.stream().filter(selection::contains).toList();
      boolean selected = !selectedRegions.isEmpty();
      List<String> lore = new ArrayList<>();
      lore.add("§7Prefix: §f" + g.prefix());
      lore.add("§7Regions detected: §f" + regions.size());
      lore.add("§aSelected: §f" + selectedRegions.size() + " §7out of §f" + regions.size());
      if (selected) {
        StringBuilder line = new StringBuilder();
        for (String regionId : selectedRegions) {
          // Wraps the selected ids into lines of about 48 characters. With a 40-character line and
          // a 7-character id, 40 + 2 + 7 = 49 exceeds 48, so the line is flushed first; an id
          // longer than 48 still goes on its own line, because an empty line is never flushed.
          if (!line.isEmpty() && line.length() + 2 + regionId.length() > 48) {
            lore.add("§f" + line);
            line.setLength(0);
          }
          if (!line.isEmpty()) line.append(", ");
          line.append(regionId);
        }
        if (!line.isEmpty()) lore.add("§f" + line);
      }
      lore.add("§7Click to view or change selection");
      // The group id is tagged onto the disc so handleClick can read it back with WizardGui.value.
      ItemStack disc = WizardGui.tagValue(item(discFor(g.id()), "§b" + g.id(), lore), g.id());
      if (selected) glow(disc);
      inv.setItem(slot, disc);
    }
  }

  /**
   * Counts only groups with a non-empty set and sums their sizes; a region picked through two
   * groups whose prefixes both match it is counted twice.
   */
  private ItemStack buildObserver(WizardSession session) {
    int groupsSelected = 0;
    int regionsSelected = 0;
    for (Map.Entry<String, Set<String>> entry : selectedByGroup(session).entrySet()) {
      if (!entry.getValue().isEmpty()) {
        groupsSelected++;
        regionsSelected += entry.getValue().size();
      }
    }
    return item(Material.OBSERVER, "§bRegion Summary",
        List.of(
            "§7Groups selected: §f" + groupsSelected,
            "§7Regions selected: §f" + regionsSelected));
  }

  /**
   * A group removed from config gets an empty available set, so all of its selections are cleared.
   * The session is checkpointed only when something was removed.
   */
  private void pruneUnavailableSelections(WizardSession session) {
    boolean changed = false;
    for (Map.Entry<String, Set<String>> entry : selectedByGroup(session).entrySet()) {
      if (entry.getValue().isEmpty()) continue;
      NRMConfig.DetectGroup group = config.detectGroups().get(entry.getKey());
      Set<String> available = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
      if (group != null) {
        available.addAll(detectByPrefix(session, group.prefix(), group.pad()));
      }
      // Available is case-insensitive, so a stored id survives pruning even if its case differs
      // from the current WorldGuard id.
      changed |= entry.getValue().removeIf(region -> !available.contains(region));
    }
    if (changed) session.checkpoint();
  }

  /**
   * Builds a new set that is the union over all groups, so the save callback works on a snapshot
   * taken when the bell is clicked.
   */
  private Set<String> resolveSelectedRegions(WizardSession session) {
    Set<String> out = new HashSet<>();
    for (Set<String> set : selectedByGroup(session).values()) out.addAll(set);
    return out;
  }

  /**
   * Only a floor of 0 is applied here; the upper bound depends on the group count and is applied
   * in renderLayout.
   */
  private void adjustOffset(WizardSession session, int delta) {
    Integer cur = session.scratchGet(SCRATCH_GROUP_OFFSET, Integer.class);
    int v = cur == null ? 0 : cur;
    v = Math.max(0, v + delta);
    session.scratchPut(SCRATCH_GROUP_OFFSET, v);
  }

  /**
   * Name and lore pass through I18n.t; attribute and enchant tooltips are hidden so buttons show
   * only the given text.
   */
  private static ItemStack item(Material mat, String name, List<String> lore) {
    ItemStack it = new ItemStack(mat);
    ItemMeta meta = it.getItemMeta();
    if (meta != null) {
      meta.setDisplayName(I18n.t(name));
      if (lore != null && !lore.isEmpty()) meta.setLore(I18n.t(lore));
      meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
      applyAdditionalTooltipHide(meta, mat);
      it.setItemMeta(meta);
    }
    return it;
  }

  /**
   * The flag is looked up by name because Enum.valueOf throws IllegalArgumentException when a
   * server API lacks it, which is caught so discs still render.
   */
  private static void applyAdditionalTooltipHide(ItemMeta meta, Material mat) {
    if (meta == null || mat == null || !mat.name().startsWith("MUSIC_DISC")) return;
    try {
      meta.addItemFlags(ItemFlag.valueOf("HIDE_ADDITIONAL_TOOLTIP"));
    } catch (IllegalArgumentException ignored) {
      // Older API versions: item flag does not exist.
    }
  }

  /**
   * The enchant makes the item glow and HIDE_ENCHANTS keeps it out of the tooltip; the true
   * argument bypasses the enchant's level limits.
   */
  private static void glow(ItemStack it) {
    try {
      ItemMeta meta = it.getItemMeta();
      if (meta != null) {
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        it.setItemMeta(meta);
      }
    } catch (Exception ignored) {
      // Glow is cosmetic; failures are ignored.
    }
  }

  /**
   * Picks a disc from the lowercased key's hash, so a group keeps the same disc on both screens
   * and regardless of case.
   */
  private static Material discFor(String key) {
    Material[] discs = {
      Material.MUSIC_DISC_13, Material.MUSIC_DISC_CAT, Material.MUSIC_DISC_BLOCKS,
      Material.MUSIC_DISC_CHIRP, Material.MUSIC_DISC_FAR, Material.MUSIC_DISC_MALL,
      Material.MUSIC_DISC_MELLOHI, Material.MUSIC_DISC_STAL, Material.MUSIC_DISC_STRAD,
      Material.MUSIC_DISC_WARD, Material.MUSIC_DISC_11, Material.MUSIC_DISC_WAIT,
      Material.MUSIC_DISC_PIGSTEP, Material.MUSIC_DISC_OTHERSIDE, Material.MUSIC_DISC_5,
      Material.MUSIC_DISC_RELIC
    };
    if (key == null || key.isBlank()) return discs[0];
    // The remainder lies between -15 and 15, so taking its absolute value always gives a valid
    // index from 0 to 15; for example, a remainder of -5 gives index 5.
    int idx = Math.abs(key.toLowerCase(Locale.ROOT).hashCode() % discs.length);
    return discs[idx];
  }

  /**
   * Every toggle or page turn reopens a freshly built inventory instead of updating slots in
   * place.
   */
  private void openSelectRegions(Player player, WizardSession session, String groupId, int page) {
    pruneUnavailableSelections(session);
    Inventory inv = I18n.createInventory(new SelectRegionsHolder(), 54, "Select Regions");
    renderSelectRegions(inv, session, groupId, page);
    player.openInventory(inv);
  }

  /**
   * Uses the same frame as the group screen, adds the save bell at slot 41 and the group info disc
   * at slot 19.
   */
  private void renderSelectRegions(Inventory inv, WizardSession session, String groupId, int page) {
    ItemStack purple = item(Material.PURPLE_STAINED_GLASS_PANE, " ", List.of());
    ItemStack lightBlue = item(Material.LIGHT_BLUE_STAINED_GLASS_PANE, " ", List.of());
    ItemStack darkGray = item(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
    ItemStack black = item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());

    for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, darkGray);
    for (int i = 0; i <= 8; i++) inv.setItem(i, (i % 2 == 0) ? purple : lightBlue);
    for (int i = 45; i <= 53; i++) inv.setItem(i, ((i - 45) % 2 == 0) ? purple : lightBlue);
    inv.setItem(9, purple); inv.setItem(18, purple); inv.setItem(27, purple); inv.setItem(36, purple);
    inv.setItem(17, lightBlue); inv.setItem(26, lightBlue); inv.setItem(35, lightBlue); inv.setItem(44, lightBlue);

    inv.setItem(10, buildObserver(session));
    inv.setItem(11, item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
    inv.setItem(12, item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
    inv.setItem(13, item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
    inv.setItem(14, item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
    inv.setItem(15, item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
    inv.setItem(16, item(Material.FURNACE, "§6Admin Management", List.of("§7Global server tools", "§7Path tracing + infrastructure")));

    inv.setItem(24, item(Material.IRON_NUGGET, "§7Scroll Up", List.of()));
    inv.setItem(33, item(Material.GOLD_NUGGET, "§7Scroll Down", List.of()));

    inv.setItem(37, item(Material.BARRIER, "§cBack", List.of("§7Return to groups")));
    inv.setItem(40, item(Material.NETHER_STAR, "§bHome", List.of("§7Return to setup hub")));
    inv.setItem(41, item(Material.BELL, "§aSave Selected Regions", List.of(
        "§7Creates a region sub-template using",
        "§7selections from all region groups.")));
    inv.setItem(43, item(Material.ARROW, "§eBack", List.of("§7Previous menu")));
    inv.setItem(38, black);
    inv.setItem(39, black);
    inv.setItem(42, black);

    NRMConfig.DetectGroup group = config.detectGroups().get(groupId);
    // An unknown group leaves only the frame and buttons, and the scratch group and page are not
    // updated.
    if (group == null) return;
    List<String> regions = detectByPrefix(session, group.prefix(), group.pad());
    int total = regions.size();
    int pageSize = 8;
    // With 17 regions, 17 / 8 = 2.125 rounds up to 3 pages, so maxPage is 2; zero regions still
    // give one page, numbered 0.
    int maxPage = total == 0 ? 0 : (int) Math.ceil((double) total / pageSize) - 1;
    // The page is clamped and stored, so scroll-down at the last page stays there and the next
    // click counts from the real page.
    int curPage = Math.max(0, Math.min(page, maxPage));
    session.scratchPut(SCRATCH_SELECT_GROUP, groupId);
    session.scratchPut(SCRATCH_SELECT_PAGE, curPage);

    Set<String> selected = selectedForGroup(session, groupId);
    ItemStack infoDisc = item(discFor(groupId), "§b" + groupId, List.of(
        "§7Group: §f" + groupId,
        "§7Selected: §f" + selected.size() + "§7/§f" + total,
        "§7Page: §f" + (curPage + 1) + "§7/§f" + (maxPage + 1)));
    inv.setItem(19, infoDisc);

    int[] slots = {20, 21, 22, 23, 29, 30, 31, 32};
    // Page 2 shows regions 16 to 23.
    int start = curPage * pageSize;
    for (int i = 0; i < slots.length; i++) {
      int idx = start + i;
      int slot = slots[i];
      if (idx >= regions.size()) {
        inv.setItem(slot, darkGray);
      } else {
        String regionId = regions.get(idx);
        boolean isSelected = selected.contains(regionId);
        Material mat = isSelected ? Material.LIME_DYE : Material.GRAY_DYE;
        String state = isSelected ? "§aSelected" : "§7Click to select";
        inv.setItem(slot, WizardGui.tagValue(item(mat, "§b" + regionId, List.of(
            "§7Region: §f" + regionId,
            "§7World: §f" + resolveDetectWorldName(session),
            state)), regionId));
      }
    }
  }

  /**
   * The group and page come from scratch as renderSelectRegions last stored them; a missing page
   * reads as 0.
   */
  private void handleSelectRegionsClick(InventoryClickEvent event, WizardSession session, Player player) {
    if (event.getClickedInventory() == null || event.getClickedInventory() != event.getView().getTopInventory()) {
      return;
    }
    event.setCancelled(true);
    ItemStack it = event.getCurrentItem();
    if (it == null || it.getType().isAir()) return;
    String groupId = session.scratchGet(SCRATCH_SELECT_GROUP, String.class);
    Integer page = session.scratchGet(SCRATCH_SELECT_PAGE, Integer.class);
    int curPage = page == null ? 0 : page;
    switch (it.getType()) {
      case BARRIER -> open(player, session);
      case ARROW -> open(player, session);
      case FURNACE -> router.goTo(player, "admin_management");
      case NETHER_STAR -> { session.setActiveModuleId(null); openHub.accept(player); }
      case IRON_NUGGET -> { if (curPage > 0) curPage--; openSelectRegions(player, session, groupId, curPage); }
      case GOLD_NUGGET -> { curPage++; openSelectRegions(player, session, groupId, curPage); }
      case BELL -> {
        // Saving uses selections from every group, not only the group on screen.
        Set<String> regions = resolveSelectedRegions(session);
        if (regions.isEmpty()) {
          player.sendMessage(I18n.t("§cSelect at least one region first."));
          return;
        }
        // The page is copied into a final local so the dialog callbacks can reopen the same page;
        // cancelling the dialog also reopens it. An id is accepted only when it is non-null, not
        // blank and at most 64 characters after trimming.
        int returnPage = curPage;
        input.promptTextDialog(player, "Region Sub-Template ID", "", 64,
            id -> id != null && !id.trim().isBlank() && id.trim().length() <= 64, id -> {
              // Listings are checked again on submit because the dialog stays open for a while; if
              // the world is gone or any selected region now has a listing, the save is refused,
              // listed regions are removed from every group's selection and the region screen
              // reopens.
              World world = resolveDetectWorld(session);
              if (world == null || regions.stream().anyMatch(region -> listings != null
                  && listings.getByRegion(world.getName(), region).isPresent())) {
                player.sendMessage(I18n.t("§cSome selected regions are no longer available. Select regions again."));
                if (world != null && listings != null) {
                  for (Set<String> selection : selectedByGroup(session).values()) {
                    selection.removeIf(region -> listings.getByRegion(world.getName(), region).isPresent());
                  }
                  session.checkpoint();
                }
                openSelectRegions(player, session, groupId, returnPage);
                return;
              }
              String name = id.trim();
              // Whether the template is new is decided before upsert; only new names start region
              // setup and are tracked as created, while existing names go through upsert without
              // being tracked.
              boolean newTemplate = regionTemplates.get(name) == null;
              regionTemplates.upsert(name, regions);
              if (newTemplate) {
                session.startRegionSetup(null);
                session.trackCreated("region", name);
              }
              RegionSubTemplateConfirm confirm = new RegionSubTemplateConfirm(
                  RegionSubTemplateConfirm.Action.SELECT_AFTER_CREATE, name);
              // Stored in scratch and also handed to the confirm callback, so both use the same
              // object.
              session.scratchPut(SCRATCH_REGION_TEMPLATE_CONFIRM, confirm);
              player.sendMessage(I18n.t("§aSaved region sub-template: §f" + name + " §7(click confirm to apply sub-template)"));
              openRegionSubTemplateConfirm.accept(player, confirm);
            }, () -> openSelectRegions(player, session, groupId, returnPage));
      }
      default -> {
        // Dye items are region toggles; a click flips membership in the current group's set, and
        // nothing happens without a tagged id or a current group.
        if (it.getType() == Material.GRAY_DYE || it.getType() == Material.LIME_DYE) {
          String regionId = WizardGui.value(it);
          if (regionId == null || regionId.isBlank() || groupId == null) return;
          Set<String> selected = selectedForGroup(session, groupId);
          if (selected.contains(regionId)) selected.remove(regionId);
          else selected.add(regionId);
          openSelectRegions(player, session, groupId, curPage);
        }
      }
    }
  }

  /**
   * Returns the first loaded world whose WorldGuard id list contains the id exactly as given,
   * falling back to the default world's name.
   */
  private String worldForRegion(String regionId) {
    if (regionId == null || regionId.isBlank()) return defaultWorldName();
    for (World world : Bukkit.getWorlds()) {
      if (wg.listRegionIds(world).contains(regionId)) return world.getName();
    }
    return defaultWorldName();
  }

  /**
   * Reports "unknown" when no world is loaded at all.
   */
  private String defaultWorldName() {
    World w = defaultWorld();
    return w == null ? "unknown" : w.getName();
  }
}
