// Part of the Paper stand-in: an inventory a player has open, above his own.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

final class StandinView implements InventoryView {
    private final StandinPlayer player;
    private final Inventory top;

    StandinView(StandinPlayer player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return player.getInventory(); }
    @Override public HumanEntity getPlayer() { return player; }
}
