// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.math;

/** An immutable block position. */
public record BlockVector3(int x, int y, int z) {

    public static BlockVector3 at(int x, int y, int z) {
        return new BlockVector3(x, y, z);
    }

    public BlockVector3 add(BlockVector3 other) {
        return new BlockVector3(x + other.x, y + other.y, z + other.z);
    }

    public BlockVector3 subtract(BlockVector3 other) {
        return new BlockVector3(x - other.x, y - other.y, z - other.z);
    }

    public BlockVector3 getMinimum(BlockVector3 other) {
        return new BlockVector3(Math.min(x, other.x), Math.min(y, other.y), Math.min(z, other.z));
    }

    public BlockVector3 getMaximum(BlockVector3 other) {
        return new BlockVector3(Math.max(x, other.x), Math.max(y, other.y), Math.max(z, other.z));
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
