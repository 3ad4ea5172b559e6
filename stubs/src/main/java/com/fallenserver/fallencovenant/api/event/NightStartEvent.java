// Stand-in for the FallenCovenant API's NightStartEvent: FallenCovenant's night began in a world.
package com.fallenserver.fallencovenant.api.event;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class NightStartEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final World world;

    public NightStartEvent(World world) { this.world = world; }

    public World getWorld() { return world; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
