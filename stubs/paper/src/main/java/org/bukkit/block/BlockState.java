// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A snapshot of a block; update() writes it back. */
public interface BlockState {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    Block getBlock();

    boolean update();

    boolean update(boolean force, boolean applyPhysics);
}
