// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.io.File;

public final class WorldGuard {
    private static volatile WorldGuard instance;

    private final FlagRegistry flagRegistry = new FlagRegistry();
    private final WorldGuardPlatform platform;

    private WorldGuard(File dataFolder) {
        this.platform = new WorldGuardPlatform(new RegionContainer(new File(dataFolder, "worlds"), flagRegistry));
    }

    /** The instance the WorldGuard plugin started, or one over plugins/WorldGuard if it hasn't. */
    public static WorldGuard getInstance() {
        if (instance == null) start(new File("plugins", "WorldGuard"));
        return instance;
    }

    /** Stand-in hook: the plugin starts a fresh instance over its data folder on every enable. */
    public static void start(File dataFolder) {
        instance = new WorldGuard(dataFolder);
    }

    public WorldGuardPlatform getPlatform() {
        return platform;
    }

    public FlagRegistry getFlagRegistry() {
        return flagRegistry;
    }
}
