// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;

public class ProtectedCuboidRegion extends ProtectedRegion {
    private final CuboidRegion box;

    public ProtectedCuboidRegion(String id, BlockVector3 pos1, BlockVector3 pos2) {
        super(id, pos1, pos2);
        this.box = new CuboidRegion(pos1, pos2);
    }

    @Override
    public boolean contains(BlockVector3 position) {
        return box.contains(position);
    }
}
