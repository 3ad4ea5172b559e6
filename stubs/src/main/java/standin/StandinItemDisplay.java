// Part of the Paper stand-in: an item display.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

final class StandinItemDisplay extends StandinDisplay implements ItemDisplay {
    private ItemStack item;

    StandinItemDisplay(StandinWorld world, Location loc) { super(world, EntityType.ITEM_DISPLAY, loc); }

    /**
     * Null when empty here; Paper returns an air stack instead.
     */
    @Override public ItemStack getItemStack() { return item == null ? null : item.clone(); }
    @Override public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }

    @Override public String describe() { return super.describe() + " showing " + ItemCodec.describe(item); }
}
