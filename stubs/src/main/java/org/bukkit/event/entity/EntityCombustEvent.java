// Stand-in for Bukkit's EntityCombustEvent: an entity is about to catch fire for a number of seconds.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

public class EntityCombustEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private float duration;

    public EntityCombustEvent(Entity entity, float duration) {
        super(entity);
        this.duration = duration;
    }

    public float getDuration() { return duration; }
    public void setDuration(float seconds) { duration = seconds; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
