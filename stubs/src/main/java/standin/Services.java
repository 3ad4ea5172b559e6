// Part of the Paper stand-in: the services manager, where plug-ins publish providers by type.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

public final class Services implements ServicesManager {

    private record Entry(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) { }

    private final List<Entry> entries = new ArrayList<>();

    @Override public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Paper, no ServiceRegisterEvent is fired.
        entries.add(new Entry(service, provider, plugin, priority));
    }

    @Override public <T> T load(Class<T> service) {
        Entry best = null;
        for (Entry e : entries) {
            if (e.service() == service && (best == null || e.priority().compareTo(best.priority()) > 0)) best = e;
        }
        return best == null ? null : service.cast(best.provider());
    }

    void unregister(Plugin plugin) { entries.removeIf(e -> e.plugin() == plugin); }
}
