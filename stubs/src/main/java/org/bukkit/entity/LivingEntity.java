// Stand-in for Bukkit's LivingEntity: health, attributes, potion effects and damage.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    /** Throws IllegalArgumentException outside 0..max health, as Bukkit does. */
    void setHealth(double health);
    double getAbsorptionAmount();
    void setAbsorptionAmount(double amount);
    /** Null when this kind of entity has no such attribute. */
    AttributeInstance getAttribute(Attribute attribute);
    /** Deals damage from a source: fires the damage events and applies their final damage. */
    void damage(double amount, Entity source);
    void setNoDamageTicks(int ticks);
    Player getKiller();

    boolean addPotionEffect(PotionEffect effect);
    PotionEffect getPotionEffect(PotionEffectType type);
    boolean hasPotionEffect(PotionEffectType type);
    void removePotionEffect(PotionEffectType type);

    Location getEyeLocation();
    /** The first entity along the line of sight within the distance, or null. */
    Entity getTargetEntity(int maxDistance);
    EntityEquipment getEquipment();
}
