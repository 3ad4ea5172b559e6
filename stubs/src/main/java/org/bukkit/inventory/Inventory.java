// Stand-in for Bukkit's Inventory: numbered slots holding item stacks.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    /** Puts the items into free slots; what does not fit comes back, keyed by its argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    void clear();
    InventoryHolder getHolder();
}
