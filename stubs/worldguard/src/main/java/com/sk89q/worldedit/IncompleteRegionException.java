// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit;

/** Thrown when a player has no complete selection in the asked world. */
public class IncompleteRegionException extends WorldEditException {
    public IncompleteRegionException() {
        super("Make a region selection first.");
    }
}
