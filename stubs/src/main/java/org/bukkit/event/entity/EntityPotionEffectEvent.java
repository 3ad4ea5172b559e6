// Stand-in for Bukkit's EntityPotionEffectEvent: fired before an effect lands on an entity.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.potion.PotionEffect;

public class EntityPotionEffectEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Only two actions, while Bukkit's Action also has CLEARED and REMOVED.
     */
    public enum Action { ADDED, CHANGED }

    private final PotionEffect oldEffect;
    private final PotionEffect newEffect;
    private final Action action;

    public EntityPotionEffectEvent(LivingEntity entity, PotionEffect oldEffect, PotionEffect newEffect, Action action) {
        super(entity);
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
        this.action = action;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public PotionEffect getOldEffect() { return oldEffect; }
    public PotionEffect getNewEffect() { return newEffect; }
    public Action getAction() { return action; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
