// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.world.block;

import org.bukkit.Material;

/** One block: its type (the stand-in world keeps no block-entity data). */
public final class BaseBlock {
    private final Material type;

    public BaseBlock(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /** The stand-in world has no block-entity data, so there is none to give. */
    public Object getNbtData() {
        return null;
    }
}
