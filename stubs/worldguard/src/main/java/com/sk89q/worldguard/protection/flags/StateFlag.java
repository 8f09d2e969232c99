// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection.flags;

import java.util.Locale;

public class StateFlag extends Flag<StateFlag.State> {

    public enum State { ALLOW, DENY }

    /**
     * Unlike WorldGuard's StateFlag, this stub gives no way to set a default state.
     */
    public StateFlag(String name) {
        super(name);
    }

    @Override
    public State parseInput(FlagContext context) throws InvalidFlagFormat {
        String input = context.getUserInput().trim().toLowerCase(Locale.ROOT);
        return switch (input) {
            case "allow" -> State.ALLOW;
            case "deny" -> State.DENY;
            case "none" -> null;
            default -> throw new InvalidFlagFormat("Expected none/allow/deny but got '" + input + "'");
        };
    }

    @Override
    public State unmarshal(Object o) {
        try {
            return State.valueOf(String.valueOf(o).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public Object marshal(State value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
