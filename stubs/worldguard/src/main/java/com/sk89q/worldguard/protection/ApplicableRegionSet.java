// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Iterator;
import java.util.List;

/** The regions that contain one point, highest priority first. */
public class ApplicableRegionSet implements Iterable<ProtectedRegion> {
    private final List<ProtectedRegion> regions;

    public ApplicableRegionSet(List<ProtectedRegion> regions) {
        this.regions = List.copyOf(regions);
    }

    @Override
    public Iterator<ProtectedRegion> iterator() {
        return regions.iterator();
    }
}
