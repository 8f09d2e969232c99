// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

/**
 * This is a class here, but in WorldGuard it is an interface.
 */
public class WorldGuardPlatform {
    private final RegionContainer regionContainer;

    public WorldGuardPlatform(RegionContainer regionContainer) {
        this.regionContainer = regionContainer;
    }

    public RegionContainer getRegionContainer() {
        return regionContainer;
    }
}
