// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;

/** Blocks copied out of a world; the origin is the point that a paste puts at its target. */
public interface Clipboard extends Extent {
    Region getRegion();

    BlockVector3 getOrigin();

    void setOrigin(BlockVector3 origin);

    BlockVector3 getMinimumPoint();

    BlockVector3 getMaximumPoint();
}
