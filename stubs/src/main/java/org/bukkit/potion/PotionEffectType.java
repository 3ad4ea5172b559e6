// Stand-in for Bukkit's PotionEffectType: the effect types Fallen names.
package org.bukkit.potion;

public class PotionEffectType {
    public static final PotionEffectType BAD_OMEN = new PotionEffectType("bad_omen");
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness");
    public static final PotionEffectType DARKNESS = new PotionEffectType("darkness");
    public static final PotionEffectType GLOWING = new PotionEffectType("glowing");
    public static final PotionEffectType HUNGER = new PotionEffectType("hunger");
    public static final PotionEffectType INFESTED = new PotionEffectType("infested");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("invisibility");
    public static final PotionEffectType LEVITATION = new PotionEffectType("levitation");
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("mining_fatigue");
    public static final PotionEffectType NAUSEA = new PotionEffectType("nausea");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision");
    public static final PotionEffectType OOZING = new PotionEffectType("oozing");
    public static final PotionEffectType POISON = new PotionEffectType("poison");
    public static final PotionEffectType RESISTANCE = new PotionEffectType("resistance");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness");
    public static final PotionEffectType SPEED = new PotionEffectType("speed");
    public static final PotionEffectType STRENGTH = new PotionEffectType("strength");
    public static final PotionEffectType UNLUCK = new PotionEffectType("unluck");
    public static final PotionEffectType WEAKNESS = new PotionEffectType("weakness");
    public static final PotionEffectType WEAVING = new PotionEffectType("weaving");
    public static final PotionEffectType WITHER = new PotionEffectType("wither");

    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    public String getName() { return name; }

    @Override public String toString() { return name; }
}
