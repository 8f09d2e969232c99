// Stand-in for the Paper server (no registry here serves it): a position in the world.
package org.bukkit.standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

record BlockImpl(WorldImpl world, int x, int y, int z) implements Block {
    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.put(x, y, z, new WorldImpl.Stored(type));
    }

    /** A snapshot: a Sign for sign blocks, a plain state otherwise. */
    @Override
    public BlockState getState() {
        WorldImpl.Stored stored = world.stored(x, y, z);
        if (stored != null && stored.type().name().endsWith("SIGN")) {
            return new SignImpl(this, stored);
        }
        return new BlockStateImpl(this, getType());
    }

    @Override
    public boolean isPassable() {
        return !getType().isSolid();
    }
}
