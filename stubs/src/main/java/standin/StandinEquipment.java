// Part of the Paper stand-in: what a mob or armor stand wears.
package standin;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

final class StandinEquipment implements EntityEquipment {
    private ItemStack chest;

    @Override public ItemStack getChestplate() { return chest; }
    @Override public void setChestplate(ItemStack item) { chest = item == null ? null : item.clone(); }
}
