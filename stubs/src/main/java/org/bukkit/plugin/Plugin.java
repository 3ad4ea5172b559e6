// Stand-in for Bukkit's Plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

public interface Plugin extends LifecycleEventOwner {
    String getName();
    Logger getLogger();
    boolean isEnabled();
}
