/*
 * Player data is loaded lazily by get, which parses the stored JSON once per UUID and keeps the
 * resulting object in the cache. Callers change that object in place, and nothing reaches the
 * container until save, saveAndUnload or saveAll runs. Saving only writes players already in the
 * cache, so a player never fetched keeps their stored JSON untouched.
 */
package pelsato.fallen.core;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.model.PlayerData;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/**
 * Persists the single {@link PlayerData} blob on each player's PersistentDataContainer
 * (as JSON under the plugin's {@code data} key), cached in memory while the player is online.
 */
public final class DataStore {

    private final FallenPlugin plugin;
    private final NamespacedKey key;
    private final Gson gson = new Gson();
    private final Map<UUID, PlayerData> cache = new HashMap<>();

    public DataStore(FallenPlugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "data");
    }

    public PlayerData get(Player p) {
        // computeIfAbsent runs load only on a cache miss, so repeated calls return the same
        // mutable instance until saveAndUnload drops it.
        return cache.computeIfAbsent(p.getUniqueId(), id -> load(p));
    }

    private PlayerData load(Player p) {
        String json = p.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        // No stored value means a first-time player, who gets default data.
        if (json == null) return new PlayerData();
        try {
            PlayerData d = gson.fromJson(json, PlayerData.class);
            // Gson can return null, for instance on empty input, so that case also falls back to
            // defaults.
            return d == null ? new PlayerData() : d;
        } catch (JsonParseException ex) {
            // The corrupt JSON stays in the container until the next save overwrites it with this
            // fresh object.
            plugin.getLogger().warning("Corrupt Fallen data for " + p.getName() + ", starting fresh.");
            return new PlayerData();
        }
    }

    public void save(Player p) {
        PlayerData d = cache.get(p.getUniqueId());
        // Uncached players are skipped rather than written with empty data.
        if (d != null) p.getPersistentDataContainer().set(key, PersistentDataType.STRING, gson.toJson(d));
    }

    public void saveAndUnload(Player p) {
        save(p);
        // Removal must follow the save, because save reads the cached object and would write
        // nothing once it is gone.
        cache.remove(p.getUniqueId());
    }

    public void saveAll() {
        // Only online players are written, so cached entries for players no longer online are not
        // saved here.
        for (Player p : Bukkit.getOnlinePlayers()) save(p);
    }
}
