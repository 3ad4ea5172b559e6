// Part of the Paper stand-in: the in-memory server. It holds the one world, the online players, the
// plug-ins, the event bus, the scheduler and the command tree, ticks them 20 times a second on the main
// thread (the caller of tick()), and keeps players' and the world's data in its folder across restarts.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandinServer implements Server {
    static final Gson GSON = new Gson();

    private final Path dir;
    private final Consumer<String> out;
    private final EventBus events = new EventBus(this);
    private final Services services = new Services();
    private final Scheduler scheduler = new Scheduler(this);
    private final CommandHub commands = new CommandHub();
    private final Console console = new Console(this);
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<UUID, StandinPlayer> online = new LinkedHashMap<>();
    private final Map<String, Boolean> ops = new LinkedHashMap<>();
    private final List<Throwable> faults = new ArrayList<>();
    private final StandinWorld world;
    private long tick;
    private int lastEntityId;

    /** A server kept in the folder dir, printing what players and the console are shown to out. */
    public StandinServer(Path dir, Consumer<String> out) {
        this.dir = dir;
        this.out = out;
        Bukkit.setServer(this);
        PluginLoader.bind(this);
        this.world = new StandinWorld(this, "world");
        world.load(readJson(dir.resolve("world.json")));
        JsonObject saved = readJson(dir.resolve("ops.json"));
        if (saved != null) saved.keySet().forEach(n -> ops.put(n, true));
    }

    // --- plug-ins -------------------------------------------------------------

    /** Loads a plug-in from its jar, or from a folder laid out like one, as Paper does. */
    public JavaPlugin load(Path source) throws IOException, ReflectiveOperationException {
        return add(PluginLoader.load(source, dir.resolve("plugins")));
    }

    /** Adds a stand-in plug-in that is part of this server (FallenCovenant's, LibsDisguises'). */
    public JavaPlugin addBuiltin(String name, Supplier<JavaPlugin> factory) {
        return add(PluginLoader.builtin(name, dir.resolve("plugins"), factory));
    }

    private JavaPlugin add(JavaPlugin p) {
        plugins.add(p);
        events.add(p);
        return p;
    }

    /** Enables the loaded plug-ins in load order, then hands each its commands (the COMMANDS event). */
    public void enablePlugins() {
        for (JavaPlugin p : plugins) {
            if (p.isEnabled()) continue;
            p.setEnabled(true);
            try {
                p.onEnable();
            } catch (RuntimeException | Error e) {
                fault(p, "Error occurred while enabling " + p.getName(), e);
                disable(p);
                continue;
            }
            commands.fireCommands(p);
        }
    }

    private void disable(JavaPlugin p) {
        if (!p.isEnabled()) return;
        try {
            p.onDisable();
        } catch (RuntimeException | Error e) {
            fault(p, "Error occurred while disabling " + p.getName(), e);
        }
        p.setEnabled(false);
        events.unregister(p);
        services.unregister(p);
        scheduler.cancelAll(p);
    }

    /** Disables the plug-ins (last loaded first) and writes players' and the world's data. */
    public void stop() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disable);
        for (StandinPlayer p : online.values()) p.saveData();
        writeJson(dir.resolve("world.json"), world.save());
    }

    public List<JavaPlugin> plugins() { return Collections.unmodifiableList(plugins); }

    // --- ticking ---------------------------------------------------------------

    /** One server tick: the scheduler's due tasks, then the world (time, entities). */
    public void tick() {
        tick++;
        scheduler.tick(tick);
        world.tick();
    }

    public long currentTick() { return tick; }

    /** Records and logs an exception thrown by a plug-in's handler or task; tests read them back. */
    void fault(Plugin plugin, String what, Throwable t) {
        faults.add(t);
        java.util.logging.Logger log = plugin == null ? java.util.logging.Logger.getLogger("Server") : plugin.getLogger();
        log.log(java.util.logging.Level.SEVERE, what, t);
    }

    public List<Throwable> faults() { return faults; }

    // --- players -----------------------------------------------------------------

    /** A player joins: his saved data is read back, he is placed in the world and the join event fires. */
    public StandinPlayer join(String name) {
        for (StandinPlayer p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandinPlayer p = new StandinPlayer(this, world, name, id, ops.containsKey(name));
        p.load(readJson(playerFile(id)));
        online.put(id, p);
        world.add(p);
        show(name + " joined the game");
        events.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(StandinPlayer p) {
        if (online.get(p.getUniqueId()) != p) return;
        events.callEvent(new PlayerQuitEvent(p));
        p.closeInventory();
        p.saveData();
        online.remove(p.getUniqueId());
        world.forget(p);
        show(p.getName() + " left the game");
    }

    public void op(String name) {
        ops.put(name, true);
        JsonObject o = new JsonObject();
        ops.keySet().forEach(n -> o.addProperty(n, true));
        writeJson(dir.resolve("ops.json"), o);
        StandinPlayer p = player(name);
        if (p != null) p.setOp(true);
    }

    /** The online player of that name (any case), or null. */
    public StandinPlayer player(String name) {
        for (StandinPlayer p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    Path playerFile(UUID id) { return dir.resolve("playerdata").resolve(id + ".json"); }

    /** What the permission's plugin.yml default gives a player with this op status. */
    boolean permissionDefault(String permission, boolean op) {
        for (JavaPlugin p : plugins) {
            String def = p.getPluginMeta().permissionDefaults().get(permission);
            if (def == null) continue;
            return switch (def.toLowerCase(java.util.Locale.ROOT)) {
                case "true" -> true;
                case "false" -> false;
                case "not op", "!op", "notop" -> !op;
                default -> op;
            };
        }
        return op;
    }

    // --- output and persistence ---------------------------------------------------------

    /** Prints a line of what the server shows. */
    public void show(String line) { out.accept(line); }

    int nextEntityId() { return ++lastEntityId; }

    static JsonObject readJson(Path file) {
        try {
            return Files.isRegularFile(file) ? GSON.fromJson(Files.readString(file), JsonObject.class) : null;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    static void writeJson(Path file, JsonObject o) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(o));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    // --- the Server interface -------------------------------------------------------

    public StandinWorld world() { return world; }
    public CommandHub commands() { return commands; }
    public EventBus events() { return events; }

    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be a multiple of 9 up to 54, got " + size);
        }
        return new StandinInventory(owner, size, title);
    }

    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commands.dispatch(sender, commandLine.startsWith("/") ? commandLine.substring(1) : commandLine);
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override public Entity getEntity(UUID id) { return world.entity(id); }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    @Override public Player getPlayer(UUID id) { return online.get(id); }

    @Override public EventBus getPluginManager() { return events; }

    @Override public Scheduler getScheduler() { return scheduler; }

    @Override public Services getServicesManager() { return services; }

    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    @Override public List<World> getWorlds() { return List.of(world); }
}
