// Stand-in for the Paper server (no registry here serves it): the one world, its blocks and chunks in memory.
package org.bukkit.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.world.ChunkLoadEvent;

/** Air everywhere unless a block was set; a chunk loads when something touches it. */
final class WorldImpl implements World {
    /** What is stored at a position: the material, and for signs their lines and data. */
    record Stored(Material type, String[] lines, DataContainer data) {
        Stored(Material type) {
            this(type, new String[] {"", "", "", ""}, new DataContainer());
        }
    }

    record Pos(int x, int y, int z) {
    }

    private final StandInServer server;
    private final String name;
    private final Map<Pos, Stored> blocks = new ConcurrentHashMap<>();
    private final Map<Long, ChunkImpl> loaded = new ConcurrentHashMap<>();
    final List<EntityImpl> entities = new CopyOnWriteArrayList<>();

    WorldImpl(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    StandInServer server() {
        return server;
    }

    Stored stored(int x, int y, int z) {
        return blocks.get(new Pos(x, y, z));
    }

    Material typeAt(int x, int y, int z) {
        Stored s = stored(x, y, z);
        return s == null ? Material.AIR : s.type();
    }

    /** Stores the block (null or air clears it) and loads its chunk. */
    void put(int x, int y, int z, Stored stored) {
        if (stored == null || stored.type().isAir()) {
            blocks.remove(new Pos(x, y, z));
        } else {
            blocks.put(new Pos(x, y, z), stored);
        }
        getChunkAt(x >> 4, z >> 4);
    }

    List<Pos> positionsIn(int chunkX, int chunkZ) {
        List<Pos> out = new ArrayList<>();
        for (Pos p : blocks.keySet()) {
            if (p.x() >> 4 == chunkX && p.z() >> 4 == chunkZ) {
                out.add(p);
            }
        }
        return out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new BlockImpl(this, x, y, z);
    }

    /** Loads the chunk when needed; a chunk that newly loads fires ChunkLoadEvent on the main thread. */
    @Override
    public Chunk getChunkAt(int x, int z) {
        long key = ((long) x << 32) ^ (z & 0xffffffffL);
        ChunkImpl chunk = loaded.get(key);
        if (chunk == null) {
            ChunkImpl fresh = new ChunkImpl(this, x, z);
            chunk = loaded.putIfAbsent(key, fresh);
            if (chunk == null) {
                chunk = fresh;
                Runnable event = () -> server.plugins.callEvent(new ChunkLoadEvent(fresh));
                if (server.isPrimaryThread()) {
                    event.run();
                } else {
                    server.scheduler.execute(event);
                }
            }
        }
        return chunk;
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        if (server.isPrimaryThread()) {
            return CompletableFuture.completedFuture(getChunkAt(x, z));
        }
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        server.scheduler.execute(() -> future.complete(getChunkAt(x, z)));
        return future;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loaded.containsKey(((long) x << 32) ^ (z & 0xffffffffL));
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return loaded.values().toArray(new Chunk[0]);
    }

    /** The highest block that stops movement, or one below the floor in an empty column. */
    @Override
    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        for (int y = getMaxHeight() - 1; y >= getMinHeight(); y--) {
            if (typeAt(x, y, z).isSolid()) {
                return y;
            }
        }
        return getMinHeight() - 1;
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0, 64, 0);
    }

    @Override
    public String toString() {
        return "World{name=" + name + "}";
    }
}
