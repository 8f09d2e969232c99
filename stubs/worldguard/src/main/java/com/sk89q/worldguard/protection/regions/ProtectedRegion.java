// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.Flag;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** A named area with a priority, an optional parent, owners, members and flags. Ids are kept lowercased. */
public abstract class ProtectedRegion {
    private static final Pattern VALID_ID = Pattern.compile("[A-Za-z0-9_,'+/-]+");

    private final String id;
    private final BlockVector3 min;
    private final BlockVector3 max;
    /**
     * Owners and members here hold only UUIDs, whereas WorldGuard's DefaultDomain also keeps
     * player names and permission groups.
     */
    private final DefaultDomain owners = new DefaultDomain();
    private final DefaultDomain members = new DefaultDomain();
    private final Map<Flag<?>, Object> flags = new LinkedHashMap<>();
    private volatile int priority;
    private volatile ProtectedRegion parent;

    protected ProtectedRegion(String id, BlockVector3 pos1, BlockVector3 pos2) {
        if (id == null || !VALID_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid region id: " + id);
        }
        this.id = id.toLowerCase(Locale.ROOT);
        this.min = pos1.getMinimum(pos2);
        this.max = pos1.getMaximum(pos2);
    }

    public String getId() {
        return id;
    }

    public BlockVector3 getMinimumPoint() {
        return min;
    }

    public BlockVector3 getMaximumPoint() {
        return max;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public ProtectedRegion getParent() {
        return parent;
    }

    /** Refuses a parent that is this region or has it among its own parents. */
    public void setParent(ProtectedRegion parent) throws CircularInheritanceException {
        for (ProtectedRegion p = parent; p != null; p = p.getParent()) {
            if (p == this) throw new CircularInheritanceException();
        }
        this.parent = parent;
    }

    public DefaultDomain getOwners() {
        return owners;
    }

    public DefaultDomain getMembers() {
        return members;
    }

    /** A null value removes the flag. */
    public synchronized <T extends Flag<V>, V> void setFlag(T flag, V value) {
        if (value == null) flags.remove(flag);
        else flags.put(flag, value);
    }

    /**
     * Only a copy of all flags is offered here, whereas WorldGuard also reads a single flag with
     * getFlag.
     */
    public synchronized Map<Flag<?>, Object> getFlags() {
        return new LinkedHashMap<>(flags);
    }

    public abstract boolean contains(BlockVector3 position);

    public static class CircularInheritanceException extends Exception {
        public CircularInheritanceException() {
            super("A region can't be its own parent");
        }
    }
}
