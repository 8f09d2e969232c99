// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.world;

import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.SideEffectSet;
import com.sk89q.worldedit.world.block.BaseBlock;

/**
 * WorldEdit's World declares far more; this stub, only these two.
 */
public interface World extends Extent {
    String getName();

    boolean setBlock(BlockVector3 position, BaseBlock block, SideEffectSet sideEffects) throws WorldEditException;
}
