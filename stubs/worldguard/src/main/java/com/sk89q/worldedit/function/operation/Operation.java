// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.function.operation;

import com.sk89q.worldedit.WorldEditException;

/** A piece of block work; {@link Operations#complete} runs it. */
public interface Operation {
    void run() throws WorldEditException;
}
