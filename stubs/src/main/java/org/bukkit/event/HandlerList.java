// Stand-in for Bukkit's HandlerList. The stand-in's event bus keeps the registered handlers itself and
// delivers an event to every handler whose parameter type it is assignable to.
package org.bukkit.event;

public class HandlerList {
    public HandlerList() { }
}
