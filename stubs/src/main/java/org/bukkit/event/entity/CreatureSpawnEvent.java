// Stand-in for Bukkit's CreatureSpawnEvent: a mob has been added to the world, with why.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;

public class CreatureSpawnEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Only three of Bukkit's spawn reasons exist in this stub; the real enum has many more, such
     * as SPAWNER.
     */
    public enum SpawnReason { NATURAL, COMMAND, CUSTOM }

    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        super(entity);
        this.reason = reason;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public SpawnReason getSpawnReason() { return reason; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
