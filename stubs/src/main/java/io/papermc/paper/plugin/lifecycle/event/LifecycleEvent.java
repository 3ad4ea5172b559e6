// Stand-in for Paper's LifecycleEvent: what lifecycle handlers receive.
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}
