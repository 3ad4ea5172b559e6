// Stand-in for Bukkit's EntityDamageEvent. The final damage is the damage less what a Resistance effect
// takes off (20 % a level); the stand-in has no armour.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class EntityDamageEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public enum DamageCause {
        BLOCK_EXPLOSION, CUSTOM, ENTITY_ATTACK, ENTITY_EXPLOSION, ENTITY_SWEEP_ATTACK, FIRE, FIRE_TICK, HOT_FLOOR,
        LAVA, MAGIC, PROJECTILE, SONIC_BOOM
    }

    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }

    /**
     * Absorption and any other damage modifiers are not taken off here, unlike Bukkit, whose final
     * damage sums all of its modifiers.
     */
    public double getFinalDamage() {
        PotionEffect res = entity instanceof LivingEntity le ? le.getPotionEffect(PotionEffectType.RESISTANCE) : null;
        double cut = res == null ? 0 : Math.min(1.0, 0.2 * (res.getAmplifier() + 1));
        return Math.max(0, damage * (1 - cut));
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
