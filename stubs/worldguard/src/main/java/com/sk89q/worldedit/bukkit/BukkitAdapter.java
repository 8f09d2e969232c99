// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    public static World adapt(org.bukkit.World world) {
        return new BukkitWorld(world);
    }

    public static BukkitPlayer adapt(Player player) {
        return new BukkitPlayer(player);
    }

    public static BlockVector3 asBlockVector(Location location) {
        return BlockVector3.at(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}
