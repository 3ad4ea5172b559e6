// Stand-in for Bukkit's EntityType: the types the stand-in world can hold.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, SPIDER, CREEPER, WITCH, WARDEN, COW, PIG, VILLAGER, VEX, ARMOR_STAND,
    ITEM_DISPLAY, TEXT_DISPLAY, FIREBALL, ITEM;

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
