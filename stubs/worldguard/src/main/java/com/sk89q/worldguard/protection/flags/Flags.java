// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection.flags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The built-in flags, by the names WorldGuard users type; the flag registry starts with all of them. */
public final class Flags {
    /**
     * WorldGuard declares many more built-in flags than these. A flag it has but this list lacks,
     * such as vine-growth, is unknown to this stub's registry.
     */
    private static final List<Flag<?>> ALL = new ArrayList<>();

    // building and using
    public static final StateFlag BUILD = add(new StateFlag("build"));
    public static final StateFlag INTERACT = add(new StateFlag("interact"));
    public static final StateFlag BLOCK_BREAK = add(new StateFlag("block-break"));
    public static final StateFlag BLOCK_PLACE = add(new StateFlag("block-place"));
    public static final StateFlag USE = add(new StateFlag("use"));
    public static final StateFlag CHEST_ACCESS = add(new StateFlag("chest-access"));
    public static final StateFlag DAMAGE_ANIMALS = add(new StateFlag("damage-animals"));
    public static final StateFlag RIDE = add(new StateFlag("ride"));
    public static final StateFlag SLEEP = add(new StateFlag("sleep"));
    public static final StateFlag LIGHTER = add(new StateFlag("lighter"));
    public static final StateFlag USE_ANVIL = add(new StateFlag("use-anvil"));
    public static final StateFlag VEHICLE_PLACE = add(new StateFlag("vehicle-place"));
    public static final StateFlag VEHICLE_DESTROY = add(new StateFlag("vehicle-destroy"));
    public static final StateFlag ITEM_PICKUP = add(new StateFlag("item-pickup"));
    public static final StateFlag ITEM_DROP = add(new StateFlag("item-drop"));
    public static final StateFlag BLOCK_TRAMPLING = add(new StateFlag("block-trampling"));
    public static final StateFlag PASSTHROUGH = add(new StateFlag("passthrough"));
    // combat and health
    public static final StateFlag PVP = add(new StateFlag("pvp"));
    public static final StateFlag MOB_DAMAGE = add(new StateFlag("mob-damage"));
    public static final StateFlag FALL_DAMAGE = add(new StateFlag("fall-damage"));
    public static final StateFlag INVINCIBLE = add(new StateFlag("invincible"));
    public static final StateFlag POTION_SPLASH = add(new StateFlag("potion-splash"));
    public static final IntegerFlag HEAL_DELAY = add(new IntegerFlag("heal-delay"));
    public static final IntegerFlag HEAL_AMOUNT = add(new IntegerFlag("heal-amount"));
    public static final DoubleFlag HEAL_MIN_HEALTH = add(new DoubleFlag("heal-min-health"));
    public static final DoubleFlag HEAL_MAX_HEALTH = add(new DoubleFlag("heal-max-health"));
    public static final IntegerFlag FEED_DELAY = add(new IntegerFlag("feed-delay"));
    public static final IntegerFlag FEED_AMOUNT = add(new IntegerFlag("feed-amount"));
    // mobs and explosions
    public static final StateFlag MOB_SPAWNING = add(new StateFlag("mob-spawning"));
    /**
     * Entity types are plain strings here, whereas WorldGuard's deny-spawn holds a set of entity
     * types from its registry.
     */
    public static final SetFlag<String> DENY_SPAWN = add(new SetFlag<>("deny-spawn", new StringFlag(null)));
    public static final StateFlag TNT = add(new StateFlag("tnt"));
    public static final StateFlag CREEPER_EXPLOSION = add(new StateFlag("creeper-explosion"));
    public static final StateFlag OTHER_EXPLOSION = add(new StateFlag("other-explosion"));
    public static final StateFlag GHAST_FIREBALL = add(new StateFlag("ghast-fireball"));
    public static final StateFlag ENDERMAN_GRIEF = add(new StateFlag("enderman-grief"));
    public static final StateFlag ENTITY_PAINTING_DESTROY = add(new StateFlag("entity-painting-destroy"));
    public static final StateFlag ENTITY_ITEM_FRAME_DESTROY = add(new StateFlag("entity-item-frame-destroy"));
    // environment
    public static final StateFlag FIRE_SPREAD = add(new StateFlag("fire-spread"));
    public static final StateFlag LAVA_FIRE = add(new StateFlag("lava-fire"));
    public static final StateFlag LIGHTNING = add(new StateFlag("lightning"));
    public static final StateFlag WATER_FLOW = add(new StateFlag("water-flow"));
    public static final StateFlag LAVA_FLOW = add(new StateFlag("lava-flow"));
    public static final StateFlag SNOW_FALL = add(new StateFlag("snow-fall"));
    public static final StateFlag SNOW_MELT = add(new StateFlag("snow-melt"));
    public static final StateFlag ICE_FORM = add(new StateFlag("ice-form"));
    public static final StateFlag ICE_MELT = add(new StateFlag("ice-melt"));
    public static final StateFlag LEAF_DECAY = add(new StateFlag("leaf-decay"));
    public static final StateFlag GRASS_GROWTH = add(new StateFlag("grass-growth"));
    public static final StateFlag CROP_GROWTH = add(new StateFlag("crop-growth"));
    public static final StateFlag PISTONS = add(new StateFlag("pistons"));
    // entering, leaving and teleporting
    public static final StateFlag ENTRY = add(new StateFlag("entry"));
    public static final StateFlag EXIT = add(new StateFlag("exit"));
    public static final StringFlag ENTRY_DENY_MESSAGE = add(new StringFlag("entry-deny-message"));
    public static final StringFlag EXIT_DENY_MESSAGE = add(new StringFlag("exit-deny-message"));
    public static final BooleanFlag NOTIFY_ENTER = add(new BooleanFlag("notify-enter"));
    public static final BooleanFlag NOTIFY_LEAVE = add(new BooleanFlag("notify-leave"));
    public static final StringFlag GREETING = add(new StringFlag("greeting"));
    public static final StringFlag FAREWELL = add(new StringFlag("farewell"));
    public static final StringFlag GREETING_TITLE = add(new StringFlag("greeting-title"));
    public static final StringFlag FAREWELL_TITLE = add(new StringFlag("farewell-title"));
    public static final StateFlag ENDERPEARL = add(new StateFlag("enderpearl"));
    public static final StateFlag CHORUS_FRUIT_TELEPORT = add(new StateFlag("chorus-fruit-teleport"));
    public static final LocationFlag TELEPORT = add(new LocationFlag("teleport"));
    public static final LocationFlag SPAWN = add(new LocationFlag("spawn"));
    // messages, commands and misc
    public static final StringFlag DENY_MESSAGE = add(new StringFlag("deny-message"));
    /**
     * Entries are plain strings here, whereas WorldGuard uses a command-specific string flag for
     * them.
     */
    public static final SetFlag<String> BLOCKED_CMDS = add(new SetFlag<>("blocked-cmds", new StringFlag(null)));
    public static final SetFlag<String> ALLOWED_CMDS = add(new SetFlag<>("allowed-cmds", new StringFlag(null)));
    public static final StateFlag EXP_DROPS = add(new StateFlag("exp-drops"));
    public static final StringFlag TIME_LOCK = add(new StringFlag("time-lock"));
    public static final BooleanFlag BUYABLE = add(new BooleanFlag("buyable"));
    public static final DoubleFlag PRICE = add(new DoubleFlag("price"));

    public static final List<Flag<?>> INBUILT_FLAGS = Collections.unmodifiableList(ALL);

    private Flags() {
    }

    private static <T extends Flag<?>> T add(T flag) {
        ALL.add(flag);
        return flag;
    }
}
