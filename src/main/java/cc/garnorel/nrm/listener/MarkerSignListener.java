/*
 * Keeps in-world marker signs in step with the shop listings they name, and opens a shop's details
 * when a player right-clicks one. Signs are found on creation, on click and by throttled chunk
 * scans, then indexed by position, by shop and by chunk. Changes are queued as per-sign actions,
 * merged while pending and drained every tick within a budget, with each update run on the
 * scheduler for the sign's chunk. A sign stores its shop id and display mode in its persistent
 * data, and for an active listing with an owner its text rotates between status and custom lines.
 * Listing and open-state reads go through caches swapped in by an async refresh, falling back to
 * the services on a miss.
 */
package cc.garnorel.nrm.listener;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.event.ListingActivatedEvent;
import cc.garnorel.nrm.gui.browse.BrowseGuiService;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.market.AuctionService;
import cc.garnorel.nrm.market.ListingService;
import cc.garnorel.nrm.market.ShopTeleportService;
import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.ListingState;
import cc.garnorel.nrm.nav.PathTraceService;
import cc.garnorel.nrm.store.repo.ShopSignStateRepository;
import cc.garnorel.nrm.util.SchedulerCompat;
import cc.garnorel.nrm.visual.ParticleBorderService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class MarkerSignListener implements Listener {
    /**
     * Which text set a sign shows. Only active listings with an owner leave LISTING, alternating
     * between STATUS and CUSTOM on rotation.
     */
    private enum DisplayMode {
        LISTING, STATUS, CUSTOM
    }

    /**
     * Pending work for one sign. When two actions queue for the same sign, merge keeps the
     * stronger one: FORCE_STATUS over REFRESH over ROTATE.
     */
    private enum UpdateAction {
        ROTATE, REFRESH, FORCE_STATUS
    }

    /**
     * Block position of a marker sign, keyed by world name; it is the shared key across every
     * index and queue.
     */
    private record SignPos(String world, int x, int y, int z) {
        /**
         * Block to chunk coordinates by an arithmetic shift, which floors for negatives: x = 17
         * gives chunk 1, x = -1 gives chunk -1.
         */
        private ChunkPos chunkPos() {
            return new ChunkPos(world, x >> 4, z >> 4);
        }
    }

    private record ChunkPos(String world, int x, int z) {}

    private static final String CUSTOM_LINE_1 = "Custom msg";
    private static final String CUSTOM_LINE_2 = "Custom msg";
    private static final String CUSTOM_LINE_3 = "Custom msg";
    /**
     * 600 ticks, which is 30 seconds at 20 ticks per second, between rotation passes over all
     * indexed signs.
     */
    private static final long ROTATE_TICKS = 30L * 20L;
    /**
     * 400 ticks, about 20 seconds, between async cache rebuilds.
     */
    private static final long CACHE_REFRESH_TICKS = 20L * 20L;
    /**
     * Upper bound on sign updates dispatched per tick, so that a large queue is spread over
     * several ticks.
     */
    private static final int UPDATE_BUDGET_PER_TICK = 120;
    private static final int CHUNK_SCAN_BUDGET_PER_TICK = 4;

    private final Plugin plugin;
    private final NRMConfig config;
    private final ListingService listings;
    private final AuctionService auctions;
    private final PathTraceService pathTrace;
    private final ParticleBorderService borders;
    private final ShopTeleportService teleports;
    private final BrowseGuiService browseGui;
    private final ShopSignStateRepository shopSignStates;
    private final NamespacedKey shopIdKey;
    private final NamespacedKey modeKey;
    /**
     * Index from sign to shop id; registerSign and unregisterSign keep it consistent with
     * signsByShop and signsByChunk.
     */
    private final Map<SignPos, String> shopBySign = new ConcurrentHashMap<>();
    private final Map<String, Set<SignPos>> signsByShop = new ConcurrentHashMap<>();
    private final Map<ChunkPos, Set<SignPos>> signsByChunk = new ConcurrentHashMap<>();
    /**
     * Each position is added once while it has an entry in pendingBySign, which holds the merged
     * action. A position unregistered while queued stays in this deque but is skipped once its
     * action is gone.
     */
    private final ConcurrentLinkedDeque<SignPos> pendingQueue = new ConcurrentLinkedDeque<>();
    private final Map<SignPos, UpdateAction> pendingBySign = new ConcurrentHashMap<>();
    /**
     * Chunk scans still waiting; queuedChunkScans holds the same positions so that a chunk is
     * queued at most once until it is polled.
     */
    private final ConcurrentLinkedDeque<ChunkPos> chunkScanQueue = new ConcurrentLinkedDeque<>();
    private final Set<ChunkPos> queuedChunkScans = ConcurrentHashMap.newKeySet();
    /**
     * Replaced as a whole by refreshCachesAsync, so readers see either the old map or the new one
     * and never a half-built map.
     */
    private volatile Map<String, cc.garnorel.nrm.model.Listing> listingCache = Collections.emptyMap();
    private volatile Map<String, Boolean> openStateCache = Collections.emptyMap();

    public MarkerSignListener(Plugin plugin, NRMConfig config, ListingService listings, AuctionService auctions, PathTraceService pathTrace, ParticleBorderService borders, ShopTeleportService teleports, ShopSignStateRepository shopSignStates, BrowseGuiService browseGui) {
        this.plugin = plugin;
        this.config = config;
        this.listings = listings;
        this.auctions = auctions;
        this.pathTrace = pathTrace;
        this.borders = borders;
        this.teleports = teleports;
        this.shopSignStates = shopSignStates;
        this.browseGui = browseGui;
        this.shopIdKey = new NamespacedKey(plugin, "shop_sign_id");
        this.modeKey = new NamespacedKey(plugin, "shop_sign_mode");
        // The caches start empty, so the first lookups go straight to the services until the
        // initial async refresh has run.
        SchedulerCompat.runGlobal(plugin, this::enqueueInitialChunkScans);
        // Queue draining runs every tick, starting one tick after construction.
        SchedulerCompat.runGlobalTimer(plugin, this::processQueues, 1L, 1L);
        SchedulerCompat.runGlobalTimer(plugin, this::queueRotationForAllIndexedSigns, ROTATE_TICKS, ROTATE_TICKS);
        SchedulerCompat.runAsync(plugin, this::refreshCachesAsync);
        // The first timed refresh runs 20 ticks after start, after the immediate refresh scheduled
        // above.
        SchedulerCompat.runAsyncTimer(plugin, this::refreshCachesAsync, 20L, CACHE_REFRESH_TICKS);
    }

    @EventHandler
    public void onSignCreate(SignChangeEvent e) {
        // The header is compared trimmed and case-insensitively against two spellings.
        String l0 = safe(e.getLine(0));
        if (!l0.equalsIgnoreCase("[NRM]") && !l0.equalsIgnoreCase("[NEXUSREGIONMARKET]")) return;

        // Only a missing permission cancels the change. A blank shop id or an unknown listing just
        // sends a message, and the sign stays as typed and is not bound.
        if (!e.getPlayer().hasPermission("nrm.admin")) {
            e.getPlayer().sendMessage(I18n.t("§cNo permission to create NRM markers."));
            e.setCancelled(true);
            return;
        }

        String shopId = safe(e.getLine(1));
        if (shopId.isBlank()) {
            e.getPlayer().sendMessage(I18n.t("§cLine2 must be shopId (e.g. shop01)."));
            return;
        }

        Listing listing = listingForShop(shopId);
        if (listing == null) {
            e.getPlayer().sendMessage(I18n.t("§cNo listing exists for " + shopId + ". Publish first."));
            return;
        }

        e.getPlayer().sendMessage(I18n.t("§aNRM marker created for §f" + shopId + "§a."));
        // The lines are rewritten on the event itself, so the placed sign shows the rendered
        // listing text rather than what the player typed.
        e.setLine(0, "§b[NRM]");
        e.setLine(1, "§f" + shopId);
        e.setLine(2, trimLine(modePriceLine(listing)));
        e.setLine(3, trimLine(periodLine(listing)));

        // Binding the shop id, setting the mode and indexing read the block's sign state, so this
        // work is scheduled on the block's location instead of being done inline.
        SchedulerCompat.runAt(plugin, e.getBlock().getLocation(), () -> {
            var block = e.getBlock();
            var blockState = block.getState();
            if (blockState instanceof Sign sign) {
                bindShopId(sign, shopId);
                setMode(sign, DisplayMode.LISTING);
                registerSign(sign, shopId);
                renderListingLines(sign, listing);
            }
        });
    }

    @EventHandler
    public void onSignBreak(BlockBreakEvent e) {
        // A sign counts as a marker if it has a bound shop id, or, without one, if its
        // colour-stripped first line reads [NRM].
        if (!(e.getBlock().getState() instanceof Sign sign)) return;
        String shopId = readBoundShopId(sign);
        if (shopId.isBlank()) {
            String l0 = strip(sign.getLine(0));
            if (!l0.equalsIgnoreCase("[NRM]")) return;
        }
        unregisterSign(new SignPos(sign.getWorld().getName(), sign.getX(), sign.getY(), sign.getZ()));
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent e) {
        enqueueChunkScan(e.getChunk());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent e) {
        // Drops every indexed sign in the chunk. A later load of the same chunk queues it for a
        // new scan.
        removeChunkSigns(new ChunkPos(e.getWorld().getName(), e.getChunk().getX(), e.getChunk().getZ()));
    }

    @EventHandler
    public void onWorldUnload(WorldUnloadEvent e) {
        String worldName = e.getWorld().getName();
        // Matching chunks are collected first and removed afterwards, so the key set is not
        // changed while it is being iterated.
        List<ChunkPos> toRemove = new ArrayList<>();
        for (ChunkPos cp : signsByChunk.keySet()) {
            if (cp.world().equalsIgnoreCase(worldName)) toRemove.add(cp);
        }
        for (ChunkPos cp : toRemove) {
            removeChunkSigns(cp);
        }
    }

    @EventHandler
    public void onSignInteract(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (!(e.getPlayer() instanceof Player player)) return;
        if (e.getClickedBlock() == null) return;

        var b = e.getClickedBlock();
        if (!(b.getState() instanceof Sign sign)) return;

        // The shop id comes from persistent data, falling back to the second text line, which is
        // then bound so later reads skip the text.
        String l0 = strip(sign.getLine(0));
        if (!l0.equalsIgnoreCase("[NRM]")) return;
        String shopId = readBoundShopId(sign);
        if (shopId.isBlank()) {
            shopId = strip(sign.getLine(1));
            if (!shopId.isBlank()) bindShopId(sign, shopId);
        }
        if (shopId.isBlank()) return;
        // The click also registers the sign, so a marker not yet found by a scan gets indexed
        // here.
        registerSign(sign, shopId);

        var listing = listingForShop(shopId);
        if (listing == null) {
            player.sendMessage(I18n.t("§cThis shop listing no longer exists."));
            return;
        }

        // The click is cancelled only when a listing exists; for a missing listing the player gets
        // a message and the event is left alone.
        e.setCancelled(true);
        browseGui.openDetails(player, shopId);
    }

    @EventHandler
    public void onListingActivated(ListingActivatedEvent e) {
        var listing = e.listing();
        if (listing == null || listing.shopId() == null || listing.shopId().isBlank()) return;
        // Every known sign of the shop gets FORCE_STATUS, which wins over any action already
        // queued for it.
        queueShopForUpdate(listing.shopId(), UpdateAction.FORCE_STATUS);
    }

    /**
     * Chunks loaded before this listener existed fire no load events, so they are queued here once
     * at startup.
     */
    private void enqueueInitialChunkScans() {
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                enqueueChunkScan(chunk);
            }
        }
    }

    private void enqueueChunkScan(Chunk chunk) {
        if (chunk == null || chunk.getWorld() == null) return;
        ChunkPos cp = new ChunkPos(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
        if (queuedChunkScans.add(cp)) {
            chunkScanQueue.addLast(cp);
        }
    }

    /**
     * Scans run before updates, so signs indexed by a scan this tick can be queued in the same
     * pass.
     */
    private void processQueues() {
        processChunkScans();
        processSignUpdates();
    }

    private void processChunkScans() {
        int budget = CHUNK_SCAN_BUDGET_PER_TICK;
        // At most four chunks are taken per tick. The dedupe entry is removed on poll, so a reload
        // can queue the chunk again.
        while (budget-- > 0) {
            ChunkPos cp = chunkScanQueue.pollFirst();
            if (cp == null) return;
            queuedChunkScans.remove(cp);
            World world = Bukkit.getWorld(cp.world());
            if (world == null) continue;
            // Loaded state is checked on the global thread to skip dispatching, and checked again
            // inside the chunk task because the chunk can unload in between.
            if (!world.isChunkLoaded(cp.x(), cp.z())) continue;
            SchedulerCompat.runAt(plugin, world, cp.x(), cp.z(), () -> {
                if (!world.isChunkLoaded(cp.x(), cp.z())) return;
                scanChunk(world.getChunkAt(cp.x(), cp.z()));
            });
        }
    }

    private void scanChunk(Chunk chunk) {
        if (chunk == null || chunk.getWorld() == null) return;
        // Each sign tile with a bound or text-derived shop id is indexed and queued for REFRESH.
        // Signs whose first line is not [NRM] and that have no binding are skipped.
        for (var tile : chunk.getTileEntities()) {
            if (!(tile instanceof Sign sign)) continue;
            String shopId = readBoundShopId(sign);
            if (shopId.isBlank()) {
                String first = strip(sign.getLine(0));
                if (!first.equalsIgnoreCase("[NRM]")) continue;
                String fallback = strip(sign.getLine(1));
                if (fallback.isBlank()) continue;
                shopId = fallback;
                bindShopId(sign, shopId);
            }
            registerSign(sign, shopId);
            queueSign(new SignPos(sign.getWorld().getName(), sign.getX(), sign.getY(), sign.getZ()), UpdateAction.REFRESH);
        }
    }

    /**
     * The chunk's set is removed from the map first, so the unregisterSign calls below no longer
     * find it and only clear the other indexes and pending actions.
     */
    private synchronized void removeChunkSigns(ChunkPos cp) {
        Set<SignPos> signs = signsByChunk.remove(cp);
        if (signs == null || signs.isEmpty()) return;
        for (SignPos pos : new ArrayList<>(signs)) {
            unregisterSign(pos);
        }
    }

    /**
     * Every indexed sign is queued for ROTATE. Signs that already have a pending REFRESH or
     * FORCE_STATUS keep that action, by merge.
     */
    private void queueRotationForAllIndexedSigns() {
        for (SignPos pos : shopBySign.keySet()) {
            queueSign(pos, UpdateAction.ROTATE);
        }
    }

    private void queueShopForUpdate(String shopId, UpdateAction action) {
        Set<SignPos> set = signsByShop.get(shopId);
        if (set == null || set.isEmpty()) return;
        for (SignPos pos : set) {
            queueSign(pos, action);
        }
    }

    /**
     * Synchronized with the polling in processSignUpdates, so that the action map and the deque
     * agree: a position is appended only when it had no pending action.
     */
    private synchronized void queueSign(SignPos pos, UpdateAction action) {
        if (pos == null || action == null) return;
        UpdateAction existing = pendingBySign.get(pos);
        if (existing == null) {
            pendingBySign.put(pos, action);
            pendingQueue.addLast(pos);
            return;
        }
        pendingBySign.put(pos, merge(existing, action));
    }

    /**
     * Ranks actions so that the one covering more work wins. For example, a pending ROTATE
     * followed by a queued REFRESH gives REFRESH, and anything combined with FORCE_STATUS gives
     * FORCE_STATUS.
     */
    private UpdateAction merge(UpdateAction existing, UpdateAction incoming) {
        if (existing == UpdateAction.FORCE_STATUS || incoming == UpdateAction.FORCE_STATUS) return UpdateAction.FORCE_STATUS;
        if (existing == UpdateAction.REFRESH || incoming == UpdateAction.REFRESH) return UpdateAction.REFRESH;
        return UpdateAction.ROTATE;
    }

    private void processSignUpdates() {
        int budget = UPDATE_BUDGET_PER_TICK;
        while (budget-- > 0) {
            SignPos pos;
            UpdateAction action;
            // Polling and removing the action together under the lock keeps a concurrent queueSign
            // from merging into an entry that is being taken.
            synchronized (this) {
                pos = pendingQueue.pollFirst();
                if (pos == null) return;
                action = pendingBySign.remove(pos);
            }
            // A null action means the sign was unregistered after it was queued.
            if (action == null) continue;
            World world = Bukkit.getWorld(pos.world());
            if (world == null) continue;
            // The chunk coordinates come from the block position by shifting, as in chunkPos, so
            // the update runs on the scheduler that owns the sign's chunk.
            SchedulerCompat.runAt(plugin, world, pos.x() >> 4, pos.z() >> 4, () -> updateSign(pos, action));
        }
    }

    /**
     * Checks the block against the index before rendering. If the block is no longer a sign, or is
     * no longer a marker, it is unregistered. If its bound shop differs from the indexed one, it
     * is re-indexed under the sign's own id.
     */
    private void updateSign(SignPos pos, UpdateAction action) {
        String mappedShopId = shopBySign.get(pos);
        if (mappedShopId == null || mappedShopId.isBlank()) return;

        World world = Bukkit.getWorld(pos.world());
        if (world == null) return;
        if (!world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) return;

        var b = world.getBlockAt(pos.x(), pos.y(), pos.z());
        if (!(b.getState() instanceof Sign sign)) {
            unregisterSign(pos);
            return;
        }

        String signShopId = readBoundShopId(sign);
        if (signShopId.isBlank()) {
            String first = strip(sign.getLine(0));
            if (!first.equalsIgnoreCase("[NRM]")) {
                unregisterSign(pos);
                return;
            }
            signShopId = strip(sign.getLine(1));
            if (signShopId.isBlank()) {
                unregisterSign(pos);
                return;
            }
            // A marker found only by its text is bound here, so later updates read the id from
            // persistent data.
            bindShopId(sign, signShopId);
        }

        if (!mappedShopId.equalsIgnoreCase(signShopId)) {
            unregisterSign(pos);
            registerSign(sign, signShopId);
            mappedShopId = signShopId;
        }

        var listing = listingForShop(mappedShopId);
        if (listing == null) return;

        // FORCE_STATUS shows status straight away for an active owned listing instead of waiting
        // for rotation, so it reads the listing and open state past the caches.
        if (action == UpdateAction.FORCE_STATUS) {
            listing = listings.byShopId(mappedShopId).orElse(listing);
            if (listing.isActive() && listing.owner() != null) {
                setMode(sign, DisplayMode.STATUS);
                renderStatusLines(sign, listing, shopSignStates.isOpen(listing.shopId()));
            } else {
                setMode(sign, DisplayMode.LISTING);
                renderListingLines(sign, listing);
            }
            return;
        }

        // ROTATE advances the stored mode for an active owned listing. For example, STATUS becomes
        // CUSTOM, and LISTING or CUSTOM becomes STATUS; any other listing is reset to LISTING.
        if (action == UpdateAction.ROTATE) {
            if (listing.isActive() && listing.owner() != null) {
                DisplayMode next = nextMode(readMode(sign), true);
                setMode(sign, next);
                renderByMode(sign, listing, next);
            } else {
                setMode(sign, DisplayMode.LISTING);
                renderListingLines(sign, listing);
            }
            return;
        }

        // REFRESH redraws the current mode without advancing it, and falls back to LISTING when
        // the listing is inactive or has no owner.
        DisplayMode mode = readMode(sign);
        if (!listing.isActive() || listing.owner() == null) {
            mode = DisplayMode.LISTING;
            setMode(sign, mode);
        }
        renderByMode(sign, listing, mode);
    }

    private void refreshCachesAsync() {
        try {
            Map<String, cc.garnorel.nrm.model.Listing> byShop = new ConcurrentHashMap<>();
            // Listings are gathered across every state. When several share a shop id, the one from
            // the later state in enum order overwrites the earlier one.
            for (var state : ListingState.values()) {
                for (var listing : listings.repo().listByState(state)) {
                    if (listing.shopId() == null || listing.shopId().isBlank()) continue;
                    byShop.put(listing.shopId(), listing);
                }
            }
            Map<String, Boolean> openByShop = shopSignStates.listAllOpenStates();
            // Both caches are assigned only after both reads succeed, so an exception leaves both
            // maps from the previous refresh in place.
            listingCache = byShop;
            openStateCache = openByShop;
        } catch (Exception ignored) {
            // keep the previous caches if the refresh fails
        }
    }

    /**
     * Reads the cache first and then the listing service on a miss; it returns null for a blank id
     * or an unknown shop.
     */
    private cc.garnorel.nrm.model.Listing listingForShop(String shopId) {
        if (shopId == null || shopId.isBlank()) return null;
        cc.garnorel.nrm.model.Listing cached = listingCache.get(shopId);
        if (cached != null) return cached;
        return listings.byShopId(shopId).orElse(null);
    }

    private boolean openForShop(String shopId) {
        // A blank id counts as open. Otherwise the cached state is used, falling back to the
        // repository for shops not yet cached.
        if (shopId == null || shopId.isBlank()) return true;
        Boolean cached = openStateCache.get(shopId);
        if (cached != null) return cached;
        return shopSignStates.isOpen(shopId);
    }

    /**
     * Synchronized with unregisterSign and queueSign, so the three indexes are updated together.
     * If the sign's shop changes, the position moves out of the old shop's set, and that set is
     * dropped when it becomes empty.
     */
    private synchronized void registerSign(Sign sign, String shopId) {
        if (sign == null || sign.getWorld() == null || shopId == null || shopId.isBlank()) return;
        SignPos pos = new SignPos(sign.getWorld().getName(), sign.getX(), sign.getY(), sign.getZ());
        String previousShop = shopBySign.put(pos, shopId);
        if (previousShop != null && !previousShop.equalsIgnoreCase(shopId)) {
            Set<SignPos> prevSet = signsByShop.get(previousShop);
            if (prevSet != null) {
                prevSet.remove(pos);
                if (prevSet.isEmpty()) signsByShop.remove(previousShop);
            }
        }
        signsByShop.computeIfAbsent(shopId, k -> ConcurrentHashMap.newKeySet()).add(pos);
        signsByChunk.computeIfAbsent(pos.chunkPos(), k -> ConcurrentHashMap.newKeySet()).add(pos);
    }

    /**
     * Clears the position from every index and drops its pending action. Empty shop and chunk sets
     * are removed so that the maps do not keep empty keys.
     */
    private synchronized void unregisterSign(SignPos pos) {
        if (pos == null) return;
        String shopId = shopBySign.remove(pos);
        if (shopId != null) {
            Set<SignPos> byShop = signsByShop.get(shopId);
            if (byShop != null) {
                byShop.remove(pos);
                if (byShop.isEmpty()) signsByShop.remove(shopId);
            }
        }
        Set<SignPos> byChunk = signsByChunk.get(pos.chunkPos());
        if (byChunk != null) {
            byChunk.remove(pos);
            if (byChunk.isEmpty()) signsByChunk.remove(pos.chunkPos());
        }
        pendingBySign.remove(pos);
    }

    private void renderByMode(Sign sign, cc.garnorel.nrm.model.Listing listing, DisplayMode mode) {
        if (mode == DisplayMode.STATUS) {
            // STATUS goes through openForShop here, which may use the cached state. The
            // FORCE_STATUS path reads the repository directly.
            renderStatusLines(sign, listing, openForShop(listing.shopId()));
        } else if (mode == DisplayMode.CUSTOM) {
            renderCustomLines(sign);
        } else {
            renderListingLines(sign, listing);
        }
    }

    /**
     * With owned false this always returns LISTING; with owned true it toggles STATUS to CUSTOM
     * and anything else to STATUS.
     */
    private DisplayMode nextMode(DisplayMode current, boolean owned) {
        if (!owned) return DisplayMode.LISTING;
        return current == DisplayMode.STATUS ? DisplayMode.CUSTOM : DisplayMode.STATUS;
    }

    private void renderStatusLines(Sign sign, cc.garnorel.nrm.model.Listing listing, boolean open) {
        String ownerName = ownerName(listing.owner());
        String l0 = "§b[NRM]";
        String l1 = trimLine("§f" + listing.regionId());
        String l2 = trimLine("§7" + ownerName);
        // Each line is cut to 40 characters by trimLine, colour codes included.
        String l3 = trimLine(open ? "§aOPEN" : "§cCLOSED");
        setLinesIfChanged(sign, l0, l1, l2, l3);
    }

    private void renderListingLines(Sign sign, cc.garnorel.nrm.model.Listing listing) {
        String l0 = "§b[NRM]";
        String l1 = trimLine("§f" + listing.shopId());
        String l2 = trimLine(modePriceLine(listing));
        String l3 = trimLine(periodLine(listing));
        setLinesIfChanged(sign, l0, l1, l2, l3);
    }

    /**
     * For example, BOTH with a buy price of 1500.0 and a rent price of 12.5 renders as B:1500
     * R:12.50 with colour codes in between.
     */
    private String modePriceLine(cc.garnorel.nrm.model.Listing listing) {
        if (listing == null) return "§7N/A";
        return switch (listing.mode()) {
            case BUY -> "§aBuy: §f" + price(listing.buyPrice());
            case RENT -> "§6Rent: §f" + price(listing.rentPrice());
            case BOTH -> "§dB:§f" + price(listing.buyPrice()) + " §dR:§f" + price(listing.rentPrice());
        };
    }

    private String periodLine(cc.garnorel.nrm.model.Listing listing) {
        // A missing or non-positive rent period shows a click hint in place of the period.
        if (listing == null || listing.rentPeriodSec() == null || listing.rentPeriodSec() <= 0) return "§7Click to open";
        return "§7P: §f" + cc.garnorel.nrm.util.TimeFormat.formatMonthsWeeksDays(listing.rentPeriodSec());
    }

    private String price(Double value) {
        if (value == null) return "N/A";
        // Whole values print without decimals, so 1500.0 gives 1500. Others get two decimals with
        // a dot separator from Locale.US, so 12.5 gives 12.50.
        if (Math.floor(value) == value) return Long.toString(value.longValue());
        return String.format(Locale.US, "%.2f", value);
    }

    private void renderCustomLines(Sign sign) {
        String l0 = "§b[NRM]";
        String l1 = trimLine("§f" + CUSTOM_LINE_1);
        String l2 = trimLine("§7" + CUSTOM_LINE_2);
        String l3 = trimLine("§7" + CUSTOM_LINE_3);
        setLinesIfChanged(sign, l0, l1, l2, l3);
    }

    /**
     * Lines are compared trimmed, and the block is written only when something differs, so
     * repeated rotations and refreshes with unchanged text cause no block update.
     */
    private void setLinesIfChanged(Sign sign, String l0, String l1, String l2, String l3) {
        if (safe(sign.getLine(0)).equals(safe(l0))
                && safe(sign.getLine(1)).equals(safe(l1))
                && safe(sign.getLine(2)).equals(safe(l2))
                && safe(sign.getLine(3)).equals(safe(l3))) {
            return;
        }
        sign.setLine(0, l0);
        sign.setLine(1, l1);
        sign.setLine(2, l2);
        sign.setLine(3, l3);
        // The update is forced and does not apply physics.
        sign.update(true, false);
    }

    private void bindShopId(Sign sign, String shopId) {
        if (sign == null || shopId == null || shopId.isBlank()) return;
        PersistentDataContainer pdc = sign.getPersistentDataContainer();
        pdc.set(shopIdKey, PersistentDataType.STRING, shopId);
        // The block is updated right away so the bound id is saved with the sign and not only held
        // on this state copy.
        sign.update(true, false);
    }

    private String readBoundShopId(Sign sign) {
        if (sign == null) return "";
        PersistentDataContainer pdc = sign.getPersistentDataContainer();
        String shopId = pdc.get(shopIdKey, PersistentDataType.STRING);
        // A missing value returns an empty string, so callers test with isBlank and never with
        // null.
        return shopId == null ? "" : shopId.trim();
    }

    private void setMode(Sign sign, DisplayMode mode) {
        if (sign == null || mode == null) return;
        sign.getPersistentDataContainer().set(modeKey, PersistentDataType.STRING, mode.name());
    }

    private DisplayMode readMode(Sign sign) {
        if (sign == null) return DisplayMode.LISTING;
        String stored = sign.getPersistentDataContainer().get(modeKey, PersistentDataType.STRING);
        // A missing, blank or unknown stored name falls back to LISTING instead of failing,
        // because valueOf throws for names that are not enum constants.
        if (stored == null || stored.isBlank()) return DisplayMode.LISTING;
        try {
            return DisplayMode.valueOf(stored);
        } catch (Exception ignored) {
            return DisplayMode.LISTING;
        }
    }

    /**
     * Uses the player's known name when there is one, and otherwise the first eight characters of
     * the UUID string.
     */
    private String ownerName(java.util.UUID owner) {
        if (owner == null) return "No owner";
        OfflinePlayer op = Bukkit.getOfflinePlayer(owner);
        String name = op.getName();
        if (name != null && !name.isBlank()) return name;
        String raw = owner.toString();
        return raw.length() > 8 ? raw.substring(0, 8) : raw;
    }

    private String trimLine(String value) {
        if (value == null) return "";
        // Cuts at 40 characters, counting colour codes as characters.
        return value.length() <= 40 ? value : value.substring(0, 40);
    }

    private String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Turns section signs into ampersands and removes colour and format codes before trimming. For
     * example, "§b[NRM]" becomes "&b[NRM]" and then "[NRM]", so styled headers still match.
     */
    private String strip(String s) {
        return s == null ? "" : s.replace('§', '&').replaceAll("&[0-9a-fk-orA-FK-OR]", "").trim();
    }
}
