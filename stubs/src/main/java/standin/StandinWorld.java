// Part of the Paper stand-in: the one flat world. Solid ground below y=64, air above; a day of 24000
// ticks; rain on or off; persistent data; and the entities in it, each ticked every server tick.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import com.google.gson.JsonObject;

import org.bukkit.FluidCollisionMode;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Vex;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Models one flat world with no chunks: block types come from height alone unless overwritten
 * through place. That gives grass at y=63, dirt at 60 to 62 and stone down to -64. Entities live
 * in an ordered map that tick walks once per call. The typed spawn accepts only vex, armor stand,
 * item display and text display classes and throws for any other, where Paper spawns most entity
 * classes. getHighestBlockYAt ignores its height map and never answers below y=63. rayTraceBlocks
 * ignores the fluid mode and samples the line every 0.05 blocks, so it can step past a thin
 * corner, and its result carries the sample point and block but no hit face, unlike Paper's exact
 * traversal. Only time, storm and persistent data are saved; placed blocks and entities are not.
 */
public final class StandinWorld implements World {
    /** The ground's surface: blocks below this height are solid. */
    public static final int GROUND = 64;
    private static final int MIN_HEIGHT = -64;

    private final StandinServer server;
    private final String name;
    private long fullTime;
    private boolean storm;
    private double temperature = 0.8;
    private boolean keepInventory;
    private final DataContainer data = new DataContainer();
    private final Map<UUID, BaseEntity> entities = new LinkedHashMap<>();
    private final Map<List<Integer>, Material> placed = new HashMap<>();

    StandinWorld(StandinServer server, String name) {
        this.server = server;
        this.name = name;
    }

    StandinServer server() { return server; }

    public Location spawnLocation() { return new Location(this, 0.5, GROUND, 0.5); }

    // --- settings the console host may change ----------------------------------------------

    public void setStorm(boolean storm) { this.storm = storm; }
    /** The biome temperature every block reports (plains: 0.8; snowy plains: 0.0). */
    public void setTemperature(double t) { temperature = t; }
    public void setKeepInventory(boolean keep) { keepInventory = keep; }
    boolean keepInventory() { return keepInventory; }
    double temperature() { return temperature; }
    boolean isDaylight() { return getTime() < 12000 || getTime() >= 23000; }

    // --- persistence -------------------------------------------------------------------

    void load(JsonObject o) {
        if (o == null) return;
        fullTime = o.get("fullTime").getAsLong();
        storm = o.get("storm").getAsBoolean();
        data.load(o.getAsJsonObject("data"));
    }

    JsonObject save() {
        JsonObject o = new JsonObject();
        o.addProperty("fullTime", fullTime);
        o.addProperty("storm", storm);
        o.add("data", data.save());
        return o;
    }

    // --- ticking -------------------------------------------------------------------------

    void tick() {
        fullTime++;
        for (BaseEntity e : new ArrayList<>(entities.values())) {
            if (entities.containsKey(e.getUniqueId())) e.tick();
        }
    }

    // --- entities -----------------------------------------------------------------------

    void add(BaseEntity e) { entities.put(e.getUniqueId(), e); }
    void forget(BaseEntity e) { entities.remove(e.getUniqueId()); }
    BaseEntity entity(UUID id) { return entities.get(id); }

    /** Every entity in the world, in the order they came. */
    public List<BaseEntity> entities() { return new ArrayList<>(entities.values()); }

    /** Creates an entity of the type at the location, lets the caller set it up, then adds it. */
    public BaseEntity spawn(EntityType type, Location loc, CreatureSpawnEvent.SpawnReason reason) {
        return add(BaseEntity.create(this, type, loc), null, reason);
    }

    private <T extends BaseEntity> T add(T e, Consumer<? super T> setup, CreatureSpawnEvent.SpawnReason reason) {
        if (setup != null) setup.accept(e);
        add(e);
        if (e instanceof LivingEntity le && !(e instanceof Player) && !(e instanceof ArmorStand)) {
            CreatureSpawnEvent ev = new CreatureSpawnEvent(le, reason);
            server.getPluginManager().callEvent(ev);
            if (ev.isCancelled()) forget(e);
        }
        return e;
    }

    @Override public <T extends Entity> T spawn(Location loc, Class<T> type, Consumer<? super T> function) {
        EntityType t = type == Vex.class ? EntityType.VEX
                : type == ArmorStand.class ? EntityType.ARMOR_STAND
                : type == ItemDisplay.class ? EntityType.ITEM_DISPLAY
                : type == TextDisplay.class ? EntityType.TEXT_DISPLAY : null;
        if (t == null) throw new IllegalArgumentException("The stand-in world cannot spawn " + type.getSimpleName());
        BaseEntity e = BaseEntity.create(this, t, loc);
        add(e, x -> function.accept(type.cast(x)), CreatureSpawnEvent.SpawnReason.CUSTOM);
        return type.cast(e);
    }

    @Override public Item dropItemNaturally(Location loc, ItemStack item) {
        StandinItem it = new StandinItem(this, loc, item.clone());
        ThreadLocalRandom r = ThreadLocalRandom.current();
        it.setVelocity(new Vector(r.nextDouble(-0.1, 0.1), 0.2, r.nextDouble(-0.1, 0.1)));
        add(it);
        return it;
    }

    private static boolean overlaps(BaseEntity e, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double hw = e.width() / 2;
        return e.x() + hw >= minX && e.x() - hw <= maxX && e.y() + e.getHeight() >= minY && e.y() <= maxY
                && e.z() + hw >= minZ && e.z() - hw <= maxZ;
    }

    @Override public Collection<Entity> getNearbyEntities(Location loc, double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (BaseEntity e : entities.values()) {
            if (!e.isDead() && overlaps(e, loc.getX() - x, loc.getY() - y, loc.getZ() - z,
                    loc.getX() + x, loc.getY() + y, loc.getZ() + z)) out.add(e);
        }
        return out;
    }

    @Override public Collection<LivingEntity> getNearbyLivingEntities(Location loc, double radius) {
        return getNearbyLivingEntities(loc, radius, radius, radius);
    }

    @Override public Collection<LivingEntity> getNearbyLivingEntities(Location loc, double x, double y, double z) {
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : getNearbyEntities(loc, x, y, z)) if (e instanceof LivingEntity le) out.add(le);
        return out;
    }

    @Override public Collection<Player> getNearbyPlayers(Location loc, double radius) {
        List<Player> out = new ArrayList<>();
        for (Entity e : getNearbyEntities(loc, radius, radius, radius)) if (e instanceof Player p) out.add(p);
        return out;
    }

    // --- blocks -------------------------------------------------------------------------

    Material typeAt(int x, int y, int z) {
        Material m = placed.get(List.of(x, y, z));
        if (m != null) return m;
        if (y < MIN_HEIGHT || y >= GROUND) return Material.AIR;
        return y == GROUND - 1 ? Material.GRASS_BLOCK : y >= GROUND - 4 ? Material.DIRT : Material.STONE;
    }

    void place(Block b, Material m) { placed.put(List.of(b.getX(), b.getY(), b.getZ()), m); }

    /** The highest solid block of a column. */
    int highestSolidY(int x, int z) {
        int top = GROUND - 1;
        for (Map.Entry<List<Integer>, Material> e : placed.entrySet()) {
            List<Integer> k = e.getKey();
            if (k.get(0) == x && k.get(2) == z && e.getValue().isSolid()) top = Math.max(top, k.get(1));
        }
        return top;
    }

    /** The height an entity whose feet are at y comes to rest on in its column. */
    double floorBelow(double x, double y, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // Feet sunk into a solid block stand on top of it.
        for (int by = (int) Math.floor(y + 1e-6); by >= GROUND - 1; by--) {
            if (typeAt(bx, by, bz).isSolid()) return by + 1;
        }
        return Math.min(y, GROUND);
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }

    @Override public int getHighestBlockYAt(Location loc, HeightMap heightMap) {
        return highestSolidY(loc.getBlockX(), loc.getBlockZ());
    }

    /** Walks the line in small steps and answers the first solid block it enters (or, unless
     *  ignorePassableBlocks, any non-air block). */
    @Override public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                                   FluidCollisionMode fluidMode, boolean ignorePassableBlocks) {
        Vector step = direction.clone().normalize().multiply(0.05);
        Vector at = start.toVector();
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block b = getBlockAt((int) Math.floor(at.getX()), (int) Math.floor(at.getY()), (int) Math.floor(at.getZ()));
            Material m = b.getType();
            if (m.isSolid() || (!ignorePassableBlocks && !m.isAir())) return new RayTraceResult(at.clone(), b);
            at.add(step);
        }
        return null;
    }

    // --- the rest of the World interface -----------------------------------------------------

    @Override public String getName() { return name; }
    @Override public long getTime() { return Math.floorMod(fullTime, 24000L); }
    /** As on Paper, the full time only moves forward, to the next moment at that time of day. */
    @Override public void setTime(long t) { fullTime += Math.floorMod(t - fullTime, 24000L); }
    @Override public long getFullTime() { return fullTime; }
    @Override public boolean hasStorm() { return storm; }
    @Override public int getMinHeight() { return MIN_HEIGHT; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    // Sounds and particles are a renderer's work: accepted and dropped.
    @Override public void playSound(Location loc, Sound sound, float volume, float pitch) { }
    @Override public void spawnParticle(Particle particle, Location loc, int count, double dx, double dy, double dz, double extra) { }
    @Override public <T> void spawnParticle(Particle particle, Location loc, int count, double dx, double dy, double dz,
                                            double extra, T data) { }

    @Override public String toString() { return "world " + name; }
}
