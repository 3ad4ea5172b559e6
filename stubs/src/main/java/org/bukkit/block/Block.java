// Stand-in for Bukkit's Block: one block position of the stand-in's flat world.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Material getType();
    Block getRelative(int dx, int dy, int dz);
    byte getLightLevel();
    double getTemperature();
    boolean isLiquid();
    boolean isPassable();
}
