/*
 * Captures WorldGuard regions into WorldEdit clipboards and saves them as schematic files under
 * the plugin data folder. There are two kinds of file: per-shop snapshots, which are also recorded
 * in the snapshot repository, and per-region baselines, which are keyed by sanitized world and
 * region names. Every capture goes through captureRegionClipboard, which copies the region's
 * bounding box, and then through writeClipboard, which picks a format and writes the file. Restore
 * reads only the region baseline and pastes it at the region's minimum point. Format lookup and
 * copy options use reflection, so library methods that are absent are skipped rather than failing.
 */
package cc.garnorel.nrm.market;

import cc.garnorel.nrm.model.Listing;
import cc.garnorel.nrm.model.Snapshot;
import cc.garnorel.nrm.store.repo.SnapshotRepository;
import cc.garnorel.nrm.wg.WorldGuardFacade;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardWriter;
import com.sk89q.worldedit.function.operation.ForwardExtentCopy;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.session.ClipboardHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Paper implementation: captures per-shop snapshots and per-region baselines.
 *
 * Baselines are stored under the data folder in baselines/<world>/<region>.schem.
 *
 * Restore pastes the region baseline; without a baseline nothing is restored.
 */
final class PaperRestoreService {
    private final Plugin plugin;
    private final Logger log;
    private final WorldGuardFacade wg;
    private final SnapshotRepository snapshots;

    public PaperRestoreService(Plugin plugin, WorldGuardFacade wg, SnapshotRepository snapshots) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.wg = wg;
        this.snapshots = snapshots;
    }

    // ---- File helpers ----

    private File snapshotFile(String shopId) {
        // Creates the snapshots directory on demand. The result of mkdirs is not consulted; if the
        // directory cannot be made, the later FileOutputStream throws and writeClipboard wraps
        // that error.
        File dir = new File(plugin.getDataFolder(), "snapshots");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, shopId + ".schem");
    }

    private File regionBaselineFile(String world, String regionId) {
        // Baselines nest per world as baselines/<sanitized world>/ under the data folder. The
        // directory is created even when the caller only checks whether a baseline exists.
        File dir = new File(plugin.getDataFolder(), "baselines" + File.separator + sanitize(world));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, sanitize(regionId) + ".schem");
    }

    private String sanitize(String input) {
        if (input == null || input.isBlank()) {
            return "unknown";
        }
        // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore,
        // so "my world!" turns into "my_world_". A null or blank input maps to "unknown".
        return input.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public boolean hasSnapshot(String shopId) {
        if (shopId == null || shopId.isBlank()) {
            return false;
        }
        // The repository row holds a path relative to the data folder (createSnapshot writes
        // "snapshots/<shopId>.schem"). A row whose file has been deleted therefore counts as no
        // snapshot.
        Optional<Snapshot> existing = snapshots.get(shopId);
        if (existing.isEmpty()) {
            return false;
        }
        File file = new File(plugin.getDataFolder(), existing.get().file());
        return file.exists();
    }

    public boolean hasSnapshot(Listing listing) {
        return listing != null && hasSnapshot(listing.shopId());
    }

    public boolean hasRegionBaseline(String world, String regionId) {
        if (world == null || world.isBlank() || regionId == null || regionId.isBlank()) {
            return false;
        }
        // Existence is checked on the sanitized path, which is the same path that
        // ensureRegionBaseline and restore use.
        return regionBaselineFile(world, regionId).exists();
    }

    public boolean hasRegionBaseline(Listing listing) {
        return listing != null && hasRegionBaseline(listing.world(), listing.regionId());
    }

    public void ensureSnapshot(Listing listing) {
        if (listing == null) {
            return;
        }
        // A stale row whose file is missing counts as no snapshot, so a new capture runs and its
        // upsert replaces the row.
        if (hasSnapshot(listing.shopId())) {
            return;
        }
        createSnapshot(listing);
    }

    // ---- Baseline helpers ----
    public void ensureRegionBaseline(World world, String regionId) {
        if (world == null || regionId == null || regionId.isBlank()) {
            return;
        }
        // An existing baseline is never replaced here; overrideRegionBaseline is the path that
        // overwrites one.
        if (hasRegionBaseline(world.getName(), regionId)) {
            return;
        }
        Clipboard cb = captureRegionClipboard(world, regionId);
        if (cb == null) {
            return;
        }
        File out = regionBaselineFile(world.getName(), regionId);
        // writeClipboard throws when no format is found or the write fails, so the log line below
        // runs only after a successful write.
        writeClipboard(out, cb);
        log.info("NRM region baseline created for " + world.getName() + ":" + regionId + " -> baselines/" + sanitize(world.getName()) + "/" + sanitize(regionId) + ".schem");
    }

    /** Capture and overwrite the baseline file for the whole region. */
    public void overrideRegionBaseline(World world, String regionId) {
        if (world == null || regionId == null || regionId.isBlank()) {
            return;
        }
        Clipboard cb = captureRegionClipboard(world, regionId);
        if (cb == null) {
            return;
        }
        File out = regionBaselineFile(world.getName(), regionId);
        writeClipboard(out, cb);
        log.info("NRM region baseline overridden for " + world.getName() + ":" + regionId + " -> baselines/" + sanitize(world.getName()) + "/" + sanitize(regionId) + ".schem");
    }

    public void createSnapshot(Listing listing) {
        // The listing must be non-null. Of the callers shown, only ensureSnapshot checks for null
        // before reaching this method.
        var bw = plugin.getServer().getWorld(listing.world());
        if (bw == null) {
            log.warning("NRM snapshot skipped: world not found " + listing.world());
            return;
        }
        var clipboard = captureRegionClipboard(bw, listing.regionId());
        if (clipboard == null) {
            return;
        }
        File out = snapshotFile(listing.shopId());
        var fmt = writeClipboard(out, clipboard);
        if (fmt == null) {
            return;
        }
        // This relative path is what hasSnapshot later resolves against the data folder. The same
        // instant is passed for both time fields of the row.
        String rel = "snapshots/" + out.getName();
        var now = Instant.now();
        snapshots.upsert(new Snapshot(listing.shopId(), fmt.getName(), rel, now, now));
        log.info("NRM snapshot created for " + listing.shopId() + " -> " + rel);
    }

    public boolean restore(Listing listing) {
        var bw = plugin.getServer().getWorld(listing.world());
        if (bw == null) {
            return false;
        }
        // Missing world, region, baseline file or readable format makes restore return false.
        // Failures during the paste itself are thrown as RuntimeException instead.
        var region = wg.regionById(bw, listing.regionId()).orElse(null);
        if (region == null) {
            return false;
        }

        // Choose source: baseline only
        File baseline = regionBaselineFile(listing.world(), listing.regionId());
        if (!baseline.exists()) {
            return false; // no source available
        }

        var clipboard = readClipboard(baseline);
        if (clipboard == null) {
            return false;
        }

        // The captured clipboard's origin is the region minimum, so pasting at the current minimum
        // puts every block back where it was copied from. If the region bounds have changed since
        // capture, the pasted blocks no longer line up with the region.
        BlockVector3 min = region.getMinimumPoint();
        var weWorld = BukkitAdapter.adapt(bw);
        try (EditSession es = WorldEdit.getInstance().newEditSession(weWorld)) {
            var op = new ClipboardHolder(clipboard)
                    .createPaste(es)
                    .to(min)
                    .ignoreAirBlocks(false)
                    .build();
            Operations.complete(op);
            // Flushes queued changes before reporting success to the caller.
            es.flushSession();
            return true;
        } catch (Exception e) {
            throw new RuntimeException("Failed to restore " + listing.shopId(), e);
        }
    }

    // ---- IO helpers ----
    private Clipboard captureRegionClipboard(
            org.bukkit.World bw, String regionId) {
        // The region's min and max points define a cuboid, so for a non-cuboid region the whole
        // bounding box is captured.
        var region = wg.regionById(bw, regionId).orElse(null);
        if (region == null) {
            log.warning("NRM snapshot skipped: region not found " + regionId);
            return null;
        }
        BlockVector3 min = region.getMinimumPoint();
        BlockVector3 max = region.getMaximumPoint();
        var weWorld = BukkitAdapter.adapt(bw);
        try (EditSession es = WorldEdit.getInstance().newEditSession(weWorld)) {
            var cr = new CuboidRegion(min, max);
            var clipboard = new BlockArrayClipboard(cr);
            var copy = new ForwardExtentCopy(es, cr, clipboard, cr.getMinimumPoint());
            // Two spellings are tried for each option. A name the class lacks is skipped by
            // invokeOptional, so entities and biomes are left out whenever either setter exists.
            invokeOptional(copy, "setCopyingEntities", boolean.class, false);
            invokeOptional(copy, "setCopyEntities", boolean.class, false);
            invokeOptional(copy, "setCopyingBiomes", boolean.class, false);
            invokeOptional(copy, "setCopyBiomes", boolean.class, false);
            Operations.complete(copy);
            return clipboard;
        } catch (Exception e) {
            throw new RuntimeException("Failed to snapshot region " + regionId, e);
        }
    }

    private com.sk89q.worldedit.extent.clipboard.Clipboard readClipboard(File f) {
        // Returns null only when no format resolves; any read error is thrown wrapped.
        ClipboardFormat fmt = resolveFormatForRead(f);
        if (fmt == null) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(f); ClipboardReader reader = fmt.getReader(fis)) {
            return reader.read();
        } catch (Exception e) {
            throw new RuntimeException("Failed to read snapshot " + f.getName(), e);
        }
    }

    private ClipboardFormat writeClipboard(File out, com.sk89q.worldedit.extent.clipboard.Clipboard clipboard) {
        ClipboardFormat fmt = resolveFormatForWrite(out);
        if (fmt == null) {
            // Unlike reading, a missing format is an error here, because callers rely on a written
            // file.
            throw new IllegalStateException("No schematic format available");
        }
        try (FileOutputStream fos = new FileOutputStream(out);
                ClipboardWriter writer = fmt.getWriter(fos)) {
            writer.write(clipboard);
            return fmt;
        } catch (Exception e) {
            throw new RuntimeException("Failed to write snapshot " + out.getName(), e);
        }
    }

    // ---- Version-tolerant helpers ----
    private ClipboardFormat resolveFormatForRead(File f) {
        // Read order is: content detection, then the file extension as an alias, then "schem",
        // then "sponge", then the first registered format. For example, a "r1.schem" file whose
        // content is not recognized falls through to the "schem" alias.
        ClipboardFormat fmt = safeFindByFile(f);
        if (fmt == null) {
            String ext = extensionOf(f);
            if (ext != null) {
                fmt = findFormatByAlias(ext);
            }
        }
        if (fmt == null) {
            fmt = findFormatByAlias("schem");
        }
        if (fmt == null) {
            fmt = findFormatByAlias("sponge");
        }
        if (fmt == null) {
            try {
                var all = ClipboardFormats.getAll();
                if (all != null && !all.isEmpty()) {
                    fmt = all.iterator().next();
                }
            } catch (Throwable ignored) {
                // best effort fallback only
            }
        }
        return fmt;
    }

    private ClipboardFormat resolveFormatForWrite(File out) {
        ClipboardFormat fmt = null;

        // The extension is tried first because the target file may not exist yet. Content
        // detection runs only for a file that already exists. For "shop.schem" the alias "schem"
        // is the first lookup.
        String ext = extensionOf(out);
        if (ext != null) {
            fmt = findFormatByAlias(ext);
        }
        if (fmt == null && out.exists()) {
            fmt = safeFindByFile(out);
        }
        if (fmt == null) {
            fmt = findFormatByAlias("schem");
        }
        if (fmt == null) {
            fmt = findFormatByAlias("sponge");
        }
        if (fmt == null) {
            try {
                var all = ClipboardFormats.getAll();
                if (all != null && !all.isEmpty()) {
                    fmt = all.iterator().next();
                }
            } catch (Throwable ignored) {
                // best effort fallback only
            }
        }
        return fmt;
    }

    private ClipboardFormat safeFindByFile(File file) {
        try {
            // Catches Throwable, so an unreadable file or a missing method yields null and the
            // caller moves on to its next fallback.
            return ClipboardFormats.findByFile(file);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private String extensionOf(File file) {
        if (file == null) {
            return null;
        }
        String name = file.getName();
        int idx = name.lastIndexOf('.');
        // For "a.SCHEM" this returns "schem", and ".schem" also gives "schem". A name ending in a
        // dot, or one with no dot at all, gives null.
        if (idx >= 0 && idx < name.length() - 1) {
            return name.substring(idx + 1).toLowerCase(java.util.Locale.ROOT);
        }
        return null;
    }

    private static void invokeOptional(Object target, String method, Class<?> param, Object arg) {
        try {
            // getMethod finds only public methods. Any lookup or invocation failure is ignored, so
            // the option simply stays at its default.
            target.getClass().getMethod(method, param).invoke(target, arg);
        } catch (NoSuchMethodException ignored) {
        } catch (Throwable ignored) {
        }
    }

    private static ClipboardFormat findFormatByAlias(String alias) {
        if (alias == null || alias.isEmpty()) {
            return null;
        }
        try {
            // findByAlias is tried first. get(String) is tried only when findByAlias does not
            // exist; any other failure returns null at once. A result that is not a
            // ClipboardFormat also yields null.
            var m = ClipboardFormats.class.getMethod("findByAlias", String.class);
            Object r = m.invoke(null, alias);
            return r instanceof ClipboardFormat ? (ClipboardFormat) r : null;
        } catch (NoSuchMethodException e1) {
            try {
                var m2 = ClipboardFormats.class.getMethod("get", String.class);
                Object r2 = m2.invoke(null, alias);
                return r2 instanceof ClipboardFormat ? (ClipboardFormat) r2 : null;
            } catch (Throwable ignored) {
                return null;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }
}
