// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.util;

/** Effects a block change may have; the stand-in world has none of them, so they are only carried. */
public enum SideEffect {
    LIGHTING, NEIGHBORS, UPDATE, NETWORK, POI_UPDATE;

    public enum State { OFF, ON, DELAYED }
}
