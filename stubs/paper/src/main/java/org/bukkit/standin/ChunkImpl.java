// Stand-in for the Paper server (no registry here serves it): a 16x16 column of the world.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

final class ChunkImpl implements Chunk {
    private final WorldImpl world;
    private final int x;
    private final int z;
    private final Set<Plugin> tickets = ConcurrentHashMap.newKeySet();

    ChunkImpl(WorldImpl world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    private boolean inside(Entity e) {
        return e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z;
    }

    @Override
    public Entity[] getEntities() {
        List<Entity> out = new ArrayList<>();
        world.entities.stream().filter(this::inside).forEach(out::add);
        world.server().getOnlinePlayers().stream().filter(this::inside).forEach(out::add);
        return out.toArray(new Entity[0]);
    }

    /** The block states with extra data in this chunk: its signs. */
    @Override
    public BlockState[] getTileEntities() {
        List<BlockState> out = new ArrayList<>();
        // Only signs count here; Paper returns every block entity in the chunk, such as chests and
        // furnaces too.
        for (WorldImpl.Pos p : world.positionsIn(x, z)) {
            BlockState state = world.getBlockAt(p.x(), p.y(), p.z()).getState();
            if (state instanceof SignImpl) {
                out.add(state);
            }
        }
        return out.toArray(new BlockState[0]);
    }

    @Override
    public boolean addPluginChunkTicket(Plugin plugin) {
        // Only records the plugin; unlike Paper, it loads nothing and keeps no chunk loaded.
        return tickets.add(plugin);
    }

    @Override
    public boolean removePluginChunkTicket(Plugin plugin) {
        return tickets.remove(plugin);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkImpl c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return 31 * x + z;
    }
}
