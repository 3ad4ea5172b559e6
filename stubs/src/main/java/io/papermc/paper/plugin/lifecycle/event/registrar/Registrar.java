// Stand-in for Paper's Registrar: what a registrar lifecycle event hands its handlers.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface Registrar {
}
