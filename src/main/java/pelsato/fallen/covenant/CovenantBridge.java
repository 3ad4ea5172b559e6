/*
 * Static helpers that connect this plugin to FallenCovenant: an enabled check, a night query
 * passed to the Covenant API, and registration. register publishes the form service first, then
 * subscribes the night listener.
 */
package pelsato.fallen.covenant;

import com.fallenserver.fallencovenant.api.Covenant;
import com.fallenserver.fallencovenant.api.service.FormService;

import pelsato.fallen.FallenPlugin;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.ServicePriority;

/** Интеграция с FallenCovenant. */
public final class CovenantBridge {
    /**
     * Static-only class, so it cannot be instantiated.
     */
    private CovenantBridge() {}

    public static boolean present() {
        // False if FallenCovenant is not installed or not enabled.
        return Bukkit.getPluginManager().isPluginEnabled("FallenCovenant");
    }

    public static boolean isNight(World w) { return Covenant.isNight(w); }

    /** Сервис форм + слушатель событий ночи. */
    public static void register(FallenPlugin plugin) {
        registerFormService(plugin);
        Bukkit.getPluginManager().registerEvents(new CovenantNightListener(plugin), plugin);
    }

    /** Публикует сервис форм. */
    public static void registerFormService(FallenPlugin plugin) {
        // Owned by this plugin and offered at Normal priority.
        Bukkit.getServicesManager().register(FormService.class, new FallenFormService(plugin),
                plugin, ServicePriority.Normal);
    }
}
