/*
 * Bukkit event reporting that a player moved from one form to another. It is not cancellable and
 * all of its fields are final, so listeners can only observe the change.
 */
package pelsato.fallen.api;

import pelsato.fallen.model.Form;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class FormChangeEvent extends Event {

    /**
     * Shared by every instance; Bukkit reaches it through getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Form from;
    private final Form to;

    public FormChangeEvent(Player player, Form from, Form to) {
        this.player = player;
        this.from = from;
        this.to = to;
    }

    public Player getPlayer() { return player; }
    public Form getFrom() { return from; }
    public Form getTo() { return to; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
