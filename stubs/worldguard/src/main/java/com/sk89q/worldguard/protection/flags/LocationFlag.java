// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection.flags;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/** A location, typed and stored as "world,x,y,z[,yaw,pitch]". */
public class LocationFlag extends Flag<Location> {
    /**
     * Values are Bukkit Locations here, whereas WorldGuard's LocationFlag holds WorldEdit
     * Locations.
     */
    public LocationFlag(String name) {
        super(name);
    }

    /**
     * WorldGuard reads "here" or x,y,z in the sender's world, not this world-first text.
     */
    @Override
    public Location parseInput(FlagContext context) throws InvalidFlagFormat {
        String input = context.getUserInput();
        String[] parts = input.split(",");
        if (parts.length != 4 && parts.length != 6) throw new InvalidFlagFormat("Expected world,x,y,z[,yaw,pitch]: " + input);
        World world = Bukkit.getWorld(parts[0].trim());
        if (world == null) throw new InvalidFlagFormat("Unknown world: " + parts[0]);
        try {
            double x = Double.parseDouble(parts[1].trim()), y = Double.parseDouble(parts[2].trim()), z = Double.parseDouble(parts[3].trim());
            float yaw = parts.length == 6 ? Float.parseFloat(parts[4].trim()) : 0f;
            float pitch = parts.length == 6 ? Float.parseFloat(parts[5].trim()) : 0f;
            return new Location(world, x, y, z, yaw, pitch);
        } catch (NumberFormatException e) {
            throw new InvalidFlagFormat("Bad number in location: " + input);
        }
    }

    @Override
    public Location unmarshal(Object o) {
        try {
            return o == null ? null : parseInput(FlagContext.create().setInput(o.toString()).build());
        } catch (InvalidFlagFormat e) {
            return null;
        }
    }

    @Override
    public Object marshal(Location l) {
        return l.getWorld().getName() + "," + l.getX() + "," + l.getY() + "," + l.getZ() + "," + l.getYaw() + "," + l.getPitch();
    }
}
