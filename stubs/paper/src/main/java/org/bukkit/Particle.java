// Stand-in for the Paper API (no registry here serves it).
package org.bukkit;

public enum Particle {
    DUST,
    DUST_COLOR_TRANSITION,
    TRAIL;

    /**
     * Unlike Bukkit, these option classes keep their arguments but give no getters for them.
     */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }

    public static class DustTransition extends DustOptions {
        private final Color toColor;

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            this.toColor = toColor;
        }
    }

    public static final class Trail {
        private final Location target;
        private final Color color;
        private final int duration;

        public Trail(Location target, Color color, int duration) {
            this.target = target;
            this.color = color;
            this.duration = duration;
        }
    }
}
