// Stand-in for Bukkit's Material: the items and blocks Fallen names, plus the few the stand-in world
// and its console host use (ground blocks, mob drops, food).
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(Kind.AIR),
    // the stand-in world's ground and placed blocks
    GRASS_BLOCK(Kind.SOLID), DIRT(Kind.SOLID), STONE(Kind.SOLID),
    AMETHYST_SHARD, ARROW, BARRIER(Kind.SOLID), BLACK_DYE, BLUE_ICE(Kind.SOLID), BONE,
    BONE_BLOCK(Kind.SOLID), BOOK, COARSE_DIRT(Kind.SOLID), COMPARATOR(Kind.BLOCK),
    CRYING_OBSIDIAN(Kind.SOLID), DIAMOND_SWORD, ENCHANTED_BOOK, ENDER_PEARL, FERMENTED_SPIDER_EYE,
    FIRE_CHARGE, GLASS(Kind.SOLID), GOAT_HORN, GOLDEN_SWORD,
    GRAY_STAINED_GLASS_PANE(Kind.SOLID), IRON_SWORD, LEATHER_CHESTPLATE,
    LIME_STAINED_GLASS_PANE(Kind.SOLID), MACE, MAGENTA_STAINED_GLASS_PANE(Kind.SOLID),
    MAGMA_BLOCK(Kind.SOLID), NETHERITE_HOE, NETHER_STAR, ORANGE_STAINED_GLASS_PANE(Kind.SOLID), PAPER,
    PHANTOM_MEMBRANE, POISONOUS_POTATO(Kind.FOOD), POWDER_SNOW_BUCKET, RABBIT_FOOT,
    RED_STAINED_GLASS_PANE(Kind.SOLID), REDSTONE, SHEARS, SKELETON_SKULL(Kind.SOLID), SNOWBALL,
    SNOW_BLOCK(Kind.SOLID), SOUL_CAMPFIRE(Kind.SOLID), SOUL_LANTERN(Kind.SOLID), SOUL_SOIL(Kind.SOLID),
    SPECTRAL_ARROW, SPIDER_EYE(Kind.FOOD), SPLASH_POTION, STONE_AXE, WITHER_ROSE(Kind.BLOCK),
    WITHER_SKELETON_SKULL(Kind.SOLID), YELLOW_STAINED_GLASS_PANE(Kind.SOLID),
    // mob drops and things a player eats or drinks on the console host
    ROTTEN_FLESH(Kind.FOOD), BREAD(Kind.FOOD), POTION(Kind.FOOD);

    private enum Kind { AIR, ITEM, BLOCK, SOLID, FOOD }

    private final Kind kind;

    Material() { this(Kind.ITEM); }
    Material(Kind kind) { this.kind = kind; }

    public boolean isAir() { return kind == Kind.AIR; }
    public boolean isSolid() { return kind == Kind.SOLID; }
    /** Placeable as a block. */
    public boolean isBlock() { return kind == Kind.SOLID || kind == Kind.BLOCK; }
    /** Eaten or drunk on use. */
    public boolean isEdible() { return kind == Kind.FOOD; }

    public BlockData createBlockData() {
        Material m = this;
        return () -> m;
    }

    /** Matches "stone", "STONE" or "minecraft:stone"; null when no material has that name. */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try { return valueOf(n.replace(' ', '_')); } catch (IllegalArgumentException e) { return null; }
    }
}
