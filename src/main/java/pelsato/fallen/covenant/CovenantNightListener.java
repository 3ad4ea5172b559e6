/*
 * Forwards FallenCovenant night start and night end events, with their world, to the plugin's
 * clock. While forms are permanent, night end is ignored, so the clock then only hears night
 * starts.
 */
package pelsato.fallen.covenant;

import com.fallenserver.fallencovenant.api.event.NightEndEvent;
import com.fallenserver.fallencovenant.api.event.NightStartEvent;

import pelsato.fallen.FallenPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Реагируем на события ночи/рассвета. */
public final class CovenantNightListener implements Listener {
    /**
     * Gives the handlers access to the clock and forms.
     */
    private final FallenPlugin plugin;
    public CovenantNightListener(FallenPlugin plugin) { this.plugin = plugin; }

    /**
     * MONITOR runs after the other priorities, so the clock sees the event's final state and does
     * not alter it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onNightStart(NightStartEvent e) { plugin.clock().onCovenantNightStart(e.getWorld()); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onNightEnd(NightEndEvent e) {
        // Permanent — конец ночи не обрабатываем.
        if (plugin.forms().permanent()) return;
        // Reached only when forms are not permanent.
        plugin.clock().onCovenantNightEnd(e.getWorld());
    }
}
