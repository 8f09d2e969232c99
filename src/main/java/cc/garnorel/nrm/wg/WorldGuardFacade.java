/*
 * Wraps WorldGuard's per-world region managers so the plugin can look up regions by id or by
 * location, test containment and ownership, and edit priority, flags, members and owners. Every
 * method fetches the world's RegionManager afresh from the WorldGuard platform container and
 * returns empty, false or an empty set when the world has none or the region id is unknown.
 * Editing methods change the region in memory first, then persist through the manager, and report
 * failure as false rather than throwing. Flag names are looked up in WorldGuard's flag registry
 * first, then in a small built-in alias table.
 */
package cc.garnorel.nrm.wg;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;
import cc.garnorel.nrm.market.RegionEntityIndex;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.FlagContext;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.InvalidFlagFormat;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.managers.storage.StorageException;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class WorldGuardFacade {
    private final NexusRegionManagerPlugin plugin;
    private final Logger logger;
    private final WorldGuardPlugin wgPlugin;
    private final FlagRegistry flagRegistry;
    private final RegionEntityIndex entityIndex;

    public WorldGuardFacade(NexusRegionManagerPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        // The lookup result is null when no plugin named WorldGuard is loaded, so requireNonNull
        // makes construction fail at once with that message instead of failing later on first use.
        this.wgPlugin = Objects.requireNonNull((WorldGuardPlugin) plugin.getServer().getPluginManager().getPlugin("WorldGuard"), "WorldGuard is required (depend in plugin.yml)");
        this.flagRegistry = WorldGuard.getInstance().getFlagRegistry();
        // Each facade builds its own entity index, and callers reach that same instance through
        // entityIndex().
        this.entityIndex = new RegionEntityIndex(plugin);
    }

    public RegionEntityIndex entityIndex() {
        return entityIndex;
    }

    public Optional<ProtectedRegion> regionById(World world, String regionId) {
        RegionManager mgr = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        if (mgr == null) return Optional.empty();
        ProtectedRegion r = mgr.getRegion(regionId);
        return Optional.ofNullable(r);
    }

    public Set<String> listRegionIds(World world) {
        RegionManager mgr = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        if (mgr == null) return Collections.emptySet();
        // Copies the manager's key set into a new HashSet, so callers can modify the result
        // without touching the manager's region map.
        return new HashSet<>(mgr.getRegions().keySet());
    }

    public Optional<ProtectedRegion> regionAt(Location loc) {
        if (loc.getWorld() == null) return Optional.empty();
        RegionManager mgr = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(loc.getWorld()));
        if (mgr == null) return Optional.empty();
        ApplicableRegionSet set = mgr.getApplicableRegions(BukkitAdapter.asBlockVector(loc));
        // Picks the covering region with the highest priority. Because the comparison is a strict
        // greater-than, a tie keeps the region met first. With priorities 0, 10 and 10, the first
        // region at 10 wins. If no region covers the block, best stays null and the result is
        // empty.
        ProtectedRegion best = null; int bestPrio = Integer.MIN_VALUE;
        for (ProtectedRegion r : set) {
            int p = r.getPriority();
            if (best == null || p > bestPrio) { best = r; bestPrio = p; }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Unlike regionAt, this accepts any covering region, not just the highest-priority one. The id
     * comparison ignores case, so "Spawn" matches a region stored as "spawn". Only the player's
     * block position is tested.
     */
    public boolean isInRegion(Player player, String regionId) {
        if (player.getWorld() == null) return false;
        RegionManager mgr = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(player.getWorld()));
        if (mgr == null) return false;
        ApplicableRegionSet set = mgr.getApplicableRegions(BukkitAdapter.asBlockVector(player.getLocation()));
        for (ProtectedRegion r : set) {
            if (r.getId().equalsIgnoreCase(regionId)) return true;
        }
        return false;
    }

    public boolean setRegionPriority(World world, String regionId, int priority) {
        RegionManager mgr = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        if (mgr == null) return false;
        ProtectedRegion r = mgr.getRegion(regionId);
        if (r == null) return false;
        // The priority is set before saving, so if saveChanges throws, the region keeps the new
        // priority in memory even though false is returned.
        r.setPriority(priority);
        try {
            mgr.saveChanges();
            return true;
        } catch (StorageException ex) {
            logger.warning("Failed saving region priority for " + regionId + ": " + ex.getMessage());
            return false;
        }
    }

    /**
     * Keys are passed as given, without the trimming and lowercasing that clearFlag and
     * resolveFlag apply. Built-in aliases still match in any case because resolveBuiltinFlag
     * lowercases again. Unknown keys and bad values are logged and skipped, not fatal. The region
     * is saved afterwards and true is returned even if every entry was skipped, and an empty map
     * just triggers a save.
     */
    public boolean applyFlags(World world, String regionId, Map<String, String> flags) {
        RegionManager mgr = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        if (mgr == null) return false;
        ProtectedRegion r = mgr.getRegion(regionId);
        if (r == null) return false;
        for (var e : flags.entrySet()) {
            String key = e.getKey();
            String val = e.getValue();
            Flag<?> flag = flagRegistry.get(key);
            if (flag == null) {
                flag = resolveBuiltinFlag(key);
            }
            if (flag == null) {
                logger.warning("Unknown WorldGuard flag: " + key);
                continue;
            }
            try {
                applyFlagValue(r, flag, val);
            } catch (Exception ex) {
                logger.warning("Failed applying flag " + key + "=" + val + " to " + regionId + ": " + ex.getMessage());
            }
        }
        try {
            mgr.saveChanges();
            return true;
        } catch (StorageException ex) {
            logger.warning("Failed saving region flags for " + regionId + ": " + ex.getMessage());
            return false;
        }
    }

    /**
     * The world and region are checked before the key is validated. After that, the key is
     * normalised the same way resolveFlag does it.
     */
    public boolean clearFlag(World world, String regionId, String flagKey) {
        RegionManager mgr = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        if (mgr == null) return false;
        ProtectedRegion r = mgr.getRegion(regionId);
        if (r == null) return false;
        if (flagKey == null || flagKey.isBlank()) return false;
        String key = flagKey.trim().toLowerCase(Locale.ROOT);
        Flag<?> flag = flagRegistry.get(key);
        if (flag == null) flag = resolveBuiltinFlag(key);
        if (flag == null) return false;
        try {
            // Setting a flag to null removes it from the region. Unlike the other editing methods,
            // this one persists with save() and treats any exception as failure.
            r.setFlag(flag, null);
            mgr.save();
            return true;
        } catch (Exception ex) {
            logger.warning("Failed clearing flag " + key + " on " + regionId + ": " + ex.getMessage());
            return false;
        }
    }

    /**
     * Returns null, not an empty Optional, for a null or blank key and for a key neither lookup
     * knows.
     */
    public Flag<?> resolveFlag(String key) {
        if (key == null || key.isBlank()) return null;
        String k = key.trim().toLowerCase(Locale.ROOT);
        Flag<?> flag = flagRegistry.get(k);
        if (flag != null) return flag;
        return resolveBuiltinFlag(k);
    }

    /**
     * Only registry flags are listed, so alias spellings such as chest_access never appear. If
     * iterating the registry throws, the names gathered so far are still sorted and returned.
     */
    public List<String> listFlagNames() {
        List<String> out = new ArrayList<>();
        try {
            for (Flag<?> f : flagRegistry.getAll()) {
                if (f != null && f.getName() != null) out.add(f.getName());
            }
        } catch (Throwable ignored) {}
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    public boolean addMember(World world, String regionId, UUID uuid) {
        RegionManager mgr = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        if (mgr == null) return false;
        ProtectedRegion r = mgr.getRegion(regionId);
        if (r == null) return false;
        // StorageException is caught before Throwable so that save failures and in-memory update
        // failures log different messages. Both return false.
        try { r.getMembers().addPlayer(uuid); mgr.saveChanges(); return true; } catch (StorageException ex) { logger.warning("Failed saving members for " + regionId + ": " + ex.getMessage()); return false; } catch (Throwable t) { logger.warning("Failed adding member for " + regionId + ": " + t.getMessage()); return false; }
    }

    public boolean addOwner(World world, String regionId, UUID uuid) {
        RegionManager mgr = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        if (mgr == null) return false;
        ProtectedRegion r = mgr.getRegion(regionId);
        if (r == null) return false;
        try { r.getOwners().addPlayer(uuid); mgr.saveChanges(); return true; } catch (StorageException ex) { logger.warning("Failed saving owners for " + regionId + ": " + ex.getMessage()); return false; } catch (Throwable t) { logger.warning("Failed adding owner for " + regionId + ": " + t.getMessage()); return false; }
    }

    public boolean removeMember(World world, String regionId, UUID uuid) {
        RegionManager mgr = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        if (mgr == null) return false;
        ProtectedRegion r = mgr.getRegion(regionId);
        if (r == null) return false;
        try { r.getMembers().removePlayer(uuid); mgr.saveChanges(); return true; } catch (StorageException ex) { logger.warning("Failed saving members for " + regionId + ": " + ex.getMessage()); return false; } catch (Throwable t) { logger.warning("Failed removing member for " + regionId + ": " + t.getMessage()); return false; }
    }

    public boolean removeOwner(World world, String regionId, UUID uuid) {
        RegionManager mgr = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        if (mgr == null) return false;
        ProtectedRegion r = mgr.getRegion(regionId);
        if (r == null) return false;
        try { r.getOwners().removePlayer(uuid); mgr.saveChanges(); return true; } catch (StorageException ex) { logger.warning("Failed saving owners for " + regionId + ": " + ex.getMessage()); return false; } catch (Throwable t) { logger.warning("Failed removing owner for " + regionId + ": " + t.getMessage()); return false; }
    }

    /**
     * The set returned by removeRegion is ignored, so this reports true whenever saving succeeds,
     * even if no region had that id. Any exception yields false with nothing logged.
     */
    public boolean removeRegion(World world, String regionId) {
        try {
            RegionManager mgr = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
            if (mgr == null) return false;
            mgr.removeRegion(regionId);
            mgr.saveChanges();
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Only the owner domain is checked, so a player who is merely a member gets false. Any
     * exception is also treated as not owner.
     */
    public boolean isOwner(World world, String regionId, UUID uuid) {
        try {
            RegionManager mgr = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
            if (mgr == null) return false;
            ProtectedRegion r = mgr.getRegion(regionId);
            if (r == null) return false;
            return r.getOwners().contains(uuid);
        } catch (Exception e) { return false; }
    }

    /**
     * Accepts both hyphen and underscore spellings for chest access. Lowercasing here lets
     * applyFlags, which passes raw keys, match these names regardless of case.
     */
    private Flag<?> resolveBuiltinFlag(String key) {
        return switch (key.toLowerCase(Locale.ROOT)) {
            case "build" -> Flags.BUILD;
            case "use" -> Flags.USE;
            case "pvp" -> Flags.PVP;
            case "chest-access", "chest_access" -> Flags.CHEST_ACCESS;
            case "entry" -> Flags.ENTRY;
            default -> null;
        };
    }

    @SuppressWarnings("unchecked")
    private void applyFlagValue(ProtectedRegion region, Flag<?> flag, String value) {
        // State flags map the value to ALLOW/DENY; anything unrecognised is DENY
        if (flag instanceof StateFlag sf) {
            // The value is lowercased with the root locale, so "ON" and "Yes" both give ALLOW,
            // while an empty string or "maybe" falls through to DENY.
            StateFlag.State st = switch (value.toLowerCase(Locale.ROOT)) {
                case "allow", "true", "yes", "on" -> StateFlag.State.ALLOW;
                case "deny", "false", "no", "off" -> StateFlag.State.DENY;
                default -> StateFlag.State.DENY;
            };
            region.setFlag(sf, st);
            return;
        }
        
        // Other flags parse the value with the flag's own parser
        try {
            // Parse errors are logged and swallowed here, so the catch in applyFlags never sees
            // them and the flag is simply left unchanged on the region.
            FlagContext ctx = FlagContext.create().setInput(value).build();
            Object parsed = flag.parseInput(ctx);
            // The unchecked cast is needed because a Flag<?> cannot accept an Object value. The
            // value came from this same flag's parser, so its type matches the flag.
            region.setFlag((Flag<Object>) flag, parsed);
        } catch (InvalidFlagFormat ex) {
            logger.warning("Invalid value for flag '" + flag.getName() + "': '" + value + "' (skipping)");
        } catch (Throwable t) {
            logger.warning("Failed to parse flag '" + flag.getName() + "' with value '" + value + "': " + t.getMessage());
        }
    }

    /**
     * The manager comes from the world argument, and only the block coordinates of loc are used,
     * so the location's own world is never consulted. The block coordinates are floored, so x =
     * 10.7 tests block 10 and x = -0.5 tests block -1.
     */
    public boolean isInsideRegion(World world, String regionId, Location loc) {
        try {
            RegionManager mgr = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
            if (mgr == null) return false;
            ProtectedRegion r = mgr.getRegion(regionId);
            if (r == null) return false;
            BlockVector3 v = BlockVector3.at(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
            return r.contains(v);
        } catch (Exception e) { return false; }
    }
}
