// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit;

public class WorldEditException extends Exception {
    public WorldEditException(String message) {
        super(message);
    }
}
