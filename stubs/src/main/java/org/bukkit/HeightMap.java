// Stand-in for Bukkit's HeightMap.
package org.bukkit;

public enum HeightMap { MOTION_BLOCKING }
