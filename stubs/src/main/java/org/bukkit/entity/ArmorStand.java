// Stand-in for Bukkit's ArmorStand.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setArms(boolean arms);
    void setBasePlate(boolean basePlate);
}
