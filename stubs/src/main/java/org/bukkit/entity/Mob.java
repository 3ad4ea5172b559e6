// Stand-in for Bukkit's Mob: a living entity with a target and an AI that can be paused.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    LivingEntity getTarget();
    void setTarget(LivingEntity target);
    boolean isAware();
    void setAware(boolean aware);
}
