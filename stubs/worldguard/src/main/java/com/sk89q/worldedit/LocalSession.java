// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit;

import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.World;

/** One player's WorldEdit state: here only the selection. */
public class LocalSession {
    private volatile Region selection;

    public Region getSelection(World world) throws IncompleteRegionException {
        Region region = selection;
        if (region == null || world == null || region.getWorld() == null
                || !region.getWorld().getName().equals(world.getName())) {
            throw new IncompleteRegionException();
        }
        return region;
    }

    /** Set by the console line {@code select} (the stand-in for the wand). */
    public void setSelection(Region region) {
        this.selection = region;
    }
}
