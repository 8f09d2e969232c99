// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection.flags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A set of values of another flag's type, typed as "a,b,c" and stored as a list. */
public class SetFlag<T> extends Flag<Set<T>> {
    private final Flag<T> subFlag;

    public SetFlag(String name, Flag<T> subFlag) {
        super(name);
        this.subFlag = subFlag;
    }

    @Override
    public Set<T> parseInput(FlagContext context) throws InvalidFlagFormat {
        Set<T> out = new LinkedHashSet<>();
        for (String part : context.getUserInput().split(",")) {
            if (part.isBlank()) continue;
            T value = subFlag.parseInput(FlagContext.create().setInput(part.trim()).build());
            if (value != null) out.add(value);
        }
        return out;
    }

    @Override
    public Set<T> unmarshal(Object o) {
        if (!(o instanceof Collection<?> items)) return null;
        Set<T> out = new LinkedHashSet<>();
        for (Object item : items) {
            T value = subFlag.unmarshal(item);
            if (value != null) out.add(value);
        }
        return out;
    }

    @Override
    public Object marshal(Set<T> values) {
        List<Object> out = new ArrayList<>();
        for (T value : values) out.add(subFlag.marshal(value));
        return out;
    }
}
