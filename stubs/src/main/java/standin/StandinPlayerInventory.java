// Part of the Paper stand-in: a player's inventory: hotbar 0-8, storage 9-35, the held slot and the
// off hand.
package standin;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Holds 36 slots and no armor; the off hand sits apart, unlike Paper, whose player inventory
 * indexes armor and off hand too.
 */
public final class StandinPlayerInventory extends StandinInventory implements PlayerInventory {
    private int held;
    private ItemStack offHand;

    StandinPlayerInventory(StandinPlayer owner) { super(owner, 36, null); }

    @Override public int getHeldItemSlot() { return held; }

    @Override public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    @Override public ItemStack getItemInMainHand() { return slots[held] == null ? new ItemStack(org.bukkit.Material.AIR) : slots[held]; }
    @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    @Override public ItemStack getItemInOffHand() { return offHand == null ? new ItemStack(org.bukkit.Material.AIR) : offHand; }
    @Override public void setItemInOffHand(ItemStack item) { offHand = item == null || item.getType().isAir() ? null : item; }

    ItemStack[] contents() { return slots.clone(); }

    @Override public void clear() {
        super.clear();
        offHand = null;
    }
}
