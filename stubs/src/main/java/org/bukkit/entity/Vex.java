// Stand-in for Bukkit's Vex.
package org.bukkit.entity;

public interface Vex extends Mob, Enemy { }
