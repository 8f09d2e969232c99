// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.managers.storage.StorageException;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The WorldGuard plugin: keeps the regions and runs {@code /rg define <id>} (alias {@code /region}). */
public class WorldGuardPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        WorldGuard.start(getDataFolder());
    }

    @Override
    public void onDisable() {
        for (RegionManager manager : WorldGuard.getInstance().getPlatform().getRegionContainer().getLoaded()) {
            try {
                manager.save();
            } catch (StorageException e) {
                getLogger().warning(e.getMessage());
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only exactly two arguments pass this check. WorldGuard's /rg define also accepts owner
        // names after the id and checks the sender's permission first, which this stub skips.
        if (args.length != 2 || !args[0].equalsIgnoreCase("define")) {
            sender.sendMessage("Usage: /" + label + " define <id>");
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only a player can define a region from a selection.");
            return true;
        }
        Region selection;
        try {
            selection = WorldEdit.getInstance().getSessionManager().get(BukkitAdapter.adapt(player))
                    .getSelection(BukkitAdapter.adapt(player.getWorld()));
        } catch (IncompleteRegionException e) {
            player.sendMessage("Select an area with WorldEdit first.");
            return true;
        }
        RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(player.getWorld()));
        if (manager.getRegion(args[1]) != null) {
            player.sendMessage("A region named '" + args[1] + "' already exists.");
            return true;
        }
        ProtectedCuboidRegion region;
        try {
            // Every selection becomes a cuboid of its bounding box in this stub, whereas
            // WorldGuard makes a polygonal region from a polygonal selection.
            region = new ProtectedCuboidRegion(args[1], selection.getMinimumPoint(), selection.getMaximumPoint());
        } catch (IllegalArgumentException e) {
            player.sendMessage("'" + args[1] + "' is not a valid region id (letters, digits and _ , ' - + / only).");
            return true;
        }
        manager.addRegion(region);
        try {
            manager.save();
        } catch (StorageException e) {
            player.sendMessage("The region was added but could not be saved: " + e.getMessage());
            return true;
        }
        player.sendMessage("Region '" + region.getId() + "' defined from " + region.getMinimumPoint() + " to " + region.getMaximumPoint() + ".");
        return true;
    }
}
