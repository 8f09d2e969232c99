// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BaseBlock;

import org.bukkit.Material;

/** Holds one block per position of its region's box; positions never set hold air. */
public class BlockArrayClipboard implements Clipboard {
    private static final BaseBlock AIR = new BaseBlock(Material.AIR);

    private final Region region;
    private final BlockVector3 min;
    private final int sizeX;
    private final int sizeZ;
    private final BaseBlock[] blocks;
    private BlockVector3 origin;

    public BlockArrayClipboard(Region region) {
        this.region = region;
        this.min = region.getMinimumPoint();
        this.origin = min;
        BlockVector3 max = region.getMaximumPoint();
        this.sizeX = max.x() - min.x() + 1;
        this.sizeZ = max.z() - min.z() + 1;
        this.blocks = new BaseBlock[Math.multiplyExact(Math.multiplyExact(sizeX, sizeZ), max.y() - min.y() + 1)];
    }

    private int index(BlockVector3 p) {
        return ((p.y() - min.y()) * sizeZ + (p.z() - min.z())) * sizeX + (p.x() - min.x());
    }

    @Override
    public Region getRegion() {
        return region;
    }

    @Override
    public BlockVector3 getOrigin() {
        return origin;
    }

    @Override
    public void setOrigin(BlockVector3 origin) {
        this.origin = origin;
    }

    @Override
    public BlockVector3 getMinimumPoint() {
        return min;
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        return region.getMaximumPoint();
    }

    @Override
    public BaseBlock getFullBlock(BlockVector3 position) {
        BaseBlock block = region.contains(position) ? blocks[index(position)] : null;
        return block == null ? AIR : block;
    }

    @Override
    public boolean setBlock(BlockVector3 position, BaseBlock block) {
        if (!region.contains(position)) return false;
        blocks[index(position)] = block;
        return true;
    }
}
