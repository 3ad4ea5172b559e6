// Stand-in for Bukkit's InventoryEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.InventoryView;

/**
 * Cancellable in this stub; Bukkit's InventoryEvent is not.
 */
public abstract class InventoryEvent extends CancellableEvent {
    protected final InventoryView view;

    protected InventoryEvent(InventoryView view) { this.view = view; }

    public InventoryView getView() { return view; }
}
