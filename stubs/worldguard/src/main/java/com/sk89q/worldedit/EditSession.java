// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.SideEffectSet;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BaseBlock;

/** Reads and writes the blocks of one world; changes go to the world at once, so there is nothing to flush. */
public class EditSession implements Extent, AutoCloseable {
    private final World world;

    EditSession(World world) {
        this.world = world;
    }

    @Override
    public BaseBlock getFullBlock(BlockVector3 position) {
        return world.getFullBlock(position);
    }

    @Override
    public boolean setBlock(BlockVector3 position, BaseBlock block) throws WorldEditException {
        return world.setBlock(position, block, SideEffectSet.defaults());
    }

    public void flushSession() {
    }

    @Override
    public void close() {
    }
}
