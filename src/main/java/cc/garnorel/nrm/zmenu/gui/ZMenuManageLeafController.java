/*
 * Shows two shop-listing panes, entity limits and hotel tools, inside zMenu inventories, filling
 * them with buttons after zMenu opens them. openEntityLimits or openHotelTools records a
 * per-player session holding the view, shop id and a ten-minute expiry, then asks the setup bridge
 * to open the menu. zMenu then calls onInventoryPostOpen, which identifies the pane by GUI name,
 * re-checks the session and renders. Button callbacks re-validate the session before acting, and a
 * vanished listing closes the inventory and drops the session. Config and bridge references are
 * volatile, so setConfig swaps them for later opens without locking.
 */
package cc.garnorel.nrm.zmenu.gui;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.setup.zmenu.ZMenuSetupBridge;
import cc.garnorel.nrm.store.repo.HotelBlockRepository;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import fr.maxlego08.menu.api.InventoryListener;
import fr.maxlego08.menu.api.InventoryManager;
import fr.maxlego08.menu.api.engine.BaseInventory;
import fr.maxlego08.menu.api.engine.ItemButton;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Renders the entity-limits and hotel-tools leaf panes in NRM-owned zMenu inventories.
 *
 * <p>Each pane is rendered only while the player holds an unexpired session for that view.
 */
public final class ZMenuManageLeafController implements InventoryListener {

    /**
     * Sessions expire ten minutes after opening; nothing extends them.
     */
    private static final Duration SESSION_TTL = Duration.ofMinutes(10);

    private final Plugin plugin;
    private volatile NRMConfig config;
    private final ListingService listings;
    private final WorldGuardFacade worldGuard;
    private final HotelBlockRepository hotelBlocks;
    private final InventoryManager inventoryManager;
    /**
     * One session per player, so opening either pane replaces the session for the other.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    private volatile ZMenuSetupBridge menus;

    public ZMenuManageLeafController(Plugin plugin,
                                     NRMConfig config,
                                     ListingService listings,
                                     WorldGuardFacade worldGuard,
                                     HotelBlockRepository hotelBlocks) {
        this.plugin = plugin;
        this.config = config;
        this.listings = listings;
        this.worldGuard = worldGuard;
        this.hotelBlocks = hotelBlocks;
        this.menus = new ZMenuSetupBridge(plugin, config.guiMenus());

        // Construction fails outright without zMenu's service, and registers this listener, which
        // shutdown later unregisters.
        RegisteredServiceProvider<InventoryManager> registration =
                Bukkit.getServicesManager().getRegistration(InventoryManager.class);
        if (registration == null || registration.getProvider() == null) {
            throw new IllegalStateException("zMenu did not register its InventoryManager service.");
        }
        this.inventoryManager = registration.getProvider();
        inventoryManager.registerInventoryListener(this);
    }

    public boolean openEntityLimits(Player player, Listing listing) {
        return open(player, listing, View.ENTITY_LIMITS);
    }

    public boolean openHotelTools(Player player, Listing listing) {
        return open(player, listing, View.HOTEL_TOOLS);
    }

    public void clearHotelCache(Player player, Listing listing) {
        // Proceeds only for a live hotel-tools session whose shop matches the given listing,
        // ignoring case; otherwise the call does nothing.
        Session session = resolve(player, View.HOTEL_TOOLS, listing == null ? null : listing.shopId());
        if (session == null) return;

        // The listing is fetched again by the session's shop id, so a listing removed since
        // rendering closes the menu instead of clearing its cache.
        Listing current = listings.getByShopId(session.shopId());
        if (current == null) {
            closeForMissingListing(player);
            return;
        }
        hotelBlocks.clearShop(current.shopId());
        player.sendMessage(I18n.t("§aCleared hotel placed-block cache for §f" + current.shopId()));
        // Reopening creates a new session and re-renders with the updated block count.
        openHotelTools(player, current);
    }

    /** Switches config and menu references after a config reload. */
    public void setConfig(NRMConfig config) {
        if (config == null) return;
        this.config = config;
        // The bridge is rebuilt because it is built from the menu settings; sessions already held
        // are kept.
        this.menus = new ZMenuSetupBridge(plugin, config.guiMenus());
    }

    public void shutdown() {
        inventoryManager.unregisterInventoryListener(this);
        // Sessions are cleared after unregistering, so no later post-open callback can render from
        // them.
        sessions.clear();
    }

    @Override
    public void onInventoryPostOpen(Player player, BaseInventory inventory) {
        // The pane is picked by which configured inventory name matches, entity limits first;
        // passing no shop id accepts the session's shop.
        if (isInventory(inventory, config.guiMenus().entityLimitsInventory())) {
            Session session = resolve(player, View.ENTITY_LIMITS, null);
            if (session != null) renderEntityLimits(player, inventory, session);
            return;
        }
        if (isInventory(inventory, config.guiMenus().hotelToolsInventory())) {
            Session session = resolve(player, View.HOTEL_TOOLS, null);
            if (session != null) renderHotelTools(player, inventory, session);
        }
    }

    private boolean open(Player player, Listing listing, View view) {
        if (player == null || listing == null) return false;
        // The session is stored before the menu opens so the post-open callback can find it.
        Session session = new Session(UUID.randomUUID().toString(), view, listing.shopId(),
                Instant.now().plus(SESSION_TTL));
        sessions.put(player.getUniqueId(), session);

        boolean opened = view == View.ENTITY_LIMITS
                ? menus.openEntityLimits(player)
                : menus.openHotelTools(player);
        if (!opened) {
            // The two-argument remove drops only this session, leaving any newer one in place.
            sessions.remove(player.getUniqueId(), session);
            player.sendMessage(I18n.t("§cThe zMenu " + view.displayName() + " menu is not available."));
        }
        return opened;
    }

    private void renderEntityLimits(Player player, BaseInventory inventory, Session session) {
        Listing listing = listings.getByShopId(session.shopId());
        if (listing == null) {
            closeForMissingListing(player);
            return;
        }

        // A null or blank profile id falls back to "default"; a missing profile shows no limits
        // and a total of 0.
        String profileId = listing.entityProfileId() == null || listing.entityProfileId().isBlank()
                ? "default" : listing.entityProfileId();
        NRMConfig.EntityProfile profile = config.entityProfiles().get(profileId);
        Map<String, Integer> limits = profile == null ? Map.of() : profile.perType();
        int totalLimit = profile == null ? 0 : profile.total();

        List<String> lore = new ArrayList<>();
        lore.add("§7Profile: §f" + profileId);
        // A total of zero or less is shown as disabled.
        lore.add("§7Total: §f" + (totalLimit > 0 ? totalLimit : "disabled"));
        lore.add("§7Configured limits:");
        if (limits.isEmpty()) {
            lore.add(" §8- §fNo limits configured");
        } else {
            limits.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(e -> lore.add(" §8- §f" + e.getKey() + "§7: §f" + e.getValue()));
        }
        lore.add("§7Loaded living entities:");
        Map<String, Integer> counts = countEntities(listing);
        if (counts.isEmpty()) {
            lore.add(" §8- §fNone");
        } else {
            // Entity types are sorted by name and capped at 12 lines; with 15 types, 12 are listed
            // followed by the "and more" line.
            counts.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .limit(12)
                    .forEach(e -> lore.add(" §8- §f" + e.getKey() + "§7: §f" + e.getValue()));
            if (counts.size() > 12) lore.add("§8... and more");
        }

        // The info button at slot 13 has a no-op click handler; slot 22 returns to the manage
        // menu.
        addButton(inventory, 13, button(Material.SPAWNER, "§bEntity Limits", lore), event -> { });
        addButton(inventory, 22, button(Material.BARRIER, "§cBack", List.of("§7Return to manage menu")),
                event -> back(player, session));
    }

    private void renderHotelTools(Player player, BaseInventory inventory, Session session) {
        Listing listing = listings.getByShopId(session.shopId());
        if (listing == null) {
            closeForMissingListing(player);
            return;
        }
        // The tracked-block count is read once at render time and only refreshes when the pane is
        // reopened.
        long trackedBlocks = hotelBlocks.countShop(listing.shopId());

        addButton(inventory, 11, button(Material.BOOK, "§bHotel Mode",
                List.of("§7Status: " + (listing.hotel() ? "§aEnabled" : "§cDisabled"))), event -> { });
        addButton(inventory, 13, button(Material.PAPER, "§bTracked placed blocks",
                List.of("§7Count: §f" + trackedBlocks)), event -> { });
        // The handler passes the listing captured at render; clearHotelCache still re-checks the
        // session and refetches the listing by shop id.
        addButton(inventory, 15, button(Material.LAVA_BUCKET, "§bClear placed-block cache",
                List.of("§7Clears tracking for this shop")), event -> clearHotelCache(player, listing));
        addButton(inventory, 22, button(Material.BARRIER, "§cBack", List.of("§7Return to manage menu")),
                event -> back(player, session));
    }

    private Map<String, Integer> countEntities(Listing listing) {
        // An unloaded world or unknown region yields empty counts, rendered as "None".
        World world = Bukkit.getWorld(listing.world());
        if (world == null) return Map.of();
        return worldGuard.regionById(world, listing.regionId())
                .map(region -> worldGuard.entityIndex().counts(world, region))
                .orElseGet(Map::of);
    }

    private void back(Player player, Session session) {
        // Only a still-valid session may return to the manage menu.
        if (resolve(player, session.view(), session.shopId()) == null) return;
        // The session is removed before running the command, so this pane's buttons stop working
        // once the player leaves.
        sessions.remove(player.getUniqueId(), session);
        player.performCommand("shop manage");
    }

    private Session resolve(Player player, View expectedView, String expectedShopId) {
        if (player == null) return null;
        Session session = sessions.get(player.getUniqueId());
        // A missing, expired or wrong-view session is discarded; for example, a hotel-tools check
        // while holding an entity-limits session drops that session.
        if (session == null || session.view() != expectedView
                || !session.expiresAt().isAfter(Instant.now())) {
            sessions.remove(player.getUniqueId(), session);
            return null;
        }
        // A shop mismatch fails the check but keeps the session.
        if (expectedShopId != null && !expectedShopId.equalsIgnoreCase(session.shopId())) return null;
        return session;
    }

    private void closeForMissingListing(Player player) {
        // The one-argument remove drops whatever session the player holds, whichever view it
        // belongs to.
        sessions.remove(player.getUniqueId());
        player.sendMessage(I18n.t("§cThis shop listing no longer exists."));
        player.closeInventory();
    }

    private static boolean isInventory(BaseInventory inventory, String expectedName) {
        // Matches by exact GUI name, ignoring case, with no file or slash handling.
        return inventory.getGuiName() != null
                && expectedName != null
                && inventory.getGuiName().equalsIgnoreCase(expectedName);
    }

    private static void addButton(BaseInventory inventory,
                                  int slot,
                                  ItemStack item,
                                  Consumer<InventoryClickEvent> click) {
        // The click handler is attached to the button that addItem returns for the slot.
        ItemButton button = inventory.addItem(slot, item, true);
        button.setClick(click);
    }

    private static ItemStack button(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta can return null, in which case the bare item is returned; otherwise name and
        // lore pass through I18n.t.
        if (meta != null) {
            meta.setDisplayName(I18n.t(name));
            meta.setLore(I18n.t(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * displayName feeds the message shown when a pane's menu cannot be opened.
     */
    private enum View {
        ENTITY_LIMITS("Entity Limits"),
        HOTEL_TOOLS("Hotel Tools");

        private final String displayName;

        View(String displayName) {
            this.displayName = displayName;
        }

        String displayName() {
            return displayName;
        }
    }

    /**
     * shopId links the session back to ListingService lookups, and expiresAt is compared against
     * Instant.now() in resolve.
     */
    private record Session(String id, View view, String shopId, Instant expiresAt) {
    }
}
