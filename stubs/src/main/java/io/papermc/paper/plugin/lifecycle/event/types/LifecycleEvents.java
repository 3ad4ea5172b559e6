// Stand-in for Paper's LifecycleEvents: the COMMANDS event, fired when commands are (re)registered.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {
    public static final LifecycleEventType<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>, ?> COMMANDS =
            new LifecycleEventType<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>, Void>() {
                @Override
                public String toString() { return "commands"; }
            };

    private LifecycleEvents() { }
}
