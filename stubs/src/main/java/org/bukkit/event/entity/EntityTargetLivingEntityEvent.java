// Stand-in for Bukkit's EntityTargetLivingEntityEvent: a mob is about to take a living target.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

public class EntityTargetLivingEntityEvent extends EntityTargetEvent {
    public EntityTargetLivingEntityEvent(Entity entity, LivingEntity target) { super(entity, target); }

    @Override public LivingEntity getTarget() { return (LivingEntity) target; }
}
