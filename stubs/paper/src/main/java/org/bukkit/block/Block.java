// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A position in a world; reads and writes the world's stored block there. */
public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type);

    BlockState getState();

    boolean isPassable();
}
