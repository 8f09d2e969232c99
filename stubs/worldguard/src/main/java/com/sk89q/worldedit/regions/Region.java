// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

/** A shape of blocks; iterating it gives every position inside. */
public interface Region extends Iterable<BlockVector3> {
    BlockVector3 getMinimumPoint();

    BlockVector3 getMaximumPoint();

    /** The world the region was selected in, or null. */
    World getWorld();

    boolean contains(BlockVector3 position);
}
