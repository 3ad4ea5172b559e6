// Stand-in for Bukkit's Enemy: marks hostile mobs.
package org.bukkit.entity;

public interface Enemy extends LivingEntity { }
