// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.function.operation;

import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;

/** Copies every block of a region from the source to the destination, the region minimum landing on {@code to}. */
public class ForwardExtentCopy implements Operation {
    private final Extent source;
    private final Region region;
    private final Extent destination;
    private final BlockVector3 to;

    public ForwardExtentCopy(Extent source, Region region, Extent destination, BlockVector3 to) {
        this.source = source;
        this.region = region;
        this.destination = destination;
        this.to = to;
    }

    @Override
    public void run() throws WorldEditException {
        BlockVector3 offset = to.subtract(region.getMinimumPoint());
        for (BlockVector3 pos : region) {
            destination.setBlock(pos.add(offset), source.getFullBlock(pos));
        }
    }
}
