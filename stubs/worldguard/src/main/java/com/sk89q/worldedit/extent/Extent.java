// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.extent;

import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

/** Something that holds blocks: a world, an edit session or a clipboard. */
public interface Extent {
    BaseBlock getFullBlock(BlockVector3 position);

    boolean setBlock(BlockVector3 position, BaseBlock block) throws WorldEditException;
}
