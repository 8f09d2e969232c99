/*
 * Drives two admin zMenu screens: a paged list of regions filtered by contract state, and a detail
 * view for one region, both open only to holders of the admin permission. openList and openDetails
 * first work out what should be shown, record which slot maps to which action in the session
 * registry, and then ask the setup bridge to open the configured menu. When zMenu reports the menu
 * as open, renderList or renderDetails draws buttons whose click handlers look the binding up
 * again before acting. Opening either screen clears the player's session for the other one. Rent
 * extension asks for a number of days through the anvil input service, whose Bukkit events are
 * forwarded by the handlers at the end.
 */
package cc.garnorel.nrm.zmenu.gui;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.model.Auction;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.ListingState;
import cc.garnorel.nrm.model.Member;
import cc.garnorel.nrm.model.PublishTemplate;
import cc.garnorel.nrm.model.RegionSelectionTemplate;
import cc.garnorel.nrm.setup.store.PublishTemplateStore;
import cc.garnorel.nrm.setup.store.RegionSubTemplateStore;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.setup.zmenu.ZMenuSetupBridge;
import cc.garnorel.nrm.store.repo.AuctionRepository;
import cc.garnorel.nrm.store.repo.ListingRepository;
import cc.garnorel.nrm.store.repo.MemberRepository;
import cc.garnorel.nrm.store.repo.RegionStatsRepository;
import cc.garnorel.nrm.zmenu.gui.ZMenuDynamicSessionRegistry.ActionKind;
import cc.garnorel.nrm.zmenu.gui.ZMenuDynamicSessionRegistry.Binding;
import cc.garnorel.nrm.zmenu.gui.ZMenuDynamicSessionRegistry.MenuKind;
import cc.garnorel.nrm.zmenu.gui.ZMenuDynamicSessionRegistry.MenuSession;
import cc.garnorel.nrm.zmenu.gui.ZMenuDynamicSessionRegistry.ResolvedBinding;

import fr.maxlego08.menu.api.InventoryListener;
import fr.maxlego08.menu.api.InventoryManager;
import fr.maxlego08.menu.api.engine.BaseInventory;
import fr.maxlego08.menu.api.engine.ItemButton;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Custom zMenu admin Region Management list/detail surfaces. */
public final class ZMenuAdminRegionController implements InventoryListener, Listener {

    /**
     * Region buttons fill slots 0 to 44 (five rows of nine), so the control buttons at slots 45,
     * 52 and 53 sit on a sixth row and the menu needs at least 54 slots.
     */
    private static final int PAGE_SIZE = 45;
    private static final String ADMIN_PERMISSION = "nrm.admin.use";

    private final Plugin plugin;
    private final ListingService listings;
    private final ListingRepository listingRepository;
    private final AuctionRepository auctionRepository;
    private final MemberRepository memberRepository;
    private final RegionStatsRepository statsRepository;
    private final PublishTemplateStore publishTemplates;
    private final RegionSubTemplateStore regionTemplates;
    private final InventoryManager inventoryManager;
    /**
     * Holds each player's open sessions and slot bindings; every click is checked against it, so a
     * button with no matching binding does nothing.
     */
    private final ZMenuDynamicSessionRegistry sessions = new ZMenuDynamicSessionRegistry();
    private final WizardInputService input;

    /**
     * Both fields are replaced by setConfig while inventory callbacks read them, hence volatile.
     */
    private volatile NRMConfig config;
    private volatile ZMenuSetupBridge menus;

    public enum AdminRegionFilter {
        PURCHASED, RENTED, UNCLAIMED, AUCTION, UNPUBLISHED
    }

    /**
     * Fails with IllegalStateException when zMenu has not registered its InventoryManager service.
     * It registers itself both as a zMenu inventory listener and as a Bukkit listener, and
     * shutdown undoes both.
     */
    public ZMenuAdminRegionController(Plugin plugin,
                                      NRMConfig config,
                                      ListingService listings,
                                      ListingRepository listingRepository,
                                      AuctionRepository auctionRepository,
                                      MemberRepository memberRepository,
                                      RegionStatsRepository statsRepository,
                                      PublishTemplateStore publishTemplates,
                                      RegionSubTemplateStore regionTemplates) {
        this.plugin = plugin;
        this.config = config;
        this.listings = listings;
        this.listingRepository = listingRepository;
        this.auctionRepository = auctionRepository;
        this.memberRepository = memberRepository;
        this.statsRepository = statsRepository;
        this.publishTemplates = publishTemplates;
        this.regionTemplates = regionTemplates;
        this.input = new WizardInputService(plugin);
        // The bridge is built from the GUI part of the config and is what actually opens the named
        // zMenu inventories.
        this.menus = new ZMenuSetupBridge(plugin, config.guiMenus());

        RegisteredServiceProvider<InventoryManager> registration = Bukkit.getServicesManager()
                .getRegistration(InventoryManager.class);
        if (registration == null || registration.getProvider() == null) {
            throw new IllegalStateException("zMenu did not register its InventoryManager service.");
        }
        this.inventoryManager = registration.getProvider();
        this.inventoryManager.registerInventoryListener(this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * The bridge is rebuilt here so that menu names follow the new GUI settings, and
     * onInventoryPostOpen compares against the new names as well.
     */
    public void setConfig(NRMConfig config) {
        this.config = config;
        this.menus = new ZMenuSetupBridge(plugin, config.guiMenus());
    }

    public void shutdown() {
        inventoryManager.unregisterInventoryListener(this);
        HandlerList.unregisterAll(this);
        // Drops only expired sessions; bindings that have not yet expired stay in the registry.
        sessions.purgeExpired();
    }

    /**
     * Returns false when the player lacks permission or the bridge could not open the menu.
     * lastPage relies on integer division truncating toward zero: 0 ids gives (−1)/45 = 0, 45 ids
     * gives 0, and 46 ids gives 1.
     */
    public boolean openList(Player player, AdminRegionFilter filter, int page) {
        if (!requireAdmin(player)) return false;
        List<String> regionIds = listByFilter(filter);
        int lastPage = Math.max(0, (regionIds.size() - 1) / PAGE_SIZE);
        // An out-of-range request is pulled back into range: page 5 with 46 ids becomes page 1,
        // and a negative page becomes page 0.
        int resolvedPage = Math.clamp(page, 0, lastPage);

        // Clears the detail session so that its slot bindings (22, 24, 25) cannot fire while the
        // list is showing.
        sessions.clear(player.getUniqueId(), MenuKind.ADMIN_REGION_DETAILS);
        MenuSession session = sessions.open(
                player.getUniqueId(),
                MenuKind.ADMIN_REGION_LIST,
                filter.name(),
                resolvedPage
        );
        int start = resolvedPage * PAGE_SIZE;
        // Each visible region is bound to its position on the page. For example, on page 1 start
        // is 45, so index 46 lands in slot 1. Ids with no listing, such as unpublished region ids,
        // are bound with the id used as both shop and region and with an empty world.
        for (int index = start; index < Math.min(regionIds.size(), start + PAGE_SIZE); index++) {
            String shopId = regionIds.get(index);
            Listing listing = listingRepository.getByShopId(shopId).orElse(null);
            sessions.bind(player.getUniqueId(), session.sessionId(), index - start,
                    listing == null
                            ? Binding.shop(ActionKind.ADMIN_OPEN_DETAILS, shopId, shopId, "", false)
                            : Binding.shop(ActionKind.ADMIN_OPEN_DETAILS, listing.shopId(), listing.regionId(), listing.world(), false));
        }
        // These control bindings use the same conditions renderList uses to draw the buttons. Both
        // places have to change together, because a drawn button without a binding ignores clicks.
        sessions.bind(player.getUniqueId(), session.sessionId(), 45, Binding.control(ActionKind.ADMIN_BACK_TO_STATES));
        if (resolvedPage > 0) sessions.bind(player.getUniqueId(), session.sessionId(), 52, Binding.control(ActionKind.ADMIN_PREVIOUS_PAGE));
        if (start + PAGE_SIZE < regionIds.size()) sessions.bind(player.getUniqueId(), session.sessionId(), 53, Binding.control(ActionKind.ADMIN_NEXT_PAGE));
        // The bindings are recorded before the menu opens because onInventoryPostOpen renders from
        // the current session.
        return openMenu(player, menus.openAdminRegionList(player));
    }

    /**
     * The page is only floored at zero here; it is stored so that the Back button returns to the
     * same list page, where openList clamps it.
     */
    public boolean openDetails(Player player, AdminRegionFilter filter, int page, String shopId) {
        if (!requireAdmin(player)) return false;
        Listing listing = listingRepository.getByShopId(shopId).orElse(null);
        sessions.clear(player.getUniqueId(), MenuKind.ADMIN_REGION_LIST);
        MenuSession session = sessions.open(
                player.getUniqueId(),
                MenuKind.ADMIN_REGION_DETAILS,
                filter.name(),
                Math.max(0, page)
        );
        Binding listingBinding = listing == null
                ? Binding.shop(ActionKind.ADMIN_BACK_TO_LIST, shopId, shopId, "", false)
                : Binding.shop(ActionKind.ADMIN_BACK_TO_LIST, listing.shopId(), listing.regionId(), listing.world(), false);
        // Slot 22 is always bound, even when there is no listing, because renderDetails reads the
        // shop id from this binding to decide what to draw.
        sessions.bind(player.getUniqueId(), session.sessionId(), 22, listingBinding);
        // Extend and cancel bindings exist only when a listing exists; renderDetails further
        // limits the buttons to active listings.
        if (listing != null) {
            sessions.bind(player.getUniqueId(), session.sessionId(), 24, Binding.shop(ActionKind.ADMIN_EXTEND_RENT, listing.shopId(), listing.regionId(), listing.world(), false));
            sessions.bind(player.getUniqueId(), session.sessionId(), 25, Binding.shop(ActionKind.ADMIN_CANCEL_CONTRACT, listing.shopId(), listing.regionId(), listing.world(), false));
        }
        return openMenu(player, menus.openAdminRegionDetails(player));
    }

    @Override
    public void onInventoryPostOpen(Player player, BaseInventory inventory) {
        // Menus are matched by GUI name, ignoring case, against the configured names. When no
        // current session of that kind exists, the menu opens without any dynamic buttons.
        if (isInventory(inventory, config.guiMenus().adminRegionListInventory())) {
            sessions.current(player.getUniqueId(), MenuKind.ADMIN_REGION_LIST)
                    .ifPresent(session -> renderList(player, inventory, session));
        } else if (isInventory(inventory, config.guiMenus().adminRegionDetailsInventory())) {
            sessions.current(player.getUniqueId(), MenuKind.ADMIN_REGION_DETAILS)
                    .ifPresent(session -> renderDetails(player, inventory, session));
        }
    }

    /**
     * Builds the id list again with the session's filter and page instead of keeping the ids used
     * when the bindings were made.
     */
    private void renderList(Player player, BaseInventory inventory, MenuSession session) {
        if (!requireAdmin(player)) return;
        AdminRegionFilter filter = filter(session.viewId());
        List<String> regionIds = listByFilter(filter);
        int start = session.page() * PAGE_SIZE;
        for (int index = start; index < Math.min(regionIds.size(), start + PAGE_SIZE); index++) {
            int slot = index - start;
            String shopId = regionIds.get(index);
            addButton(inventory, slot, renderRegionItem(shopId), click -> {
                // Opens whatever shop the stored binding names, not the shopId captured while
                // drawing, so the registry decides the target.
                Binding binding = resolve(player, MenuKind.ADMIN_REGION_LIST, session.sessionId(), slot, ActionKind.ADMIN_OPEN_DETAILS);
                if (binding != null) openDetails(player, filter, session.page(), binding.shopId());
            });
        }
        // Back returns to the states menu by making the player run the nrm command, not by opening
        // a menu directly.
        addButton(inventory, 45, button(Material.BARRIER, "§cBack", List.of("§7Back to Region States")), click -> {
            if (resolve(player, MenuKind.ADMIN_REGION_LIST, session.sessionId(), 45, ActionKind.ADMIN_BACK_TO_STATES) != null)
                player.performCommand("nrm adminaction regions");
        });
        // Both page buttons go back through openList, which checks permission again and clamps the
        // page.
        if (session.page() > 0) addButton(inventory, 52, button(Material.ARROW, "§ePrevious", List.of()), click -> {
            if (resolve(player, MenuKind.ADMIN_REGION_LIST, session.sessionId(), 52, ActionKind.ADMIN_PREVIOUS_PAGE) != null)
                openList(player, filter, session.page() - 1);
        });
        if (start + PAGE_SIZE < regionIds.size()) addButton(inventory, 53, button(Material.ARROW, "§eNext", List.of()), click -> {
            if (resolve(player, MenuKind.ADMIN_REGION_LIST, session.sessionId(), 53, ActionKind.ADMIN_NEXT_PAGE) != null)
                openList(player, filter, session.page() + 1);
        });
    }

    /**
     * What to show comes from the slot 22 binding; if it cannot be found, nothing is drawn. A
     * region with no listing gets only the Unpublished marker and the Back button.
     */
    private void renderDetails(Player player, BaseInventory inventory, MenuSession session) {
        if (!requireAdmin(player)) return;
        Binding back = resolve(player, MenuKind.ADMIN_REGION_DETAILS, session.sessionId(), 22, ActionKind.ADMIN_BACK_TO_LIST);
        if (back == null) return;
        Listing listing = listingRepository.getByShopId(back.shopId()).orElse(null);
        if (listing == null) {
            addButton(inventory, 13, button(Material.BARRIER, "§cUnpublished", List.of("§7No listing for this region.")), click -> { });
        } else {
            addButton(inventory, 11, ownerHead(listing), click -> { });
            addButton(inventory, 13, button(Material.PAPER, "§bInfo", infoLore(listing)), click -> { });
            addButton(inventory, 15, button(Material.BOOK, "§eStats", statsLore(listing)), click -> { });
            // Extend needs an active listing with a rent end time, while Cancel accepts any active
            // listing, so a purchased region shows only Cancel.
            if (listing.isActive() && listing.rentEndSec() != null) addButton(inventory, 24, button(Material.CLOCK, "§aExtend Contract", List.of("§7Extend rent by days")), click -> extendRent(player, session));
            if (listing.isActive()) addButton(inventory, 25, button(Material.RED_CONCRETE, "§cCancel Contract", List.of("§7Relist and revoke access")), click -> cancelContract(player, session));
        }
        addButton(inventory, 22, button(Material.BARRIER, "§cBack", List.of("§7Back to list")), click -> {
            Binding binding = resolve(player, MenuKind.ADMIN_REGION_DETAILS, session.sessionId(), 22, ActionKind.ADMIN_BACK_TO_LIST);
            if (binding != null) openList(player, filter(session.viewId()), session.page());
        });
    }

    /**
     * The listing is checked twice: once before prompting, and again inside the callback, because
     * the contract may end or change while the anvil prompt is open. The prompt accepts 1 to 3650
     * days, with 7 offered as the default text.
     */
    private void extendRent(Player player, MenuSession session) {
        Binding binding = resolve(player, MenuKind.ADMIN_REGION_DETAILS, session.sessionId(), 24, ActionKind.ADMIN_EXTEND_RENT);
        if (binding == null || !requireAdmin(player)) return;
        Listing listing = listingRepository.getByShopId(binding.shopId()).orElse(null);
        if (listing == null || !listing.isActive() || listing.rentEndSec() == null) {
            player.sendMessage(I18n.t("§cOnly active rental contracts can be extended."));
            return;
        }
        input.promptInt(player, "Extend Rent (days)", "7", 1, 3650, days -> {
            if (!requireAdmin(player)) return;
            Listing current = listingRepository.getByShopId(binding.shopId()).orElse(null);
            if (current == null || !current.isActive() || current.rentEndSec() == null) {
                player.sendMessage(I18n.t("§cThat rental contract is no longer active."));
                return;
            }
            boolean extended = listings.adminExtendRent(current.shopId(), days);
            player.sendMessage(I18n.t(extended ? "§aExtended rent by " + days + " day(s)." : "§cExtend failed."));
            // Reopening the details starts a new session, so the refreshed view shows the updated
            // contract.
            openDetails(player, filter(session.viewId()), session.page(), current.shopId());
        });
    }

    /**
     * Acts at once, with no confirmation step. The listing is read again so that a contract that
     * has already ended only produces a message.
     */
    private void cancelContract(Player player, MenuSession session) {
        Binding binding = resolve(player, MenuKind.ADMIN_REGION_DETAILS, session.sessionId(), 25, ActionKind.ADMIN_CANCEL_CONTRACT);
        if (binding == null || !requireAdmin(player)) return;
        Listing current = listingRepository.getByShopId(binding.shopId()).orElse(null);
        if (current == null || !current.isActive()) {
            player.sendMessage(I18n.t("§cThat contract is no longer active."));
            return;
        }
        boolean cancelled = listings.adminCancelContract(current.shopId());
        player.sendMessage(I18n.t(cancelled ? "§aContract cancelled. Region relisted." : "§cCancel failed."));
        openDetails(player, filter(session.viewId()), session.page(), current.shopId());
    }

    /**
     * Returns null unless the registry holds a binding that matches the player, menu kind, session
     * id, slot and action all together.
     */
    private Binding resolve(Player player, MenuKind kind, String sessionId, int slot, ActionKind action) {
        return sessions.resolve(player.getUniqueId(), kind, sessionId, slot, action)
                .map(ResolvedBinding::binding).orElse(null);
    }

    /**
     * PURCHASED and RENTED test different fields, so an owned listing that allows buying, has a
     * buy price and also has a rent end appears under both. AUCTION ids come from active auctions
     * and may have no listing. UNPUBLISHED yields region ids rather than shop ids. Every result is
     * sorted ignoring case, so paging stays stable between open and render.
     */
    private List<String> listByFilter(AdminRegionFilter filter) {
        List<String> ids = new ArrayList<>();
        switch (filter) {
            case PURCHASED -> listingRepository.listByState(ListingState.ACTIVE).stream()
                    .filter(listing -> listing.owner() != null && listing.mode().allowsBuy() && listing.buyPrice() != null)
                    .map(Listing::shopId).forEach(ids::add);
            case RENTED -> listingRepository.listByState(ListingState.ACTIVE).stream()
                    .filter(listing -> listing.owner() != null && listing.rentEndSec() != null)
                    .map(Listing::shopId).forEach(ids::add);
            case UNCLAIMED -> listingRepository.listByState(ListingState.LISTED)
                    .stream().map(Listing::shopId).forEach(ids::add);
            case AUCTION -> auctionRepository.listActiveAuctions().stream()
                    .map(Auction::shopId).forEach(ids::add);
            case UNPUBLISHED -> ids.addAll(unpublishedRegionIds());
        }
        ids.sort(String.CASE_INSENSITIVE_ORDER);
        return ids;
    }

    /**
     * Reloads the region templates from storage on each call. It then follows each publish
     * template to its region template and keeps every non-blank region id that has no listing in
     * that template's world. The set merges a region id that is reached through several templates
     * or worlds.
     */
    private List<String> unpublishedRegionIds() {
        regionTemplates.reload();
        Set<String> allRegionIds = new HashSet<>();
        for (String templateId : publishTemplates.listIds()) {
            PublishTemplate template = publishTemplates.get(templateId);
            if (template == null || template.regionTemplateId() == null) continue;
            RegionSelectionTemplate regionTemplate = regionTemplates.get(template.regionTemplateId());
            if (regionTemplate == null || regionTemplate.regionIds() == null) continue;
            for (String regionId : regionTemplate.regionIds()) {
                if (regionId == null || regionId.isBlank()) continue;
                if (listingRepository.getByRegion(template.worldName(), regionId).isEmpty()) {
                    allRegionIds.add(regionId);
                }
            }
        }
        return allRegionIds.stream()
                .filter(regionId -> regionId != null && !regionId.isBlank())
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * An id with no listing is drawn as a grey dye labelled Unpublished. Active listings show as
     * an ender chest and all others as paper. The lore includes the member count and, when there
     * is an owner, that owner's enter and leave counts.
     */
    private ItemStack renderRegionItem(String shopId) {
        Listing listing = listingRepository.getByShopId(shopId).orElse(null);
        if (listing == null) return button(Material.GRAY_DYE, "§8" + shopId, List.of("§7Unpublished"));
        List<String> lore = new ArrayList<>();
        lore.add("§7State: §f" + listing.state());
        lore.add("§7Mode: §f" + listing.mode());
        if (listing.buyPrice() != null) lore.add("§7Buy: §f" + listing.buyPrice());
        if (listing.rentPrice() != null) lore.add("§7Rent: §f" + listing.rentPrice());
        if (listing.rentEndSec() != null) lore.add("§7Rent ends: §f" + daysLeft(listing.rentEndSec()) + "d");
        if (listing.owner() != null) lore.add("§7Owner: §f" + ownerName(listing.owner()));
        lore.add("§7Members: §f" + memberRepository.list(listing.shopId()).size());
        if (listing.owner() != null) {
            statsRepository.get(listing.shopId(), listing.owner()).ifPresent(s -> lore.add(
                    "§7Stats: §f" + s.enters() + " in / " + s.leaves() + " out"));
        }
        lore.add("§8Click to manage");
        return button(listing.isActive() ? Material.ENDER_CHEST : Material.PAPER, "§b" + listing.shopId(), lore);
    }

    /**
     * Assumes the player-head meta is a SkullMeta; the texture follows the owner's UUID.
     */
    private ItemStack ownerHead(Listing listing) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        if (listing.owner() != null) {
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(listing.owner()));
            meta.setDisplayName(I18n.t("§bOwner: §f" + ownerName(listing.owner())));
        } else {
            meta.setDisplayName(I18n.t("§bOwner: §fNone"));
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Value prefers the buy price, then falls back to the rent price, then to 0. Members are
     * capped at six names; for example, nine members show six names and then "... +3".
     */
    private List<String> infoLore(Listing listing) {
        List<String> lore = new ArrayList<>();
        lore.add("§7State: §f" + listing.state());
        lore.add("§7Mode: §f" + listing.mode());
        lore.add("§7Value: §f" + (listing.buyPrice() != null ? listing.buyPrice().doubleValue()
                : listing.rentPrice() == null ? 0D : listing.rentPrice().doubleValue()));
        if (listing.rentEndSec() != null) lore.add("§7Rent ends: §f" + daysLeft(listing.rentEndSec()) + "d");
        List<Member> members = memberRepository.list(listing.shopId());
        if (!members.isEmpty()) {
            lore.add("§7Members:");
            members.stream().limit(6).map(Member::uuid).map(ZMenuAdminRegionController::ownerName)
                    .forEach(name -> lore.add(" §8- §f" + name));
            if (members.size() > 6) lore.add("§8... +" + (members.size() - 6));
        }
        return lore;
    }

    /**
     * When the owner has no stored stats, both counts show as 0.
     */
    private List<String> statsLore(Listing listing) {
        if (listing.owner() == null) return List.of("§7No owner stats.");
        RegionStatsRepository.Stats stats = statsRepository.get(listing.shopId(), listing.owner())
                .orElse(new RegionStatsRepository.Stats(0L, 0L));
        return List.of("§7Entered: §f" + stats.enters(), "§7Left: §f" + stats.leaves());
    }

    /**
     * Sends the denial message on every failed check, including checks made from inside click
     * callbacks and the prompt callback.
     */
    private boolean requireAdmin(Player player) {
        if (player.hasPermission(ADMIN_PERMISSION)) return true;
        player.sendMessage(I18n.t("§cYou do not have permission to do that."));
        return false;
    }

    private boolean openMenu(Player player, boolean opened) {
        if (!opened) player.sendMessage(I18n.t("§cThe zMenu admin region menu is not available."));
        return opened;
    }

    /**
     * A missing GUI name on either side counts as no match, not as an error.
     */
    private static boolean isInventory(BaseInventory inventory, String expectedName) {
        return inventory.getGuiName() != null
                && expectedName != null
                && inventory.getGuiName().equalsIgnoreCase(expectedName);
    }

    /**
     * A view id that is not a filter name falls back to UNCLAIMED.
     */
    private static AdminRegionFilter filter(String value) {
        try {
            return AdminRegionFilter.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return AdminRegionFilter.UNCLAIMED;
        }
    }

    /**
     * Falls back to the UUID string when the server knows no name for that player.
     */
    private static String ownerName(UUID uuid) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        return player.getName() == null ? uuid.toString() : player.getName();
    }

    /**
     * Counts whole days left, truncated and never below zero: 90,000 seconds left gives 1, and an
     * end time already passed gives 0.
     */
    private static long daysLeft(long rentEndSec) {
        return Math.max(0, (rentEndSec - Instant.now().getEpochSecond()) / 86_400);
    }

    private static void addButton(BaseInventory inventory, int slot, ItemStack item, Consumer<InventoryClickEvent> click) {
        // Each button is added to the open inventory instance, and the click consumer is attached
        // to the ItemButton that zMenu returns.
        ItemButton button = inventory.addItem(slot, item, true);
        button.setClick(click);
    }

    /**
     * When the item has no meta, it is returned without a name or lore.
     */
    private static ItemStack button(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(I18n.t(name));
            meta.setLore(I18n.t(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        input.handlePrepareAnvil(event);
    }

    @EventHandler
    public void onAnvilClick(InventoryClickEvent event) {
        // Clicks are passed on only while this player has an anvil prompt open; all other
        // inventory clicks are left to zMenu.
        if (event.getWhoClicked() instanceof Player player && input.isPrompting(player)) input.handleClick(event);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        input.handleClose(event);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Quitting closes any pending prompt and removes all of the player's menu sessions and
        // bindings.
        input.handleQuit(event);
        sessions.clearPlayer(event.getPlayer().getUniqueId());
    }
}
