// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection.flags;

public class IntegerFlag extends Flag<Integer> {
    public IntegerFlag(String name) {
        super(name);
    }

    @Override
    public Integer parseInput(FlagContext context) throws InvalidFlagFormat {
        try {
            return Integer.parseInt(context.getUserInput().trim());
        } catch (NumberFormatException e) {
            throw new InvalidFlagFormat("Not a whole number: " + context.getUserInput());
        }
    }

    @Override
    public Integer unmarshal(Object o) {
        return o instanceof Number n ? n.intValue() : null;
    }

    @Override
    public Object marshal(Integer value) {
        return value;
    }
}
