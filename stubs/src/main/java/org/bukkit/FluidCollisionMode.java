// Stand-in for Bukkit's FluidCollisionMode (the stand-in world has no fluids).
package org.bukkit;

public enum FluidCollisionMode { NEVER }
