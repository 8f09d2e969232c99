// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One region manager per world, kept in {@code <worlds folder>/<world>/regions.yml}. */
public class RegionContainer {
    private final File worldsFolder;
    private final FlagRegistry flagRegistry;
    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    public RegionContainer(File worldsFolder, FlagRegistry flagRegistry) {
        this.worldsFolder = worldsFolder;
        this.flagRegistry = flagRegistry;
    }

    /**
     * Makes a manager on first request; WorldGuard loads managers as worlds load and gives null
     * where regions are disabled.
     */
    public RegionManager get(World world) {
        if (world == null) return null;
        return managers.computeIfAbsent(world.getName(),
                name -> new RegionManager(new File(new File(worldsFolder, name), "regions.yml"), flagRegistry));
    }

    public List<RegionManager> getLoaded() {
        return List.copyOf(managers.values());
    }
}
