// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.Flags;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Flags by name (names compare case-insensitively). */
public class FlagRegistry {
    private final Map<String, Flag<?>> flags = new ConcurrentHashMap<>();

    /**
     * Unlike WorldGuard's registry, this one has no way to register flags, so only the built-in
     * ones exist.
     */
    public FlagRegistry() {
        for (Flag<?> flag : Flags.INBUILT_FLAGS) flags.put(flag.getName().toLowerCase(Locale.ROOT), flag);
    }

    public Flag<?> get(String name) {
        return name == null ? null : flags.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<Flag<?>> getAll() {
        return List.copyOf(flags.values());
    }
}
