/*
 * Captures the blocks of a WorldGuard region into a WorldEdit clipboard, saves it as a Sponge
 * schematic (either a per-shop snapshot recorded in the repository or a per-world, per-region
 * baseline), and pastes a region's baseline back into the world. When SchedulerCompat reports
 * Folia, the work is split up: block reads and writes run chunk by chunk on the region scheduler
 * through visitBlocks and visitChunk, file I/O runs on async threads through async, and exclusive
 * allows only one operation per world and region key at a time. Otherwise each public operation is
 * handed to PaperRestoreService through paperAction. The volatile stopping flag, set by shutdown,
 * makes pending steps fail and makes new operations return false.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.Snapshot;
import cc.garnorel.nrm.store.repo.SnapshotRepository;
import cc.garnorel.nrm.util.SchedulerCompat;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardWriter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.util.SideEffect;
import com.sk89q.worldedit.util.SideEffectSet;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Captures and restores WorldEdit block data, including block-entity NBT. Per-shop
 * snapshots live in the "snapshots" directory; Sponge .schem baselines are scoped by
 * world and WorldGuard region.
 */
public final class RestoreService {
    /**
     * Upper bound on block actions per scheduler run of one chunk; a full 16x16 column of 384
     * heights (98,304 blocks) takes 24 runs.
     */
    private static final int BLOCKS_PER_TICK = 4096;

    private final Plugin plugin;
    private final WorldGuardFacade wg;
    private final SnapshotRepository snapshots;
    private final PaperRestoreService paper;
    /**
     * Used only by the Folia paste in restore: network, lighting and POI updates are switched on
     * and every other side effect stays off; the NETWORK effect is looked up by name.
     */
    private final SideEffectSet foliaEffects;
    /**
     * In-flight results keyed by lower-cased "world:region"; a present key makes exclusive refuse
     * any further operation on that region until it is removed.
     */
    private final ConcurrentHashMap<String, CompletableFuture<Boolean>> operations = new ConcurrentHashMap<>();
    /**
     * Volatile because it is read on scheduler and async threads and written by shutdown.
     */
    private volatile boolean stopping;

    public RestoreService(Plugin plugin, WorldGuardFacade wg, SnapshotRepository snapshots) {
        this.plugin = plugin;
        this.wg = wg;
        this.snapshots = snapshots;
        // Null on Folia, and every public entry point branches on that null check.
        this.paper = SchedulerCompat.isFolia() ? null : new PaperRestoreService(plugin, wg, snapshots);
        this.foliaEffects = paper != null
                ? SideEffectSet.defaults()
                : SideEffectSet.none()
                        .with(SideEffect.valueOf("NETWORK"), SideEffect.State.ON)
                        .with(SideEffect.LIGHTING, SideEffect.State.ON)
                        .with(SideEffect.POI_UPDATE, SideEffect.State.ON);
    }

    private File snapshotFile(String shopId) {
        return new File(plugin.getDataFolder(), "snapshots/" + sanitize(shopId) + ".schem");
    }

    private File regionBaselineFile(String world, String regionId) {
        return new File(plugin.getDataFolder(),
                "baselines/" + sanitize(world) + "/" + sanitize(regionId) + ".schem");
    }

    private static String sanitize(String value) {
        // Replaces each character outside letters, digits, dot, underscore and hyphen with an
        // underscore, so "my shop/1" becomes "my_shop_1"; distinct ids such as "a b" and "a/b" map
        // to the same file.
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public boolean hasSnapshot(String shopId) {
        // Requires both a repository record and an existing file at the path that record stores
        // relative to the data folder.
        return shopId != null && snapshots.get(shopId)
                .map(snapshot -> new File(plugin.getDataFolder(), snapshot.file()).isFile())
                .orElse(false);
    }

    public boolean hasSnapshot(Listing listing) {
        return listing != null && hasSnapshot(listing.shopId());
    }

    public boolean hasRegionBaseline(String world, String regionId) {
        return world != null && regionId != null && regionBaselineFile(world, regionId).isFile();
    }

    public boolean hasRegionBaseline(Listing listing) {
        return listing != null && hasRegionBaseline(listing.world(), listing.regionId());
    }

    public CompletableFuture<Boolean> ensureSnapshot(Listing listing) {
        return hasSnapshot(listing) ? CompletableFuture.completedFuture(true) : createSnapshot(listing);
    }

    public CompletableFuture<Boolean> ensureRegionBaseline(World world, String regionId) {
        if (world == null || regionId == null) return CompletableFuture.completedFuture(false);
        if (paper != null) {
            return paperAction(() -> {
                paper.ensureRegionBaseline(world, regionId);
                return paper.hasRegionBaseline(world.getName(), regionId);
            });
        }
        // Fast path only; captureBaseline repeats the check after taking the region key.
        if (hasRegionBaseline(world.getName(), regionId)) return CompletableFuture.completedFuture(true);
        return captureBaseline(world, regionId, false);
    }

    public CompletableFuture<Boolean> overrideRegionBaseline(World world, String regionId) {
        if (world == null || regionId == null) return CompletableFuture.completedFuture(false);
        if (paper != null) {
            return paperAction(() -> {
                paper.overrideRegionBaseline(world, regionId);
                return paper.hasRegionBaseline(world.getName(), regionId);
            });
        }
        // Always captures and replaces any existing baseline file.
        return captureBaseline(world, regionId, true);
    }

    private CompletableFuture<Boolean> captureBaseline(World world, String regionId, boolean overwrite) {
        return exclusive(world.getName(), regionId, () -> {
            // Rechecked inside the exclusive section because another capture may have written the
            // file between the caller's check and this point.
            if (!overwrite && hasRegionBaseline(world.getName(), regionId)) {
                return CompletableFuture.completedFuture(true);
            }
            // Block reads happen on the region threads in capture, then the schematic is written
            // on an async thread; a null clipboard means the region no longer exists.
            return capture(world, regionId).thenCompose(clipboard -> async(() -> {
                if (clipboard == null) return false;
                writeClipboard(regionBaselineFile(world.getName(), regionId), clipboard);
                return true;
            }));
        });
    }

    public CompletableFuture<Boolean> createSnapshot(Listing listing) {
        if (listing == null) return CompletableFuture.completedFuture(false);
        if (paper != null) {
            return paperAction(() -> {
                paper.createSnapshot(listing);
                return paper.hasSnapshot(listing);
            });
        }
        World world = Bukkit.getWorld(listing.world());
        if (world == null) return CompletableFuture.completedFuture(false);
        // Locks on the region key, not the shop id, so a snapshot and a baseline capture of the
        // same region cannot run together.
        return exclusive(listing.world(), listing.regionId(), () -> capture(world, listing.regionId()).thenCompose(clipboard ->
                async(() -> {
                    if (clipboard == null) return false;
                    File file = snapshotFile(listing.shopId());
                    ClipboardFormat format = writeClipboard(file, clipboard);
                    Instant now = Instant.now();
                    // Stores the schematic format name, the path relative to the data folder and
                    // the same instant for both timestamp fields.
                    snapshots.upsert(new Snapshot(listing.shopId(), format.getName(),
                            "snapshots/" + file.getName(), now, now));
                    return true;
                })));
    }

    /**
     * Pastes the region's baseline schematic, not the shop snapshot.
     */
    public CompletableFuture<Boolean> restore(Listing listing) {
        if (listing == null) return CompletableFuture.completedFuture(false);
        if (paper != null) return paperAction(() -> paper.restore(listing));
        World world = Bukkit.getWorld(listing.world());
        ProtectedRegion region = world == null ? null
                : wg.regionById(world, listing.regionId()).orElse(null);
        // Returns false without locking when the world is not loaded, the region is gone, or no
        // baseline file exists.
        if (region == null || !hasRegionBaseline(listing)) {
            return CompletableFuture.completedFuture(false);
        }
        return exclusive(listing.world(), listing.regionId(), () -> async(() ->
                readClipboard(regionBaselineFile(listing.world(), listing.regionId())))
                .thenCompose(clipboard -> {
                    BlockVector3 min = region.getMinimumPoint();
                    // Aligns the saved clipboard to the region's current minimum: with region min
                    // (100,64,200) and clipboard min (90,64,200) the offset is (10,0,0), so world
                    // block (105,70,203) is filled from clipboard block (95,70,203).
                    BlockVector3 offset = min.subtract(clipboard.getMinimumPoint());
                    BlockVector3 max = clipboard.getMaximumPoint().add(offset);
                    return visitBlocks(world, min, max, (weWorld, pos) -> {
                        // The visited box is the clipboard extent shifted by the offset; positions
                        // outside the region's own shape are left untouched.
                        if (region.contains(pos)) {
                            weWorld.setBlock(pos, clipboard.getFullBlock(pos.subtract(offset)), foliaEffects);
                        }
                    }).thenApply(ignored -> true);
                }));
    }

    private CompletableFuture<Clipboard> capture(World world, String regionId) {
        // Captures the region's cuboid bounding box, so for a non-cuboid region blocks outside its
        // shape are copied too.
        ProtectedRegion region = wg.regionById(world, regionId).orElse(null);
        if (region == null) return CompletableFuture.completedFuture(null);
        BlockVector3 min = region.getMinimumPoint();
        BlockVector3 max = region.getMaximumPoint();
        return async(() -> {
            Clipboard clipboard = new BlockArrayClipboard(new CuboidRegion(min, max));
            // The origin at the region minimum is what lets restore compute its offset from the
            // clipboard's minimum point.
            clipboard.setOrigin(min);
            return clipboard;
        }).thenCompose(clipboard -> visitBlocks(world, min, max, (weWorld, pos) -> {
            BaseBlock block = weWorld.getFullBlock(pos);
            block.getNbtData(); // Force transfer of block-entity data into the clipboard.
            clipboard.setBlock(pos, block);
        }).thenApply(ignored -> clipboard));
    }

    private CompletableFuture<Void> visitBlocks(World world, BlockVector3 min, BlockVector3 max, BlockAction action) {
        // Chains one future per chunk so chunks are visited strictly one after another; a failed
        // chunk makes every later step in the chain fail without running.
        CompletableFuture<Void> sequence = CompletableFuture.completedFuture(null);
        // Arithmetic shift floors negative coordinates: x = -1 and x = -16 fall in chunk -1, x =
        // -17 in chunk -2.
        int minChunkX = min.x() >> 4;
        int maxChunkX = max.x() >> 4;
        int minChunkZ = min.z() >> 4;
        int maxChunkZ = max.z() >> 4;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                int chunkX = cx, chunkZ = cz;
                sequence = sequence.thenCompose(ignored ->
                        visitChunk(world, chunkX, chunkZ, min, max, action));
            }
        }
        return sequence;
    }

    private CompletableFuture<Void> visitChunk(World world, int chunkX, int chunkZ,
            BlockVector3 min, BlockVector3 max, BlockAction action) {
        // Checked before loading each chunk so a chain stops at the next chunk after shutdown.
        if (stopping) {
            return CompletableFuture.failedFuture(new IllegalStateException("Plugin is stopping"));
        }
        // The true argument lets the server generate the chunk if it does not exist yet.
        return world.getChunkAtAsync(chunkX, chunkZ, true).thenCompose(chunk -> {
            CompletableFuture<Void> future = new CompletableFuture<>();
            // Clamps the box to this chunk and to the world's build height; for chunk 6 the x span
            // is cut to 96..111.
            int startX = Math.max(min.x(), chunkX << 4);
            int endX = Math.min(max.x(), (chunkX << 4) + 15);
            int startZ = Math.max(min.z(), chunkZ << 4);
            int endZ = Math.min(max.z(), (chunkZ << 4) + 15);
            int startY = Math.max(min.y(), world.getMinHeight());
            int endY = Math.min(max.y(), world.getMaxHeight() - 1);
            int width = endX - startX + 1;
            int depth = endZ - startZ + 1;
            // Zero when the box lies entirely above or below the world's height range; the first
            // run then completes at once without any action.
            long total = (long) width * depth * Math.max(0, endY - startY + 1);
            // Single-element arrays act as mutable counters that the repeating lambda can update
            // between runs.
            long[] index = {0};
            boolean[] ticketed = {false};
            try {
                // Runs every tick, starting one tick later, on the scheduler region that owns this
                // chunk, so world access happens on the owning thread; each run resumes at index
                // and handles at most BLOCKS_PER_TICK blocks.
                Bukkit.getRegionScheduler().runAtFixedRate(plugin, world, chunkX, chunkZ, task -> {
                    try {
                        if (stopping) throw new IllegalStateException("Plugin is stopping");
                        if (!ticketed[0]) {
                            // The plugin ticket keeps the chunk loaded across the many runs; every
                            // exit path removes it only if it was added.
                            chunk.addPluginChunkTicket(plugin);
                            ticketed[0] = true;
                        }
                        com.sk89q.worldedit.world.World weWorld = BukkitAdapter.adapt(world);
                        for (int processed = 0; processed < BLOCKS_PER_TICK && index[0] < total; processed++) {
                            long current = index[0];
                            // Decodes the linear index with x fastest, then z, then y: for width
                            // 16, depth 16 and index 300 this gives x = startX + 12, z = startZ +
                            // 2, y = startY + 1.
                            int x = startX + (int) (current % width);
                            int z = startZ + (int) ((current / width) % depth);
                            int y = startY + (int) (current / ((long) width * depth));
                            action.accept(weWorld, BlockVector3.at(x, y, z));
                            index[0]++;
                        }
                        // Completing the future lets the chain in visitBlocks move to the next
                        // chunk.
                        if (index[0] >= total) {
                            task.cancel();
                            if (ticketed[0]) chunk.removePluginChunkTicket(plugin);
                            future.complete(null);
                        }
                    } catch (Throwable error) {
                        task.cancel();
                        if (ticketed[0]) chunk.removePluginChunkTicket(plugin);
                        future.completeExceptionally(error);
                    }
                }, 1L, 1L);
            } catch (Throwable error) {
                future.completeExceptionally(error);
            }
            return future;
        });
    }

    private CompletableFuture<Boolean> exclusive(String worldName, String regionId,
            Supplier<CompletableFuture<Boolean>> operation) {
        // Does not queue: a stopping service or a busy key yields false immediately.
        if (stopping) return CompletableFuture.completedFuture(false);
        String key = worldName.toLowerCase(Locale.ROOT) + ":" + regionId.toLowerCase(Locale.ROOT);
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // putIfAbsent makes claiming the key atomic, so two concurrent callers cannot both run on
        // one region.
        if (operations.putIfAbsent(key, result) != null) {
            return CompletableFuture.completedFuture(false);
        }
        try {
            // The returned result never completes exceptionally: errors are logged and become
            // false, and only a value of TRUE becomes true.
            operation.get().whenComplete((value, error) -> {
                // Two-argument remove clears the key only if it still maps to this call's future,
                // so it is harmless after shutdown has cleared the map.
                operations.remove(key, result);
                if (error != null) {
                    plugin.getLogger().warning("Schematic operation failed for " + key
                            + ": " + error.getMessage());
                }
                // Has no effect when shutdown already completed the result with false.
                result.complete(error == null && Boolean.TRUE.equals(value));
            });
        } catch (Throwable error) {
            operations.remove(key, result);
            plugin.getLogger().warning("Schematic operation failed for " + key
                    + ": " + error.getMessage());
            result.complete(false);
        }
        return result;
    }

    /**
     * Runs work on an async thread and turns any exception, including a failure to schedule, into
     * exceptional completion; work that starts after shutdown fails instead of running.
     */
    private <T> CompletableFuture<T> async(Supplier<T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            SchedulerCompat.runAsync(plugin, () -> {
                try {
                    if (stopping) throw new IllegalStateException("Plugin is stopping");
                    future.complete(work.get());
                } catch (Throwable error) {
                    future.completeExceptionally(error);
                }
            });
        } catch (Throwable error) {
            future.completeExceptionally(error);
        }
        return future;
    }

    private CompletableFuture<Boolean> paperAction(Supplier<Boolean> action) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Runnable run = () -> {
            try {
                // Short-circuit evaluation skips the action entirely once stopping is set; a
                // thrown exception is logged and reported as false.
                result.complete(!stopping && action.get().booleanValue());
            } catch (Throwable error) {
                plugin.getLogger().warning("Schematic operation failed: " + error.getMessage());
                result.complete(false);
            }
        };
        // On the primary thread the action runs inline, so the returned future is already
        // complete; otherwise it is scheduled through SchedulerCompat.runGlobal.
        if (Bukkit.isPrimaryThread()) run.run();
        else SchedulerCompat.runGlobal(plugin, run);
        return result;
    }

    private Clipboard readClipboard(File file) {
        // The reader is chosen by detecting the format from the file itself.
        ClipboardFormat format = ClipboardFormats.findByFile(file);
        if (format == null) throw new IllegalStateException("Unknown schematic format: " + file.getName());
        try (FileInputStream input = new FileInputStream(file);
                ClipboardReader reader = format.getReader(input)) {
            return reader.read();
        } catch (Exception error) {
            throw new IllegalStateException("Cannot read " + file.getName(), error);
        }
    }

    private ClipboardFormat writeClipboard(File file, Clipboard clipboard) {
        // Writing always uses the format registered under the "schem" alias, whatever format an
        // existing file had.
        ClipboardFormat format = ClipboardFormats.findByAlias("schem");
        if (format == null) throw new IllegalStateException("Sponge schematic format is unavailable");
        Path temporary = null;
        try {
            Files.createDirectories(file.toPath().getParent());
            // The temporary file sits in the target directory so the move stays on one file system
            // and a partly written schematic never replaces the target.
            temporary = Files.createTempFile(file.toPath().getParent(), ".nrm-", ".schem");
            try (FileOutputStream output = new FileOutputStream(temporary.toFile());
                    ClipboardWriter writer = format.getWriter(output)) {
                writer.write(clipboard);
            }
            try {
                // Replaces the target atomically where supported, otherwise with a plain replacing
                // move.
                Files.move(temporary, file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return format;
        } catch (Exception error) {
            throw new IllegalStateException("Cannot write " + file.getName(), error);
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // leftovers from a failed write.
            if (temporary != null) {
                try { Files.deleteIfExists(temporary); } catch (Exception ignored) {}
            }
        }
    }

    public void shutdown() {
        stopping = true;
        // Completes every pending exclusive result with false; the underlying chunk tasks fail on
        // their next run and release their tickets.
        operations.values().forEach(future -> future.complete(false));
        operations.clear();
    }

    @FunctionalInterface
    private interface BlockAction {
        /**
         * May throw checked exceptions, which visitChunk catches to fail that chunk's future.
         */
        void accept(com.sk89q.worldedit.world.World world, BlockVector3 pos) throws Exception;
    }
}
