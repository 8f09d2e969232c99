// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.util;

import java.util.EnumMap;
import java.util.Map;

/**
 * Unlike WorldEdit's, this stub set has no getState; states are only stored.
 */
public final class SideEffectSet {
    private final Map<SideEffect, SideEffect.State> states;

    private SideEffectSet(Map<SideEffect, SideEffect.State> states) {
        this.states = states;
    }

    public static SideEffectSet defaults() {
        SideEffectSet set = none();
        for (SideEffect effect : SideEffect.values()) set.states.put(effect, SideEffect.State.ON);
        return set;
    }

    public static SideEffectSet none() {
        return new SideEffectSet(new EnumMap<>(SideEffect.class));
    }

    public SideEffectSet with(SideEffect effect, SideEffect.State state) {
        Map<SideEffect, SideEffect.State> copy = new EnumMap<>(SideEffect.class);
        copy.putAll(states);
        copy.put(effect, state);
        return new SideEffectSet(copy);
    }
}
