// Stand-in for Bukkit's JavaPlugin: a plug-in loaded from its jar by the stand-in server, with its data
// folder, its config.yml and its logger.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import standin.PluginLoader;

public abstract class JavaPlugin implements Plugin {
    private final PluginLoader.Description description;
    private final Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Paper constructs the main class itself; the loader hands over what it read from plugin.yml. */
    protected JavaPlugin() {
        this.description = PluginLoader.claim();
        this.logger = Logger.getLogger(description.name());
    }

    public void onEnable() { }
    public void onDisable() { }

    @Override public final String getName() { return description.name(); }
    @Override public Logger getLogger() { return logger; }
    @Override public final boolean isEnabled() { return enabled; }
    /** Called by the loader around onEnable and onDisable. */
    public final void setEnabled(boolean enabled) { this.enabled = enabled; }

    public Server getServer() { return Bukkit.getServer(); }
    public PluginLoader.Description getPluginMeta() { return description; }
    public Path getDataFolder() { return description.dataFolder(); }

    public LifecycleEventManager<Plugin> getLifecycleManager() {
        return PluginLoader.server().commands().lifecycleManager(this);
    }

    /** The data folder's config.yml, with the bundled one as its defaults. */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(getDataFolder().resolve("config.yml"));
        try (InputStream in = description.resource("config.yml")) {
            if (in != null) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                c.setDefaults(defaults);
            }
        } catch (IOException e) {
            logger.warning("Cannot read the bundled config.yml: " + e);
        }
        config = c;
    }

    /** Copies the bundled config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        Path file = getDataFolder().resolve("config.yml");
        if (Files.exists(file)) return;
        try (InputStream in = description.resource("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The plug-in has no bundled config.yml");
            Files.createDirectories(getDataFolder());
            Files.copy(in, file);
        } catch (IOException e) {
            logger.severe("Cannot save config.yml: " + e);
        }
    }
}
