// Part of the Paper stand-in: a dropped item lying in the world.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class StandinItem extends BaseEntity implements Item {
    private final ItemStack stack;

    StandinItem(StandinWorld world, Location loc, ItemStack stack) {
        super(world, EntityType.ITEM, UUID.randomUUID(), loc, 0.25, 0.25);
        this.stack = stack;
    }

    /**
     * Returns a copy; Paper gives a mirror that edits the item.
     */
    @Override public ItemStack getItemStack() { return stack.clone(); }

    @Override public String describe() { return super.describe() + " " + ItemCodec.describe(stack); }
}
