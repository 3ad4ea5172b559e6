// Part of the Paper stand-in: the plug-in manager. It delivers each event to every @EventHandler whose
// parameter type the event is an instance of, by priority and then by registration order, skipping
// cancelled events for handlers that ask for it. A handler's exception is logged and the others still run.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class EventBus implements PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler meta, int order) { }

    private final StandinServer server;
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private int order;

    EventBus(StandinServer server) { this.server = server; }

    void add(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    List<Plugin> plugins() { return new ArrayList<>(plugins.values()); }

    /** The enabled plug-in of that name, or null. */
    public Plugin plugin(String name) {
        Plugin p = plugins.get(name);
        return p != null && p.isEnabled() ? p : null;
    }

    @Override public boolean isPluginEnabled(String name) { return plugin(name) != null; }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler meta = m.getAnnotation(EventHandler.class);
            if (meta == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], meta, order++));
        }
        handlers.sort(Comparator.comparing((Handler h) -> h.meta().priority()).thenComparingInt(Handler::order));
    }

    void unregister(Plugin plugin) { handlers.removeIf(h -> h.plugin() == plugin); }

    @Override public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.type().isInstance(event)) continue;
            if (h.meta().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                server.fault(h.plugin(), "Could not pass event " + event.getEventName() + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.fault(h.plugin(), "Cannot call " + h.method(), e);
            }
        }
    }
}
