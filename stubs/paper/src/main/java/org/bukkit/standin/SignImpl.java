// Stand-in for the Paper server (no registry here serves it): a sign's lines and data.
package org.bukkit.standin;

import org.bukkit.block.Sign;
import org.bukkit.persistence.PersistentDataContainer;

final class SignImpl extends BlockStateImpl implements Sign {
    private final String[] lines;
    private final DataContainer data;

    SignImpl(BlockImpl block, WorldImpl.Stored stored) {
        super(block, stored.type());
        this.lines = stored.lines().clone();
        this.data = stored.data().copy();
    }

    @Override
    public String getLine(int index) {
        return lines[index];
    }

    @Override
    public void setLine(int index, String line) {
        lines[index] = line == null ? "" : line;
    }

    @Override
    public String[] getLines() {
        return lines.clone();
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    WorldImpl.Stored snapshot() {
        return new WorldImpl.Stored(type, lines.clone(), data.copy());
    }
}
