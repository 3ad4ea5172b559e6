// Stand-in for Bukkit's Entity: the members Fallen calls on any entity.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    EntityType getType();
    World getWorld();
    /** A copy: changing it does not move the entity. */
    Location getLocation();
    boolean teleport(Location loc);
    Vector getVelocity();
    void setVelocity(Vector v);
    double getHeight();
    boolean isOnGround();
    void setFallDistance(float distance);
    void setGravity(boolean gravity);

    boolean isDead();
    /** Alive and still in its world. */
    boolean isValid();
    void remove();

    int getFireTicks();
    void setFireTicks(int ticks);
    int getFreezeTicks();
    void setFreezeTicks(int ticks);
    int getMaxFreezeTicks();

    boolean isGlowing();
    void setGlowing(boolean glowing);
    void setInvulnerable(boolean invulnerable);
    void setPersistent(boolean persistent);
    void setVisibleByDefault(boolean visible);

    Component customName();
    void customName(Component name);
    void setCustomNameVisible(boolean visible);

    EntityDamageEvent getLastDamageCause();
    PersistentDataContainer getPersistentDataContainer();
}
