// Stand-in for Bukkit's ItemDisplay.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
    ItemStack getItemStack();
    void setItemStack(ItemStack item);
}
