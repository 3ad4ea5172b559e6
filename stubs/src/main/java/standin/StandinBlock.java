// Part of the Paper stand-in: a block of the flat world. Below the ground level stone, dirt and grass,
// above it air, unless a player placed something there. Sky light is 15 by day and 4 by night.
package standin;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

final class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x, y, z;

    StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world; this.x = x; this.y = y; this.z = z;
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Material getType() { return world.typeAt(x, y, z); }
    @Override public Block getRelative(int dx, int dy, int dz) { return new StandinBlock(world, x + dx, y + dy, z + dz); }

    @Override public byte getLightLevel() {
        if (getType().isSolid()) return 0;
        if (world.highestSolidY(x, z) >= y) return 0;
        return (byte) (world.isDaylight() ? 15 : 4);
    }

    @Override public double getTemperature() { return world.temperature(); }
    @Override public boolean isLiquid() { return false; }
    @Override public boolean isPassable() { return !getType().isSolid(); }

    @Override public String toString() { return getType() + " at " + x + " " + y + " " + z; }
}
