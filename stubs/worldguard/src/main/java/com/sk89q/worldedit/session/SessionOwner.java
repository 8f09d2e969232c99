// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.session;

import java.util.UUID;

public interface SessionOwner {
    UUID getUniqueId();
}
