// Stand-in for Bukkit's Attribute: the attributes Fallen reads or modifies.
package org.bukkit.attribute;

public enum Attribute {
    ATTACK_DAMAGE, ATTACK_SPEED, ENTITY_INTERACTION_RANGE, KNOCKBACK_RESISTANCE, MAX_ABSORPTION, MAX_HEALTH,
    MOVEMENT_SPEED, SCALE, SNEAKING_SPEED
}
