// Part of the Paper stand-in: an inventory of numbered slots, with its holder and title.
package standin;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    protected final ItemStack[] slots;

    StandinInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public Component title() { return title; }

    @Override public int getSize() { return slots.length; }
    @Override public ItemStack getItem(int slot) { return slots[slot]; }

    @Override public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() ? null : item;
    }

    /**
     * Each stack goes whole into the first empty slot; unlike Bukkit, it never merges into a
     * matching stack or splits by the maximum stack size.
     */
    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int free = firstFree(0, slots.length);
            if (free < 0) left.put(i, items[i]);
            else slots[free] = items[i];
        }
        return left;
    }

    /** The first empty slot from 'from' up to (not including) 'to', or -1. */
    int firstFree(int from, int to) {
        for (int i = from; i < to; i++) if (slots[i] == null) return i;
        return -1;
    }

    @Override public void clear() { java.util.Arrays.fill(slots, null); }
    @Override public InventoryHolder getHolder() { return holder; }
}
