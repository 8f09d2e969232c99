// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.managers.storage.StorageException;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** The regions of one world, loaded from and saved to that world's regions.yml. */
public class RegionManager {
    private final File file;
    private final FlagRegistry flagRegistry;
    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

    public RegionManager(File file, FlagRegistry flagRegistry) {
        this.file = file;
        this.flagRegistry = flagRegistry;
        if (file.isFile()) load(YamlConfiguration.loadConfiguration(file));
    }

    /** Adds the region, replacing one with the same id. */
    public synchronized void addRegion(ProtectedRegion region) {
        regions.put(region.getId(), region);
    }

    public synchronized ProtectedRegion getRegion(String id) {
        return id == null ? null : regions.get(id.toLowerCase(Locale.ROOT));
    }

    public synchronized Map<String, ProtectedRegion> getRegions() {
        return new LinkedHashMap<>(regions);
    }

    /** Removes the region and every region below it in the parent chain; returns what was removed. */
    public synchronized Set<ProtectedRegion> removeRegion(String id) {
        ProtectedRegion removed = getRegion(id);
        Set<ProtectedRegion> out = new LinkedHashSet<>();
        if (removed == null) return out;
        for (ProtectedRegion region : regions.values()) {
            for (ProtectedRegion p = region; p != null; p = p.getParent()) {
                if (p == removed) {
                    out.add(region);
                    break;
                }
            }
        }
        regions.values().removeAll(out);
        return out;
    }

    /**
     * WorldGuard's set also takes in the __global__ region and resolves flags across parents and
     * priorities. Here it is only the regions that contain the point, ordered by priority, with
     * ties kept in insertion order.
     */
    public synchronized ApplicableRegionSet getApplicableRegions(BlockVector3 position) {
        List<ProtectedRegion> found = new ArrayList<>();
        for (ProtectedRegion region : regions.values()) {
            if (region.contains(position)) found.add(region);
        }
        found.sort(Comparator.comparingInt(ProtectedRegion::getPriority).reversed());
        return new ApplicableRegionSet(found);
    }

    public synchronized void save() throws StorageException {
        YamlConfiguration yaml = new YamlConfiguration();
        for (ProtectedRegion region : regions.values()) {
            String path = "regions." + region.getId() + ".";
            BlockVector3 min = region.getMinimumPoint(), max = region.getMaximumPoint();
            yaml.set(path + "type", "cuboid");
            // Points are written as [x, y, z] lists and owners and members as plain UUID lists.
            // WorldGuard's regions.yml stores points as x/y/z maps and owners and members as
            // sections, so neither reads the other's file.
            yaml.set(path + "min", List.of(min.x(), min.y(), min.z()));
            yaml.set(path + "max", List.of(max.x(), max.y(), max.z()));
            yaml.set(path + "priority", region.getPriority());
            if (region.getParent() != null) yaml.set(path + "parent", region.getParent().getId());
            yaml.set(path + "owners", uuids(region.getOwners()));
            yaml.set(path + "members", uuids(region.getMembers()));
            for (Map.Entry<Flag<?>, Object> flag : region.getFlags().entrySet()) {
                yaml.set(path + "flags." + flag.getKey().getName(), marshal(flag.getKey(), flag.getValue()));
            }
        }
        try {
            file.getParentFile().mkdirs();
            yaml.save(file);
        } catch (IOException e) {
            throw new StorageException("Failed to save " + file, e);
        }
    }

    /** Saves every region; returns true as something may have changed. */
    public boolean saveChanges() throws StorageException {
        // Saves unconditionally and reports true, whereas WorldGuard saves only when regions have
        // changed and returns whether it did.
        save();
        return true;
    }

    @SuppressWarnings("unchecked")
    private void load(YamlConfiguration yaml) {
        ConfigurationSection all = yaml.getConfigurationSection("regions");
        if (all == null) return;
        for (String id : all.getKeys(false)) {
            String path = "regions." + id + ".";
            ProtectedRegion region = new ProtectedCuboidRegion(id, point(yaml.getIntegerList(path + "min")), point(yaml.getIntegerList(path + "max")));
            region.setPriority(yaml.getInt(path + "priority", 0));
            yaml.getStringList(path + "owners").forEach(u -> region.getOwners().addPlayer(UUID.fromString(u)));
            yaml.getStringList(path + "members").forEach(u -> region.getMembers().addPlayer(UUID.fromString(u)));
            ConfigurationSection flags = yaml.getConfigurationSection(path + "flags");
            if (flags != null) {
                for (String name : flags.getKeys(false)) {
                    Flag<Object> flag = (Flag<Object>) flagRegistry.get(name);
                    Object value = flag == null ? null : flag.unmarshal(flags.get(name));
                    if (value != null) region.setFlag(flag, value);
                }
            }
            regions.put(region.getId(), region);
        }
        for (ProtectedRegion region : regions.values()) {
            ProtectedRegion parent = getRegion(yaml.getString("regions." + region.getId() + ".parent", null));
            try {
                region.setParent(parent);
            } catch (ProtectedRegion.CircularInheritanceException ignored) {
                // a hand-edited cycle: the region keeps no parent
            }
        }
    }

    private static BlockVector3 point(List<Integer> xyz) {
        return BlockVector3.at(xyz.get(0), xyz.get(1), xyz.get(2));
    }

    private static List<String> uuids(DefaultDomain domain) {
        return domain.getUniqueIds().stream().map(UUID::toString).sorted().toList();
    }

    @SuppressWarnings("unchecked")
    private static <T> Object marshal(Flag<T> flag, Object value) {
        return flag.marshal((T) value);
    }
}
