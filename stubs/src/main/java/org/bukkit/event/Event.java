// Stand-in for Bukkit's Event: the base of every event the plug-in listens to or fires.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();

    public String getEventName() { return getClass().getSimpleName(); }
}
