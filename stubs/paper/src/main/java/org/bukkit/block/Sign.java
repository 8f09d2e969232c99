// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface Sign extends BlockState, PersistentDataHolder {
    String getLine(int index);

    void setLine(int index, String line);

    String[] getLines();
}
