// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.standin.StandIn;

/** The WorldEdit plugin; the console line {@code select} stands in for the selection wand. */
public class WorldEditPlugin extends JavaPlugin {
    private static final String SELECT_USAGE = "select <player> <x1> <y1> <z1> <x2> <y2> <z2>";

    @Override
    public void onEnable() {
        StandIn.consoleLine("select", SELECT_USAGE, this::select);
    }

    @Override
    public void onDisable() {
        WorldEdit.getInstance().getSessionManager().clear();
    }

    private void select(String[] args) {
        if (args.length != 7) {
            StandIn.print("Usage: " + SELECT_USAGE);
            return;
        }
        Player player = Bukkit.getPlayer(Bukkit.getOfflinePlayer(args[0]).getUniqueId());
        if (player == null) {
            StandIn.print("select: " + args[0] + " is not online");
            return;
        }
        int[] c = new int[6];
        try {
            for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(args[i + 1]);
        } catch (NumberFormatException e) {
            StandIn.print("Usage: " + SELECT_USAGE);
            return;
        }
        // The region uses the player's current world, and the corners may come in either order,
        // since the region keeps only their per-axis minimum and maximum.
        CuboidRegion selection = new CuboidRegion(BukkitAdapter.adapt(player.getWorld()),
                BlockVector3.at(c[0], c[1], c[2]), BlockVector3.at(c[3], c[4], c[5]));
        WorldEdit.getInstance().getSessionManager().get(BukkitAdapter.adapt(player)).setSelection(selection);
        player.sendMessage("Selection set: " + selection.getMinimumPoint() + " - " + selection.getMaximumPoint() + ".");
    }
}
