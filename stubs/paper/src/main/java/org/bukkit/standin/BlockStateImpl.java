// Stand-in for the Paper server (no registry here serves it): a snapshot of a block.
package org.bukkit.standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

class BlockStateImpl implements BlockState {
    final BlockImpl block;
    final Material type;

    BlockStateImpl(BlockImpl block, Material type) {
        this.block = block;
        this.type = type;
    }

    @Override
    public World getWorld() {
        return block.getWorld();
    }

    @Override
    public int getX() {
        return block.x();
    }

    @Override
    public int getY() {
        return block.y();
    }

    @Override
    public int getZ() {
        return block.z();
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public boolean update() {
        return update(false, true);
    }

    /** Writes the snapshot back; without force only while the block is still of the same type. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != type) {
            return false;
        }
        block.world().put(block.x(), block.y(), block.z(), snapshot());
        return true;
    }

    WorldImpl.Stored snapshot() {
        return new WorldImpl.Stored(type);
    }
}
