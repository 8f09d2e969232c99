/*
 * Shows one shop's details in a 27-slot chest menu and acts on clicks in it. Each static open
 * builds a new instance, registers it as a Bukkit listener and draws the view, so every open menu
 * has its own listener, holder and viewer. All registered instances receive every event, so
 * onClick reacts only to the holder this instance drew last. Slots 12 to 16 give border preview,
 * teleport, path trace, buy and rent. In an owner's own view, slots 20 to 22 start an owner sale,
 * relist for rent or cancel the sale; the first two use a text prompt from this instance's
 * WizardInputService. The instance unregisters itself when its view closes with no prompt pending,
 * when its viewer quits, or a tick after the viewer closes another inventory while idle.
 */
package cc.garnorel.nrm.gui.browse;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.AuctionService;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.market.ShopTeleportService;
import cc.garnorel.nrm.model.Auction;
import cc.garnorel.nrm.model.AuctionState;
import cc.garnorel.nrm.model.AuctionType;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.nav.PathTraceService;
import cc.garnorel.nrm.setup.wizard.input.WizardInputService;
import cc.garnorel.nrm.util.TimeFormat;
import cc.garnorel.nrm.visual.ParticleBorderService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class BrowseDetailsGui implements Listener {
    /**
     * Permission nodes for the three owner actions, checked once when the owner buttons are drawn
     * and again when they are clicked.
     */
    private static final String PERM_OWNER_SELL = "nrm.shop.owner.sell";
    private static final String PERM_OWNER_RENT = "nrm.shop.owner.rent";
    private static final String PERM_OWNER_CANCEL_AUCTION = "nrm.shop.owner.cancelauction";

    private final Plugin plugin;
    private final NRMConfig config;
    private final ListingService listings;
    private final AuctionService auctions;
    private final PathTraceService pathTrace;
    private final ParticleBorderService borders;
    private final ShopTeleportService teleports;
    private final WizardInputService input;
    /**
     * The view this instance drew last. openView replaces it on each redraw, and click and close
     * handling compare by reference, so events from older views or other instances' views are
     * ignored.
     */
    private DetailsHolder holder;
    /**
     * The player this instance was opened for, used to match quit events and closes of other
     * inventories.
     */
    private UUID viewerId;

    public BrowseDetailsGui(Plugin plugin, NRMConfig config, ListingService listings, AuctionService auctions, PathTraceService pathTrace, ParticleBorderService borders, ShopTeleportService teleports) {
        this.plugin = plugin;
        this.config = config;
        this.listings = listings;
        this.auctions = auctions;
        this.pathTrace = pathTrace;
        this.borders = borders;
        this.teleports = teleports;
        // Each instance creates its own input service; the anvil, click, close and quit handlers
        // forward to it.
        this.input = new WizardInputService(plugin);
    }

    public static void open(Plugin plugin, NRMConfig config, ListingService listings, AuctionService auctions, PathTraceService pathTrace, ParticleBorderService borders, ShopTeleportService teleports, Player p, String shopId) {
        // Opens the public, non-owner view.
        open(plugin, config, listings, auctions, pathTrace, borders, teleports, p, shopId, false);
    }

    public static void open(Plugin plugin, NRMConfig config, ListingService listings, AuctionService auctions, PathTraceService pathTrace, ParticleBorderService borders, ShopTeleportService teleports, Player p, String shopId, boolean ownerView) {
        BrowseDetailsGui listener = new BrowseDetailsGui(plugin, config, listings, auctions, pathTrace, borders, teleports);
        // Registered before the view is drawn so the click handlers are live once the inventory
        // opens; the instance later removes itself through HandlerList.unregisterAll.
        Bukkit.getPluginManager().registerEvents(listener, plugin);
        listener.openView(p, shopId, ownerView);
    }

    private void openView(Player p, String shopId, boolean ownerView) {
        final String title = ownerView ? ("My Regions: " + shopId) : ("Shop: " + shopId);
        // Set before the inventory is created and opened, so onClick and onClose compare against
        // the holder attached to this inventory. On a redraw, the previous view's close carries
        // the old holder and is ignored.
        holder = new DetailsHolder(shopId, ownerView);
        viewerId = p.getUniqueId();
        Inventory inv = I18n.createInventory(holder, 27, title);

        Listing l = listings.byShopId(shopId).orElse(null);
        Auction a = auctions.getAuction(shopId).orElse(null);

        // With no listing, only a not-found marker in slot 13 and the close button are drawn.
        if (l == null) {
            inv.setItem(13, item(Material.BARRIER, "§cNot found", List.of("§7No listing for this shop.")));
            inv.setItem(26, item(Material.BARRIER, "§cClose", List.of()));
            p.openInventory(inv);
            return;
        }

        List<String> lore = new ArrayList<>();
        lore.add("§7Mode:Price §f" + modePrice(l));
        // Rent lines need both a price and a period; with only one of them set, neither line
        // appears.
        if (l.rentPrice() != null && l.rentPeriodSec() != null) {
            lore.add("§7Rental Period: §f" + TimeFormat.formatMonthsWeeksDays(l.rentPeriodSec()));
            lore.add("§7Rent: §f" + l.rentPrice() + " / " + TimeFormat.formatMonthsWeeksDays(l.rentPeriodSec()));
        }
        if (l.buyPrice() != null) lore.add("§7Buy: §f" + l.buyPrice());
        if (l.owner() != null) lore.add("§7Owner: §f" + l.owner());
        inv.setItem(11, item(Material.MAP, "§bInfo", lore));

        inv.setItem(12, item(Material.GLOWSTONE_DUST, "§6Preview Border", List.of("§7Shows the shop boundary to you.")));

        List<String> tpLore = new ArrayList<>();
        tpLore.add("§7Teleport near this shop");
        // Cost and cooldown are listed only when teleport is enabled and the value is positive; a
        // disabled teleport shows only the admin notice.
        if (config.shopTeleport().enabled()) {
            if (config.shopTeleport().cost() > 0) tpLore.add("§7Cost: §f" + config.shopTeleport().cost());
            if (config.shopTeleport().cooldownSeconds() > 0) tpLore.add("§7Cooldown: §f" + config.shopTeleport().cooldownSeconds() + "s");
        } else {
            tpLore.add("§cDisabled by admin");
        }
        inv.setItem(13, item(Material.BEACON, "§bTeleport", tpLore));
        inv.setItem(14, item(Material.COMPASS, "§ePath Trace", List.of("§7Start a guided path to this shop")));

        // Buy and rent buttons appear only when the matching price is set.
        if (l.buyPrice() != null) inv.setItem(15, item(Material.EMERALD, "§aBuy", List.of("§7Click to buy this shop.")));
        if (l.rentPrice() != null) inv.setItem(16, item(Material.GOLD_INGOT, "§aRent", List.of("§7Click to rent this shop.")));


        // The auction item appears only for an active auction. Time left is clamped at zero: with
        // endsAt 90 seconds in the past, max(0, -90) gives 0 rather than a negative countdown.
        if (a != null && a.state() != null && a.state().name().equals("ACTIVE")) {
            // Any type other than OWNER_SALE, including a null type, is labelled Inactivity.
            final String typeLabel = (a.type() == AuctionType.OWNER_SALE) ? "Owner Sale" : "Inactivity";
            inv.setItem(10, item(Material.ANVIL, "§6Auction", List.of(
                    "§7Type: §f" + typeLabel,
                    "§7Min: §f" + a.minBid(),
                    "§7High: §f" + (a.highestBid() == null ? "none" : a.highestBid()),
                    "§7Time Left: §f" + TimeFormat.formatAuctionCountdown(Math.max(0L, a.endsAt().getEpochSecond() - Instant.now().getEpochSecond())),
                    "§7Use §f/shop bid " + shopId + " <amount>"
            )));
        }

        // A listing without an owner counts as owned by no one, so no owner controls appear.
        final boolean isOwner = (l.owner() != null && l.owner().equals(p.getUniqueId()));

        // Owner controls need both the owner view flag and actual ownership; a non-owner opening
        // the owner view sees only the public view.
        if (ownerView && isOwner) {
            final boolean canSellPerm = p.hasPermission(PERM_OWNER_SELL);
            final boolean canRentPerm = p.hasPermission(PERM_OWNER_RENT);
            final boolean canCancelPerm = p.hasPermission(PERM_OWNER_CANCEL_AUCTION);

            // A null rent end is treated as bought outright, which allows both sale and rent
            // regardless of the listing mode; otherwise the mode's allowsBuy and allowsRent
            // decide.
            final boolean ownerBought = (l.rentEndSec() == null);
            final boolean canSellMode = ownerBought || l.mode().allowsBuy();
            final boolean canRentMode = ownerBought || l.mode().allowsRent();

            final boolean canSell = canSellPerm && canSellMode;
            final boolean canRent = canRentPerm && canRentMode;

            List<String> saleLore = new ArrayList<>();
            saleLore.add("§7Left-click to set starting bid");
            saleLore.add("§7Shop enters an owner sale auction");
            if (!canSellPerm) saleLore.add("§cMissing permission: " + PERM_OWNER_SELL);
            if (!canSellMode) saleLore.add("§cBlocked by publish mode");
            // Blocked buttons are still drawn, greyed, with the reasons in the lore; onClick
            // rechecks permission and mode itself rather than relying on the drawn state.
            inv.setItem(20, item(Material.ANVIL,
                    canSell ? "§6List For Sale (Auction)" : "§8List For Sale (Blocked)",
                    saleLore));

            List<String> rentLore = new ArrayList<>();
            rentLore.add("§7Left-click to set rent price");
            rentLore.add("§7Relists to market with 30-day period");
            if (!canRentPerm) rentLore.add("§cMissing permission: " + PERM_OWNER_RENT);
            if (!canRentMode) rentLore.add("§cBlocked by publish mode");
            inv.setItem(21, item(Material.CLOCK,
                    canRent ? "§eRelist For Rent" : "§8Relist For Rent (Blocked)",
                    rentLore));

            // Cancelling is offered only for an active owner sale; an active inactivity auction
            // shows the placeholder instead.
            final boolean ownerSaleActive = (a != null
                    && a.state() == AuctionState.ACTIVE
                    && a.type() == AuctionType.OWNER_SALE);

            if (ownerSaleActive) {
                List<String> cancelLore = new ArrayList<>();
                cancelLore.add("§7Refunds current highest bidder if present");
                if (!canCancelPerm) cancelLore.add("§cMissing permission: " + PERM_OWNER_CANCEL_AUCTION);
                inv.setItem(22, item(Material.BARRIER,
                        canCancelPerm ? "§cCancel Owner Sale Auction" : "§8Cancel Owner Sale Auction (Blocked)",
                        cancelLore));
            } else {
                inv.setItem(22, item(Material.GRAY_DYE, "§7No Active Owner Sale", List.of("§8Start one from slot 20")));
            }
        }

        inv.setItem(26, item(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent e) {
        // Forwarded for every anvil on the server; the input service decides whether it belongs to
        // one of its prompts.
        input.handlePrepareAnvil(e);
    }

    @EventHandler
    public void onAnvilClick(InventoryClickEvent e) {
        // Runs for every click alongside onClick and forwards only while this instance's input
        // service is prompting the clicking player.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!input.isPrompting(p)) return;
        input.handleClick(e);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // This is a reference comparison, not record equality. Two views of the same shop with the
        // same flag are equal records, but only the holder this instance drew last is accepted.
        if (!(e.getInventory().getHolder() instanceof DetailsHolder h) || h != holder) return;
        // Cancels every click while this view is on top, including clicks in the player's own
        // inventory, whose raw slots start at 27 and match no handled slot.
        e.setCancelled(true);
        final String shopId = h.shopId();
        final int slot = e.getRawSlot();

        if (slot == 12) {
            Listing l = listings.byShopId(shopId).orElse(null);
            // The message is sent even when the listing is gone and no preview starts.
            if (l != null) borders.preview(p, l.world(), l.regionId(), 10);
            p.sendMessage(I18n.t("§7Previewing borders for §f" + shopId));
            return;
        }

        if (slot == 13) {
            ShopTeleportService.TeleportResult result = teleports.teleport(p, shopId);
            // Each listed result maps to one message; any other value is passed over silently.
            switch (result) {
                case OK:
                    p.sendMessage(I18n.t("§aTeleporting to §f" + shopId));
                    break;
                case DISABLED:
                    p.sendMessage(I18n.t("§cShop teleport is disabled by admin."));
                    break;
                case SHOP_NOT_FOUND:
                    p.sendMessage(I18n.t("§cShop not found."));
                    break;
                case WORLD_NOT_FOUND:
                    p.sendMessage(I18n.t("§cShop world is not loaded."));
                    break;
                case REGION_NOT_FOUND:
                    p.sendMessage(I18n.t("§cRegion not found in WorldGuard."));
                    break;
                case NO_SAFE_LOCATION:
                    p.sendMessage(I18n.t("§cNo safe teleport location could be found."));
                    break;
                case COOLDOWN:
                    p.sendMessage(I18n.t("§cTeleport cooldown: §f" + teleports.getRemainingCooldownSeconds(p) + "s"));
                    break;
                case PAYMENT_UNAVAILABLE:
                    p.sendMessage(I18n.t("§cTeleport payment is unavailable right now."));
                    break;
                case INSUFFICIENT_FUNDS:
                    p.sendMessage(I18n.t("§cNot enough balance for teleport."));
                    break;
                default:
                    break;
            }
            return;
        }

        if (slot == 14) {
            // A missing path trace service counts as a failed start.
            boolean ok = pathTrace != null && pathTrace.start(p, shopId);
            if (!ok) p.sendMessage(I18n.t("§cPath tracing is not available for that shop."));
            return;
        }

        if (slot == 15) {
            // Shows whatever text the buy call returns, then closes the menu whatever the outcome.
            p.sendMessage(I18n.t("§7Buy: §f" + listings.buy(p, shopId)));
            p.closeInventory();
            return;
        }
        if (slot == 16) {
            p.sendMessage(I18n.t("§7Rent: §f" + listings.rent(p, shopId)));
            p.closeInventory();
            return;
        }

        if (h.ownerView()) {
            // Ownership is re-read from the current listing at click time rather than taken from
            // the state the view was drawn with.
            Listing l = listings.byShopId(shopId).orElse(null);
            boolean isOwner = (l != null && l.owner() != null && l.owner().equals(p.getUniqueId()));

            // Permission and mode are rechecked here because blocked buttons remain clickable.
            if (isOwner && slot == 20) {
                if (!p.hasPermission(PERM_OWNER_SELL)) {
                    p.sendMessage(I18n.t("§cNo permission."));
                    return;
                }
                boolean ownerBought = (l.rentEndSec() == null);
                boolean canSell = ownerBought || l.mode().allowsBuy();
                if (!canSell) {
                    p.sendMessage(I18n.t("§cThis shop cannot be listed for sale with your current ownership type."));
                    return;
                }

                // The callback redraws the owner view, which assigns a new holder. The replaced
                // inventory's close is then ignored and the listener stays registered.
                input.promptText(p, "Start Bid", "100", this::isValidMoney, raw -> {
                    double bid = Double.parseDouble(raw);
                    String msg = auctions.createOwnerSaleAuction(p.getUniqueId(), shopId, bid);
                    p.sendMessage(I18n.t("§7Owner Sale: §f" + msg));
                    openView(p, shopId, true);
                });
                return;
            }

            if (isOwner && slot == 21) {
                if (!p.hasPermission(PERM_OWNER_RENT)) {
                    p.sendMessage(I18n.t("§cNo permission."));
                    return;
                }
                boolean ownerBought = (l.rentEndSec() == null);
                boolean canRent = ownerBought || l.mode().allowsRent();
                if (!canRent) {
                    p.sendMessage(I18n.t("§cThis shop cannot be relisted for rent with your current ownership type."));
                    return;
                }

                // After relisting, the menu closes and the player runs /shop myshops instead of
                // returning to this view.
                input.promptText(p, "Rent Price", "100", this::isValidMoney, raw -> {
                    double price = Double.parseDouble(raw);
                    String msg = listings.ownerRelistForRent(p, shopId, price);
                    p.sendMessage(I18n.t("§7Owner Rent: §f" + msg));
                    p.closeInventory();
                    p.performCommand("shop myshops");
                });
                return;
            }

            // Cancel is attempted even when slot 22 shows the no-active-sale placeholder; the
            // service's message is shown either way, then the view is redrawn.
            if (isOwner && slot == 22) {
                if (!p.hasPermission(PERM_OWNER_CANCEL_AUCTION)) {
                    p.sendMessage(I18n.t("§cNo permission."));
                    return;
                }
                String msg = auctions.cancelOwnerSaleAuction(p.getUniqueId(), shopId);
                p.sendMessage(I18n.t("§7Owner Sale: §f" + msg));
                openView(p, shopId, true);
                return;
            }
        }

        // Slot 26 is the close button in both the normal and the not-found layout.
        if (slot == 26) p.closeInventory();
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        // Forwarded before any filtering so the input service sees every close, including the
        // close of its own prompt.
        input.handleClose(e);
        if (!(e.getPlayer() instanceof Player p)) return;
        if (!(e.getInventory().getHolder() instanceof DetailsHolder h)) {
            // Closing any other inventory, such as the prompt, defers the idle check by one tick
            // so it sees what the viewer has open after the close finishes.
            if (p.getUniqueId().equals(viewerId)) Bukkit.getScheduler().runTask(plugin, () -> unregisterIfIdle(p));
            return;
        }
        // Closes of an older view from this instance, replaced by a redraw, are ignored.
        if (h != holder) return;
        // Stay registered while a text prompt replaces this view
        if (input.isPrompting(p) || input.wasRecentPromptOpen(p)) return;
        // Unregistering drops every handler of this instance, including the input forwarding.
        HandlerList.unregisterAll(this);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        input.handleQuit(e);
        // This clears prompt state for the quitting player, then unregisters this instance if the
        // quitting player is its viewer.
        if (!e.getPlayer().getUniqueId().equals(viewerId)) return;
        HandlerList.unregisterAll(this);
    }

    /**
     * Keeps the listener while a prompt is active or while the viewer again has this instance's
     * current view on top, for example after a prompt callback redrew it.
     */
    private void unregisterIfIdle(Player p) {
        if (input.isPrompting(p)) return;
        if (p.getOpenInventory().getTopInventory().getHolder() == holder) return;
        HandlerList.unregisterAll(this);
    }

    /**
     * Accepts trimmed text that parses to a finite positive number: " 5 " and "1e3" pass, while
     * "0", "-2", "NaN" and "Infinity" fail.
     */
    private boolean isValidMoney(String s) {
        if (s == null || s.isBlank()) return false;
        try {
            double v = Double.parseDouble(s.trim());
            return v > 0.0 && Double.isFinite(v);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Shows the prices the mode uses, with N/A for a missing one; for BOTH with only a buy price
     * set it yields BUY:<price> | RENT:N/A.
     */
    private static String modePrice(Listing l) {
        if (l == null) return "N/A";
        return switch (l.mode()) {
            case BUY -> "BUY:" + (l.buyPrice() == null ? "N/A" : l.buyPrice());
            case RENT -> "RENT:" + (l.rentPrice() == null ? "N/A" : l.rentPrice());
            case BOTH ->
                    "BUY:" + (l.buyPrice() == null ? "N/A" : l.buyPrice()) + " | RENT:" + (l.rentPrice() == null ? "N/A" : l.rentPrice());
        };
    }

    /**
     * Applies a translated name and lore to a new stack. Null or empty lore leaves the lore unset,
     * and a stack without item meta is returned unnamed.
     */
    private static ItemStack item(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            im.setDisplayName(I18n.t(name));
            if (lore != null && !lore.isEmpty()) {
                im.setLore(I18n.t(lore));
            }
            it.setItemMeta(im);
        }
        return it;
    }

    /**
     * Records which shop a view shows and whether it is the owner view; getInventory returns null
     * because the record only tags the inventory.
     */
    public record DetailsHolder(String shopId, boolean ownerView) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

}
