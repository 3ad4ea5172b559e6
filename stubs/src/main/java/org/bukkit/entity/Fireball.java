// Stand-in for Bukkit's Fireball.
package org.bukkit.entity;

public interface Fireball extends Projectile { }
