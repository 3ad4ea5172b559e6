// Stand-in for Bukkit's ServicesManager: plug-ins publish and look up service providers by type.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    /** The provider of the highest priority, or null. */
    <T> T load(Class<T> service);
}
