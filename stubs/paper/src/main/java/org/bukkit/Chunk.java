// Stand-in for the Paper API (no registry here serves it).
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** A 16x16 column of the world. */
public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    Entity[] getEntities();

    BlockState[] getTileEntities();

    boolean addPluginChunkTicket(Plugin plugin);

    boolean removePluginChunkTicket(Plugin plugin);
}
