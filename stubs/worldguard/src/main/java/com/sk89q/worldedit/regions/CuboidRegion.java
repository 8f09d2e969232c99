// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class CuboidRegion implements Region {
    private final World world;
    private final BlockVector3 min;
    private final BlockVector3 max;

    public CuboidRegion(BlockVector3 pos1, BlockVector3 pos2) {
        this(null, pos1, pos2);
    }

    public CuboidRegion(World world, BlockVector3 pos1, BlockVector3 pos2) {
        this.world = world;
        // Only the per-axis minimum and maximum are kept, unlike WorldEdit's region, which keeps
        // both corners as given and derives these.
        this.min = pos1.getMinimum(pos2);
        this.max = pos1.getMaximum(pos2);
    }

    @Override
    public BlockVector3 getMinimumPoint() {
        return min;
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        return max;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean contains(BlockVector3 p) {
        return p.x() >= min.x() && p.x() <= max.x() && p.y() >= min.y() && p.y() <= max.y()
                && p.z() >= min.z() && p.z() <= max.z();
    }

    /** x fastest, then z, then y. */
    @Override
    public Iterator<BlockVector3> iterator() {
        return new Iterator<>() {
            private int x = min.x(), y = min.y(), z = min.z();

            @Override
            public boolean hasNext() {
                return y <= max.y();
            }

            @Override
            public BlockVector3 next() {
                if (!hasNext()) throw new NoSuchElementException();
                BlockVector3 current = BlockVector3.at(x, y, z);
                if (++x > max.x()) {
                    x = min.x();
                    if (++z > max.z()) {
                        z = min.z();
                        y++;
                    }
                }
                return current;
            }
        };
    }
}
