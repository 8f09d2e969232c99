// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit;

import com.sk89q.worldedit.session.SessionManager;
import com.sk89q.worldedit.world.World;

public final class WorldEdit {
    private static final WorldEdit INSTANCE = new WorldEdit();

    private final SessionManager sessionManager = new SessionManager();

    private WorldEdit() {
    }

    public static WorldEdit getInstance() {
        return INSTANCE;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Unlike WorldEdit's buffered, undoable session, this one writes straight to the world.
     */
    public EditSession newEditSession(World world) {
        return new EditSession(world);
    }
}
