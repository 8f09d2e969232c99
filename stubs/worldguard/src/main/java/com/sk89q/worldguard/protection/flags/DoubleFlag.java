// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection.flags;

public class DoubleFlag extends Flag<Double> {
    public DoubleFlag(String name) {
        super(name);
    }

    @Override
    public Double parseInput(FlagContext context) throws InvalidFlagFormat {
        try {
            return Double.parseDouble(context.getUserInput().trim());
        } catch (NumberFormatException e) {
            throw new InvalidFlagFormat("Not a number: " + context.getUserInput());
        }
    }

    @Override
    public Double unmarshal(Object o) {
        return o instanceof Number n ? n.doubleValue() : null;
    }

    @Override
    public Object marshal(Double value) {
        return value;
    }
}
