// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection.flags;

public class StringFlag extends Flag<String> {
    public StringFlag(String name) {
        super(name);
    }

    @Override
    public String parseInput(FlagContext context) {
        // Returned as typed, whereas WorldGuard's StringFlag turns a typed \n into a line break.
        return context.getUserInput();
    }

    @Override
    public String unmarshal(Object o) {
        return o == null ? null : o.toString();
    }

    @Override
    public Object marshal(String value) {
        return value;
    }
}
