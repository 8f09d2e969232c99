// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.SideEffectSet;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BaseBlock;

/** A WorldEdit view of a Bukkit world: blocks are read and written through the Bukkit block API. */
public class BukkitWorld implements World {
    private final org.bukkit.World world;

    public BukkitWorld(org.bukkit.World world) {
        this.world = world;
    }

    @Override
    public String getName() {
        return world.getName();
    }

    @Override
    public BaseBlock getFullBlock(BlockVector3 p) {
        return new BaseBlock(world.getBlockAt(p.x(), p.y(), p.z()).getType());
    }

    @Override
    public boolean setBlock(BlockVector3 p, BaseBlock block) {
        return setBlock(p, block, SideEffectSet.defaults());
    }

    @Override
    public boolean setBlock(BlockVector3 p, BaseBlock block, SideEffectSet sideEffects) {
        world.getBlockAt(p.x(), p.y(), p.z()).setType(block.getType());
        return true;
    }
}
