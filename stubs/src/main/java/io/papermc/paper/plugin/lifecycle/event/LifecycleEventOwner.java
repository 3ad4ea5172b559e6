// Stand-in for Paper's LifecycleEventOwner: what may register lifecycle handlers (a plug-in).
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEventOwner {
}
