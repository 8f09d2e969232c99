// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection.flags;

/** A named region setting with values of type T; marshal/unmarshal turn a value into YAML data and back. */
public abstract class Flag<T> {
    private final String name;

    protected Flag(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public abstract T parseInput(FlagContext context) throws InvalidFlagFormat;

    /** The value read back from YAML, or null if it can't be. */
    public abstract T unmarshal(Object o);

    public abstract Object marshal(T value);
}
