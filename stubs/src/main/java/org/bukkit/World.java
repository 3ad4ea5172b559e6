// Stand-in for Bukkit's World: the members Fallen calls, answered by the stand-in's flat in-memory world.
package org.bukkit;

import java.util.Collection;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    String getName();
    long getTime();
    void setTime(long time);
    long getFullTime();
    boolean hasStorm();
    int getMinHeight();
    Block getBlockAt(int x, int y, int z);
    int getHighestBlockYAt(Location loc, HeightMap heightMap);
    PersistentDataContainer getPersistentDataContainer();

    Collection<Entity> getNearbyEntities(Location loc, double x, double y, double z);
    Collection<LivingEntity> getNearbyLivingEntities(Location loc, double radius);
    Collection<LivingEntity> getNearbyLivingEntities(Location loc, double x, double y, double z);
    Collection<Player> getNearbyPlayers(Location loc, double radius);

    <T extends Entity> T spawn(Location loc, Class<T> type, Consumer<? super T> function);
    Item dropItemNaturally(Location loc, ItemStack item);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                  FluidCollisionMode fluidMode, boolean ignorePassableBlocks);

    void playSound(Location loc, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location loc, int count, double dx, double dy, double dz, double extra);
    <T> void spawnParticle(Particle particle, Location loc, int count, double dx, double dy, double dz, double extra, T data);
}
