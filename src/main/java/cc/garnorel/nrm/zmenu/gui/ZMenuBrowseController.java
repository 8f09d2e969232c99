/*
 * Drives the zMenu browse and details screens for region shops. The public open methods record a
 * per-player session in the registry, bind each clickable slot to an action (listing slots also
 * carry a shop), and then ask the setup bridge to open the configured menu. When zMenu reports
 * that the inventory has opened, onInventoryPostOpen draws the buttons for the matching session.
 * Each click handler resolves its slot binding through the registry again before acting. Browse
 * and details sessions replace each other, and owner price entry goes through anvil text prompts
 * whose Bukkit events this class forwards to WizardInputService.
 */
package cc.garnorel.nrm.zmenu.gui;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.gui.admin.AdminManageGuiService;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.AuctionService;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.market.ShopTeleportService;
import cc.garnorel.nrm.model.Auction;
import cc.garnorel.nrm.model.AuctionState;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.nav.PathTraceService;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.setup.zmenu.ZMenuSetupBridge;
import cc.garnorel.nrm.util.TimeFormat;
import cc.garnorel.nrm.visual.ParticleBorderService;

import fr.maxlego08.menu.api.InventoryListener;
import fr.maxlego08.menu.api.InventoryManager;
import fr.maxlego08.menu.api.engine.BaseInventory;
import fr.maxlego08.menu.api.engine.ItemButton;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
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
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class ZMenuBrowseController implements InventoryListener, Listener {
    /**
     * Listings fill slots 0 to 44 of a page, and the control row begins at slot 45, so listing
     * bindings and control bindings never share a slot index.
     */
    private static final int PAGE_SIZE = 45;
    private final Plugin plugin;
    /**
     * Volatile so that a config swapped in by setConfig is seen by later calls; the menu bridge
     * below is rebuilt from the same config at the same time.
     */
    private volatile NRMConfig config;
    private final ListingService listings;
    private final AuctionService auctions;
    private final PathTraceService pathTrace;
    private final ParticleBorderService borders;
    private final AdminManageGuiService adminManage;
    private final ShopTeleportService teleports;
    private volatile ZMenuSetupBridge menus;
    private final InventoryManager inventoryManager;
    /**
     * Holds the per-player sessions and slot bindings; click handlers consult it instead of
     * trusting the item that was drawn.
     */
    private final ZMenuDynamicSessionRegistry sessions = new ZMenuDynamicSessionRegistry();
    private final WizardInputService input;

    /**
     * Throws IllegalStateException when zMenu has no InventoryManager service. Otherwise it
     * registers this object with zMenu, for post-open rendering, and with Bukkit, for anvil prompt
     * and quit events. pathTrace may be null, and startPath checks for that.
     */
    public ZMenuBrowseController(Plugin plugin, NRMConfig config, ListingService listings, AuctionService auctions, PathTraceService pathTrace, ParticleBorderService borders, AdminManageGuiService adminManage, ShopTeleportService teleports) {
        this.plugin = plugin; this.config = config; this.listings = listings; this.auctions = auctions; this.pathTrace = pathTrace; this.borders = borders; this.adminManage = adminManage; this.teleports = teleports; this.input = new WizardInputService(plugin);
        this.menus = new ZMenuSetupBridge(plugin, config.guiMenus());
        RegisteredServiceProvider<InventoryManager> registration = Bukkit.getServicesManager().getRegistration(InventoryManager.class);
        if (registration == null || registration.getProvider() == null) {
            throw new IllegalStateException("zMenu did not register its InventoryManager service.");
        }
        this.inventoryManager = registration.getProvider();
        inventoryManager.registerInventoryListener(this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }
    /**
     * Rebuilds the bridge so menu lookups follow the new gui menu settings; sessions that are
     * already open keep their existing bindings.
     */
    public void setConfig(NRMConfig config) { this.config = config; this.menus = new ZMenuSetupBridge(plugin, config.guiMenus()); }
    /**
     * Reverses both listener registrations made in the constructor, then asks the registry to
     * purge expired sessions.
     */
    public void shutdown() { inventoryManager.unregisterInventoryListener(this); HandlerList.unregisterAll(this); sessions.purgeExpired(); }

    /**
     * Every public entry point starts at page 0 and returns the bridge's result for opening the
     * menu.
     */
    public boolean openAvailable(Player player) { return openBrowse(player, Tab.AVAILABLE, 0); }
    public boolean openMyShops(Player player) { return openBrowse(player, Tab.MY_SHOPS, 0); }
    public boolean openAuctions(Player player) { return openBrowse(player, Tab.AUCTIONS, 0); }
    public boolean openDetails(Player player, String shopId) { return openDetails(player, shopId, false); }

    private boolean openBrowse(Player player, Tab tab, int page) {
        // A request for the auctions tab falls back to AVAILABLE while the config hides auctions.
        final Tab activeTab = tab == Tab.AUCTIONS && !config.browseGui().showAuctions() ? Tab.AVAILABLE : tab;
        // Clearing the details session first means the player holds at most one of the two kinds
        // of session after this call.
        sessions.clear(player.getUniqueId(), ZMenuDynamicSessionRegistry.MenuKind.DETAILS);
        final var session = sessions.open(player.getUniqueId(), ZMenuDynamicSessionRegistry.MenuKind.BROWSE, activeTab.name(), Math.max(0, page));
        final List<Listing> entries = listingsFor(player, activeTab);
        // Bindings are written before the menu opens so that onInventoryPostOpen can find them.
        // For example, page 1 with 60 entries gives start 45, and entries 45 to 59 are bound to
        // slots 0 to 14.
        final int start = session.page() * PAGE_SIZE;
        // The ownerView flag is true only on the My Shops tab and is passed on when details are
        // opened from that binding.
        for (int index = start; index < Math.min(entries.size(), start + PAGE_SIZE); index++) { final Listing listing = entries.get(index); sessions.bind(player.getUniqueId(), session.sessionId(), index - start, ZMenuDynamicSessionRegistry.Binding.shop(ZMenuDynamicSessionRegistry.ActionKind.BROWSE_OPEN_DETAILS, listing.shopId(), listing.regionId(), listing.world(), activeTab == Tab.MY_SHOPS)); }
        bindBrowseControls(player, session, entries.size());
        return menus.openBrowse(player);
    }

    /**
     * These slot and action pairs must match the ones renderBrowse passes to runBrowseControl,
     * otherwise resolve finds nothing and the click does nothing. Next is bound only when a
     * further page exists: page 0 with 45 results gives 45 < 45, which is false, while 46 results
     * binds it.
     */
    private void bindBrowseControls(Player player, ZMenuDynamicSessionRegistry.MenuSession session, int resultCount) {
        bind(player, session, 45, ZMenuDynamicSessionRegistry.ActionKind.BROWSE_TAB_AVAILABLE);
        bind(player, session, 46, ZMenuDynamicSessionRegistry.ActionKind.BROWSE_TAB_MY_REGIONS);
        if (config.browseGui().showAuctions()) bind(player, session, 47, ZMenuDynamicSessionRegistry.ActionKind.BROWSE_TAB_AUCTIONS);
        bind(player, session, 51, ZMenuDynamicSessionRegistry.ActionKind.BROWSE_CLOSE);
        bind(player, session, 52, ZMenuDynamicSessionRegistry.ActionKind.BROWSE_PREVIOUS_PAGE);
        if ((session.page() + 1) * PAGE_SIZE < resultCount) bind(player, session, 53, ZMenuDynamicSessionRegistry.ActionKind.BROWSE_NEXT_PAGE);
    }

    private void bind(Player player, ZMenuDynamicSessionRegistry.MenuSession session, int slot, ZMenuDynamicSessionRegistry.ActionKind action) {
        sessions.bind(player.getUniqueId(), session.sessionId(), slot, ZMenuDynamicSessionRegistry.Binding.control(action));
    }

    /**
     * An unknown shop id produces a message and a false result, and sessions are left untouched.
     * Otherwise the browse session is cleared and a details session is opened, keyed by the shop
     * id at page 0.
     */
    public boolean openDetails(Player player, String shopId, boolean ownerView) {
        final Listing listing = listings.byShopId(shopId).orElse(null);
        if (listing == null) { player.sendMessage(I18n.t("§cShop not found.")); return false; }
        sessions.clear(player.getUniqueId(), ZMenuDynamicSessionRegistry.MenuKind.BROWSE);
        final ZMenuDynamicSessionRegistry.MenuSession session = sessions.open(player.getUniqueId(), ZMenuDynamicSessionRegistry.MenuKind.DETAILS, shopId, 0);
        bindDetails(player, session, listing, ownerView);
        return menus.openDetails(player);
    }

    private void bindDetails(Player player, ZMenuDynamicSessionRegistry.MenuSession session, Listing listing, boolean ownerView) {
        // All six base slots are bound even when the listing has no buy or rent price;
        // renderDetails decides whether those buttons are drawn.
        for (ActionSlot action : List.of(new ActionSlot(12, ZMenuDynamicSessionRegistry.ActionKind.DETAILS_PREVIEW_BORDER), new ActionSlot(13, ZMenuDynamicSessionRegistry.ActionKind.DETAILS_TELEPORT), new ActionSlot(14, ZMenuDynamicSessionRegistry.ActionKind.DETAILS_PATH_TRACE), new ActionSlot(15, ZMenuDynamicSessionRegistry.ActionKind.DETAILS_BUY), new ActionSlot(16, ZMenuDynamicSessionRegistry.ActionKind.DETAILS_RENT), new ActionSlot(26, ZMenuDynamicSessionRegistry.ActionKind.DETAILS_CLOSE))) {
            sessions.bind(player.getUniqueId(), session.sessionId(), action.slot(), ZMenuDynamicSessionRegistry.Binding.shop(action.action(), listing.shopId(), listing.regionId(), listing.world(), ownerView));
        }
        // The owner slots 20 to 22 are bound only for an owner view whose player owns the shop
        // outright. The slot 20 binding also serves as the marker that sessionBindingIsOwner
        // checks.
        if (ownerView && isOwnedOutrightBy(player, listing)) {
            sessions.bind(player.getUniqueId(), session.sessionId(), 20, ZMenuDynamicSessionRegistry.Binding.shop(ZMenuDynamicSessionRegistry.ActionKind.DETAILS_OWNER_SALE, listing.shopId(), listing.regionId(), listing.world(), true));
            sessions.bind(player.getUniqueId(), session.sessionId(), 21, ZMenuDynamicSessionRegistry.Binding.shop(ZMenuDynamicSessionRegistry.ActionKind.DETAILS_OWNER_RENT, listing.shopId(), listing.regionId(), listing.world(), true));
            sessions.bind(player.getUniqueId(), session.sessionId(), 22, ZMenuDynamicSessionRegistry.Binding.shop(ZMenuDynamicSessionRegistry.ActionKind.DETAILS_CANCEL_OWNER_AUCTION, listing.shopId(), listing.regionId(), listing.world(), true));
        }
    }

    /**
     * The browse case is tried first and needs both a browse session and the browse menu. Details
     * rendering needs the details menu and a details session. Any other inventory is left
     * unchanged.
     */
    @Override
    public void onInventoryPostOpen(Player player, BaseInventory inventory) {
        final var browse = sessions.current(player.getUniqueId(), ZMenuDynamicSessionRegistry.MenuKind.BROWSE).orElse(null);
        if (browse != null && menus.isMenu(inventory, ZMenuSetupBridge.MenuKey.BROWSE)) { renderBrowse(player, inventory, browse); return; }
        if (menus.isMenu(inventory, ZMenuSetupBridge.MenuKey.DETAILS)) sessions.current(player.getUniqueId(), ZMenuDynamicSessionRegistry.MenuKind.DETAILS).ifPresent(session -> renderDetails(player, inventory, session));
    }

    private void renderBrowse(Player player, BaseInventory inventory, ZMenuDynamicSessionRegistry.MenuSession session) {
        // The listing list is fetched again here rather than reused from openBrowse. A click acts
        // on the shop stored in the slot's binding, through resolveListing, and not on the listing
        // drawn in that slot.
        final Tab tab = Tab.valueOf(session.viewId()); final List<Listing> entries = listingsFor(player, tab); final int start = session.page() * PAGE_SIZE;
        // Shift-right is tested before plain right-click because a shift-right click also reports
        // isRightClick. Left-click opens details, in owner view when the tab is My Shops.
        for (int index = start; index < Math.min(entries.size(), start + PAGE_SIZE); index++) { final Listing listing = entries.get(index); final int slot = index - start; addButton(inventory, slot, renderListing(listing, tab, auctions.getAuction(listing.shopId()).orElse(null)), event -> { final Listing target = resolveListing(player, ZMenuDynamicSessionRegistry.MenuKind.BROWSE, session.sessionId(), slot, ZMenuDynamicSessionRegistry.ActionKind.BROWSE_OPEN_DETAILS); if (target == null) return; if (event.isShiftClick() && event.isRightClick()) startPath(player, target.regionId()); else if (event.isRightClick()) preview(player, target); else openDetails(player, target.shopId(), tab == Tab.MY_SHOPS); }); }
        addButton(inventory, 45, button(Material.CHEST, "§bAvailable", List.of("§7Browse available regions")), event -> runBrowseControl(player, session, 45, ZMenuDynamicSessionRegistry.ActionKind.BROWSE_TAB_AVAILABLE, () -> openBrowse(player, Tab.AVAILABLE, 0)));
        addButton(inventory, 46, button(Material.PLAYER_HEAD, "§aMy Regions", List.of("§7View your regions")), event -> runBrowseControl(player, session, 46, ZMenuDynamicSessionRegistry.ActionKind.BROWSE_TAB_MY_REGIONS, () -> openBrowse(player, Tab.MY_SHOPS, 0)));
        if (config.browseGui().showAuctions()) addButton(inventory, 47, button(Material.GOLD_INGOT, "§6Auctions", List.of("§7View active auctions")), event -> runBrowseControl(player, session, 47, ZMenuDynamicSessionRegistry.ActionKind.BROWSE_TAB_AUCTIONS, () -> openBrowse(player, Tab.AUCTIONS, 0)));
        // The admin button is gated by the BROWSE_CLOSE binding at slot 51, so it responds only
        // while bindBrowseControls binds that action there.
        if (player.hasPermission("nrm.admin.use")) addButton(inventory, 51, button(Material.FURNACE, "§6Admin", List.of("§7Shop administration")), event -> runBrowseControl(player, session, 51, ZMenuDynamicSessionRegistry.ActionKind.BROWSE_CLOSE, () -> adminManage.openAdminMenu(player)));
        // The help button's click handler is empty; it only displays the control hints.
        if (config.browseGui().showHelp()) addButton(inventory, 49, button(Material.PAPER, "§bHelp", List.of("§7Left-click: open details", "§7Right-click: preview border", "§7Shift-right: start a path")), event -> { });
        // Previous is drawn only past page 0, although slot 52 is always bound.
        if (session.page() > 0) addButton(inventory, 52, button(Material.ARROW, "§ePrevious", List.of()), event -> runBrowseControl(player, session, 52, ZMenuDynamicSessionRegistry.ActionKind.BROWSE_PREVIOUS_PAGE, () -> openBrowse(player, tab, session.page() - 1)));
        // Uses the same next-page condition as bindBrowseControls, so the button and its binding
        // appear together.
        if ((session.page() + 1) * PAGE_SIZE < entries.size()) addButton(inventory, 53, button(Material.ARROW, "§eNext", List.of()), event -> runBrowseControl(player, session, 53, ZMenuDynamicSessionRegistry.ActionKind.BROWSE_NEXT_PAGE, () -> openBrowse(player, tab, session.page() + 1)));
    }

    private void renderDetails(Player player, BaseInventory inventory, ZMenuDynamicSessionRegistry.MenuSession session) {
        final Listing listing = listings.byShopId(session.viewId()).orElse(null);
        // If the shop disappeared after openDetails, only a not-found barrier is drawn; clicking
        // it closes the inventory.
        if (listing == null) { addButton(inventory, 13, button(Material.BARRIER, "§cNot found", List.of("§7This shop no longer exists.")), event -> player.closeInventory()); return; }
        final Auction auction = auctions.getAuction(listing.shopId()).orElse(null);
        // The info item has an empty click handler.
        addButton(inventory, 11, renderDetailsInfo(listing, auction), event -> { });
        addButton(inventory, 12, button(Material.GLOWSTONE_DUST, "§6Preview Border", List.of("§7Show this region boundary")), event -> withDetailsListing(player, session, 12, ZMenuDynamicSessionRegistry.ActionKind.DETAILS_PREVIEW_BORDER, target -> preview(player, target)));
        addButton(inventory, 13, button(Material.BEACON, "§bTeleport", List.of("§7Teleport near this region")), event -> withDetailsListing(player, session, 13, ZMenuDynamicSessionRegistry.ActionKind.DETAILS_TELEPORT, target -> teleport(player, target.shopId())));
        addButton(inventory, 14, button(Material.COMPASS, "§ePath Trace", List.of("§7Start a guided path")), event -> withDetailsListing(player, session, 14, ZMenuDynamicSessionRegistry.ActionKind.DETAILS_PATH_TRACE, target -> startPath(player, target.regionId())));
        // Buy and Rent appear only when the listing has the matching price, even though their
        // slots are bound either way.
        if (listing.buyPrice() != null) addButton(inventory, 15, button(Material.EMERALD, "§aBuy", List.of("§7Purchase this region")), event -> withDetailsListing(player, session, 15, ZMenuDynamicSessionRegistry.ActionKind.DETAILS_BUY, target -> buy(player, target.shopId())));
        if (listing.rentPrice() != null) addButton(inventory, 16, button(Material.GOLD_INGOT, "§aRent", List.of("§7Rent this region")), event -> withDetailsListing(player, session, 16, ZMenuDynamicSessionRegistry.ActionKind.DETAILS_RENT, target -> rent(player, target.shopId())));
        // Owner buttons need the slot 20 owner-view binding plus ownership checked again at render
        // time. Cancel additionally needs an auction in the ACTIVE state.
        if (sessionBindingIsOwner(player, session, listing)) {
            addButton(inventory, 20, button(Material.ANVIL, "§6Start Sale Auction", List.of("§7Set a starting bid")), event -> withDetailsListing(player, session, 20, ZMenuDynamicSessionRegistry.ActionKind.DETAILS_OWNER_SALE, target -> promptOwnerSale(player, target.shopId())));
            addButton(inventory, 21, button(Material.GOLD_INGOT, "§eRelist for Rent", List.of("§7Set a rent price")), event -> withDetailsListing(player, session, 21, ZMenuDynamicSessionRegistry.ActionKind.DETAILS_OWNER_RENT, target -> promptOwnerRent(player, target.shopId())));
            if (auction != null && auction.state() == AuctionState.ACTIVE) addButton(inventory, 22, button(Material.REDSTONE, "§cCancel Sale Auction", List.of("§7Refund the current highest bid")), event -> withDetailsListing(player, session, 22, ZMenuDynamicSessionRegistry.ActionKind.DETAILS_CANCEL_OWNER_AUCTION, target -> cancelOwnerSale(player, target.shopId())));
        }
        addButton(inventory, 26, button(Material.BARRIER, "§cClose", List.of()), event -> player.closeInventory());
    }

    /**
     * For the auctions tab, each active auction is mapped to its listing, and auctions with no
     * listing are skipped. The result can therefore be shorter than the active auction list, and
     * it keeps that list's order.
     */
    private List<Listing> listingsFor(Player player, Tab tab) {
        if (tab == Tab.AVAILABLE) return listings.browseListed();
        if (tab == Tab.MY_SHOPS) return listings.myActive(player);
        final List<Listing> result = new ArrayList<>();
        for (Auction auction : auctions.listActive()) listings.byShopId(auction.shopId()).ifPresent(result::add);
        return result;
    }

    private ItemStack renderListing(Listing listing, Tab tab, Auction auction) {
        // My Shops items show only the state, because the click opens an owner view.
        if (tab == Tab.MY_SHOPS) return button(Material.ENDER_CHEST, "§a" + listing.shopId(), List.of("§7State: §f" + listing.state(), "§7Click for details"));
        // The auctions tab always uses an anvil; other tabs pick a block by the listing mode.
        final Material material = tab == Tab.AUCTIONS ? Material.ANVIL : switch (listing.mode()) {
            case BUY -> Material.EMERALD_BLOCK;
            case RENT -> Material.GOLD_BLOCK;
            case BOTH -> Material.DIAMOND_BLOCK;
        };
        final List<String> lore = new ArrayList<>(List.of("§7Mode: §f" + listing.mode()));
        if (listing.buyPrice() != null) lore.add("§7Buy: §f" + listing.buyPrice());
        if (listing.rentPrice() != null) lore.add("§7Rent: §f" + listing.rentPrice());
        // Shows "none" while an auction has no highest bid.
        if (auction != null) lore.add("§7High bid: §f" + (auction.highestBid() == null ? "none" : auction.highestBid()));
        lore.add("§8Right-click previews; shift-right traces.");
        return button(material, "§b" + listing.shopId(), lore);
    }

    private ItemStack renderDetailsInfo(Listing listing, Auction auction) {
        // The auction countdown is clamped at zero, so an auction that ended 30 seconds ago gives
        // -30, which is shown as 0.
        final List<String> lore = new ArrayList<>(List.of("§7Mode: §f" + listing.mode())); if (listing.buyPrice() != null) lore.add("§7Buy: §f" + listing.buyPrice()); if (listing.rentPrice() != null) lore.add("§7Rent: §f" + listing.rentPrice()); if (listing.rentEndSec() != null) lore.add("§7Rent ends: §f" + TimeFormat.formatRemainingFromNow(listing.rentEndSec())); if (auction != null) lore.add("§7Auction ends: §f" + TimeFormat.formatAuctionCountdown(Math.max(0, auction.endsAt().getEpochSecond() - Instant.now().getEpochSecond()))); return button(Material.MAP, "§b" + listing.shopId(), lore);
    }

    private void preview(Player player, Listing listing) { borders.preview(player, listing.world(), listing.regionId(), 10); player.sendMessage(I18n.t("§7Previewing borders for §f" + listing.shopId())); }
    /**
     * A single message covers both a null path service and start returning false.
     */
    private void startPath(Player player, String regionId) { if (pathTrace == null || !pathTrace.start(player, regionId)) player.sendMessage(I18n.t("§cPath tracing is not available for that shop.")); }
    /**
     * The switch expression lists every teleport result and has no default, so adding a result
     * constant without a case stops compilation.
     */
    private void teleport(Player player, String shopId) { final String message = switch (teleports.teleport(player, shopId)) { case STARTED -> "§7Finding a safe teleport destination..."; case OK -> "§aTeleported near §f" + shopId; case DISABLED -> "§cShop teleportation is disabled."; case SHOP_NOT_FOUND -> "§cShop not found."; case WORLD_NOT_FOUND -> "§cThe shop world is not loaded."; case REGION_NOT_FOUND -> "§cThe shop region no longer exists."; case NO_SAFE_LOCATION -> "§cNo safe teleport location was found."; case COOLDOWN -> "§cPlease wait before teleporting again."; case PAYMENT_UNAVAILABLE -> "§cTeleport payment is currently unavailable."; case INSUFFICIENT_FUNDS -> "§cYou do not have enough funds to teleport."; }; player.sendMessage(I18n.t(message)); }
    /**
     * Shows the text form of the buy result and then closes the inventory; rent does the same.
     */
    private void buy(Player player, String shopId) { player.sendMessage(I18n.t("§7Buy: §f" + listings.buy(player, shopId))); player.closeInventory(); }
    private void rent(Player player, String shopId) { player.sendMessage(I18n.t("§7Rent: §f" + listings.rent(player, shopId))); player.closeInventory(); }

    /**
     * Returns null when the registry does not resolve the binding or the bound shop id no longer
     * has a listing. The listing is fetched again, so the caller gets current data.
     */
    private Listing resolveListing(Player player, ZMenuDynamicSessionRegistry.MenuKind menuKind, String sessionId, int slot, ZMenuDynamicSessionRegistry.ActionKind action) {
        return sessions.resolve(player.getUniqueId(), menuKind, sessionId, slot, action).flatMap(binding -> listings.byShopId(binding.binding().shopId())).orElse(null);
    }
    /**
     * Runs the operation only when a listing resolves, so a stale or missing binding makes the
     * click do nothing.
     */
    private void withDetailsListing(Player player, ZMenuDynamicSessionRegistry.MenuSession session, int slot, ZMenuDynamicSessionRegistry.ActionKind action, java.util.function.Consumer<Listing> operation) {
        final Listing listing = resolveListing(player, ZMenuDynamicSessionRegistry.MenuKind.DETAILS, session.sessionId(), slot, action);
        if (listing != null) operation.accept(listing);
    }
    /**
     * The operation runs only when the registry still resolves this slot to this action for this
     * browse session.
     */
    private void runBrowseControl(Player player, ZMenuDynamicSessionRegistry.MenuSession session, int slot, ZMenuDynamicSessionRegistry.ActionKind action, Runnable operation) {
        if (sessions.resolve(player.getUniqueId(), ZMenuDynamicSessionRegistry.MenuKind.BROWSE, session.sessionId(), slot, action).isPresent()) operation.run();
    }

    /**
     * Ownership and permission are checked before the prompt and again in its callback, because
     * the shop can change hands while the player types. The value is trimmed the same way
     * isPositiveMoney trims it, so parseDouble accepts any input the validator passed. Details are
     * then reopened in owner view to show the new state.
     */
    private void promptOwnerSale(Player player, String shopId) {
        if (!canManageOwnedShop(player, shopId, "nrm.shop.owner.sell")) return;
        input.promptText(player, "Start Bid", "100", this::isPositiveMoney, value -> {
            if (!canManageOwnedShop(player, shopId, "nrm.shop.owner.sell")) return;
            player.sendMessage(I18n.t("§7Owner Sale: §f" + auctions.createOwnerSaleAuction(player.getUniqueId(), shopId, Double.parseDouble(value.trim()))));
            openDetails(player, shopId, true);
        });
    }
    /**
     * Follows the same pattern as promptOwnerSale, using the rent permission and the listing
     * service's rent relist call.
     */
    private void promptOwnerRent(Player player, String shopId) {
        if (!canManageOwnedShop(player, shopId, "nrm.shop.owner.rent")) return;
        input.promptText(player, "Rent Price", "100", this::isPositiveMoney, value -> {
            if (!canManageOwnedShop(player, shopId, "nrm.shop.owner.rent")) return;
            player.sendMessage(I18n.t("§7Owner Rent: §f" + listings.ownerRelistForRent(player, shopId, Double.parseDouble(value.trim()))));
            openDetails(player, shopId, true);
        });
    }
    /**
     * No prompt is needed here, so a single check comes before the cancel, followed by reopening
     * details in owner view.
     */
    private void cancelOwnerSale(Player player, String shopId) {
        if (!canManageOwnedShop(player, shopId, "nrm.shop.owner.cancelauction")) return;
        player.sendMessage(I18n.t("§7Owner Sale: §f" + auctions.cancelOwnerSaleAuction(player.getUniqueId(), shopId))); openDetails(player, shopId, true);
    }
    /**
     * Ownership is checked before permission, so a non-owner who also lacks the permission sees
     * only the ownership message.
     */
    private boolean canManageOwnedShop(Player player, String shopId, String permission) {
        final Listing listing = listings.byShopId(shopId).orElse(null);
        if (listing == null || !isOwnedOutrightBy(player, listing)) { player.sendMessage(I18n.t("§cYou must own this active shop to do that.")); return false; }
        if (!player.hasPermission(permission)) { player.sendMessage(I18n.t("§cYou do not have permission to do that.")); return false; }
        return true;
    }
    /**
     * False when slot 20 has no owner-sale binding. Otherwise the binding's ownerView flag is
     * combined with a fresh ownership check.
     */
    private boolean sessionBindingIsOwner(Player player, ZMenuDynamicSessionRegistry.MenuSession session, Listing listing) {
        return sessions.resolve(player.getUniqueId(), ZMenuDynamicSessionRegistry.MenuKind.DETAILS, session.sessionId(), 20, ZMenuDynamicSessionRegistry.ActionKind.DETAILS_OWNER_SALE).map(binding -> binding.binding().ownerView() && isOwnedOutrightBy(player, listing)).orElse(false);
    }
    /**
     * Requires an active listing whose owner matches the player's id; a listing with a rent end
     * time never counts as owned outright.
     */
    private static boolean isOwnedOutrightBy(Player player, Listing listing) { return listing.isActive() && listing.owner() != null && listing.owner().equals(player.getUniqueId()) && listing.rentEndSec() == null; }
    /**
     * Rejects unparseable text, NaN, infinities, zero and negative values. For example, " 50 "
     * passes after trimming, and "1e3" passes as 1000.
     */
    private boolean isPositiveMoney(String value) { try { final double amount = Double.parseDouble(value.trim()); return Double.isFinite(amount) && amount > 0; } catch (NumberFormatException ex) { return false; } }

    @EventHandler public void onPrepareAnvil(PrepareAnvilEvent event) { input.handlePrepareAnvil(event); }
    /**
     * Clicks are forwarded only while this player has an open prompt; all other clicks are left
     * alone.
     */
    @EventHandler public void onAnvilClick(InventoryClickEvent event) { if (event.getWhoClicked() instanceof Player player && input.isPrompting(player)) input.handleClick(event); }
    @EventHandler public void onClose(InventoryCloseEvent event) { input.handleClose(event); }
    /**
     * Removes any prompt state and every menu session for the departing player.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) { input.handleQuit(event); sessions.clearPlayer(event.getPlayer().getUniqueId()); }

    private static void addButton(BaseInventory inventory, int slot, ItemStack item, java.util.function.Consumer<InventoryClickEvent> click) { final ItemButton button = inventory.addItem(slot, item, true); button.setClick(click); }
    /**
     * The name and lore are passed through I18n. When the item has no meta, it is returned
     * undecorated.
     */
    private static ItemStack button(Material material, String name, List<String> lore) { final ItemStack item = new ItemStack(material); final ItemMeta meta = item.getItemMeta(); if (meta != null) { meta.setDisplayName(I18n.t(name)); meta.setLore(I18n.t(lore)); item.setItemMeta(meta); } return item; }
    /**
     * Constant names are stored as the session view id and read back with valueOf in renderBrowse,
     * so a renamed constant would no longer match sessions created under the old name.
     */
    private enum Tab { AVAILABLE, MY_SHOPS, AUCTIONS }
    /**
     * Pairs a details slot with its action for the binding loop in bindDetails.
     */
    private record ActionSlot(int slot, ZMenuDynamicSessionRegistry.ActionKind action) { }
}
