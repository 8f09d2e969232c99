// Stand-in for the Paper API (no registry here serves it).
package org.bukkit;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.block.Block;

/**
 * Declares only a few of Bukkit's World methods.
 */
public interface World {
    String getName();

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    Chunk getChunkAt(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);

    boolean isChunkLoaded(int x, int z);

    Chunk[] getLoadedChunks();

    int getHighestBlockYAt(int x, int z, HeightMap heightMap);

    int getMinHeight();

    int getMaxHeight();

    Location getSpawnLocation();
}
