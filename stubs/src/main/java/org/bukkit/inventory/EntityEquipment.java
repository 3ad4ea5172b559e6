// Stand-in for Bukkit's EntityEquipment.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getChestplate();
    void setChestplate(ItemStack item);
}
