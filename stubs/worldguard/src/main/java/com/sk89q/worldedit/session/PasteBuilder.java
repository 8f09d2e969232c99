// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

/** Builds the operation that puts a clipboard's blocks into a target, its origin at {@link #to}. */
public class PasteBuilder {
    private final Clipboard clipboard;
    private final Extent target;
    private BlockVector3 to = BlockVector3.at(0, 0, 0);
    private boolean ignoreAirBlocks;

    PasteBuilder(Clipboard clipboard, Extent target) {
        this.clipboard = clipboard;
        this.target = target;
    }

    public PasteBuilder to(BlockVector3 to) {
        this.to = to;
        return this;
    }

    public PasteBuilder ignoreAirBlocks(boolean ignoreAirBlocks) {
        this.ignoreAirBlocks = ignoreAirBlocks;
        return this;
    }

    public Operation build() {
        BlockVector3 offset = to.subtract(clipboard.getOrigin());
        boolean skipAir = ignoreAirBlocks;
        // Unlike WorldEdit's paste, which by default also copies entities, this operation sets
        // blocks only.
        return () -> {
            for (BlockVector3 pos : clipboard.getRegion()) {
                BaseBlock block = clipboard.getFullBlock(pos);
                if (skipAir && block.getType().isAir()) continue;
                target.setBlock(pos.add(offset), block);
            }
        };
    }
}
