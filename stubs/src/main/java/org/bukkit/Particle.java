// Stand-in for Bukkit's Particle: particles are a renderer's work, so the stand-in accepts and drops them.
package org.bukkit;

public enum Particle {
    ANGRY_VILLAGER, BLOCK, CLOUD, CRIT, DUST, EXPLOSION, EXPLOSION_EMITTER, FLAME, HAPPY_VILLAGER, HEART,
    ITEM_SNOWBALL, LARGE_SMOKE, LAVA, SCULK_SOUL, SMOKE, SNOWFLAKE, SOUL, SOUL_FIRE_FLAME, SQUID_INK,
    SWEEP_ATTACK;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) { this.color = color; this.size = size; }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
