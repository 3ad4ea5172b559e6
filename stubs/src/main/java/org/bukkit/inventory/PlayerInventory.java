// Stand-in for Bukkit's PlayerInventory: slots 0-8 are the hotbar, 9-35 the rest, plus the off hand.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
}
