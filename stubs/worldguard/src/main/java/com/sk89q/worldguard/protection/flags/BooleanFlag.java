// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection.flags;

import java.util.Locale;

public class BooleanFlag extends Flag<Boolean> {
    public BooleanFlag(String name) {
        super(name);
    }

    @Override
    public Boolean parseInput(FlagContext context) throws InvalidFlagFormat {
        String input = context.getUserInput().trim().toLowerCase(Locale.ROOT);
        return switch (input) {
            case "true", "yes", "on", "allow" -> true;
            case "false", "no", "off", "deny" -> false;
            default -> throw new InvalidFlagFormat("Not a yes/no value: " + input);
        };
    }

    @Override
    public Boolean unmarshal(Object o) {
        // Unlike WorldGuard, which gives null for non-Boolean data, this stub parses text.
        return o instanceof Boolean b ? b : o == null ? null : Boolean.valueOf(o.toString());
    }

    @Override
    public Object marshal(Boolean value) {
        return value;
    }
}
