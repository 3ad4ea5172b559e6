// Part of the Paper stand-in: what every entity of the stand-in world has: an id, a position and
// facing, a velocity moved by plain physics (gravity, drag, the ground), fire and freeze ticks, flags,
// a custom name and persistent data.
package standin;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public abstract class BaseEntity implements Entity {
    protected final StandinWorld world;
    private final EntityType type;
    private final int id;
    private final UUID uuid;
    private final double width, height;
    protected double x, y, z;
    protected float yaw, pitch;
    protected Vector velocity = new Vector();
    protected boolean onGround;
    protected boolean removed;
    protected boolean gravity = true;
    protected boolean invulnerable;
    protected boolean glowing;
    protected boolean visibleByDefault = true;
    protected int fireTicks;
    protected int freezeTicks;
    protected float fallDistance;
    private Component customName;
    protected EntityDamageEvent lastDamageCause;
    protected final DataContainer data = new DataContainer();

    protected BaseEntity(StandinWorld world, EntityType type, UUID uuid, Location loc, double width, double height) {
        this.world = world;
        this.type = type;
        this.id = world.server().nextEntityId();
        this.uuid = uuid;
        this.width = width;
        this.height = height;
        moveTo(loc);
    }

    /** A new entity of a type the world can hold. */
    static BaseEntity create(StandinWorld w, EntityType type, Location loc) {
        return switch (type) {
            case VEX -> new StandinVex(w, loc);
            case ZOMBIE, SKELETON, SPIDER, CREEPER, WITCH, WARDEN -> new StandinMonster(w, type, loc);
            case COW, PIG, VILLAGER -> new StandinMob(w, type, loc);
            case ARMOR_STAND -> new StandinArmorStand(w, loc);
            case ITEM_DISPLAY -> new StandinItemDisplay(w, loc);
            case TEXT_DISPLAY -> new StandinTextDisplay(w, loc);
            case FIREBALL -> new StandinFireball(w, loc);
            default -> throw new IllegalArgumentException("The stand-in world cannot spawn " + type);
        };
    }

    /** The number the console host shows for this entity. */
    public int id() { return id; }
    double x() { return x; }
    double y() { return y; }
    double z() { return z; }
    double width() { return width; }

    private void moveTo(Location loc) {
        x = loc.getX(); y = loc.getY(); z = loc.getZ();
        yaw = loc.getYaw(); pitch = loc.getPitch();
    }

    /** One tick: fire burns out, freezing thaws, and an entity with physics moves. */
    void tick() {
        if (fireTicks > 0) fireTicks--;
        if (freezeTicks > 0) freezeTicks = Math.max(0, freezeTicks - 2);
        if (hasPhysics()) move();
    }

    protected boolean hasPhysics() { return true; }

    /** Plain motion: the velocity moves the entity, the ground stops it, gravity and drag act. */
    protected void move() {
        x += velocity.getX();
        y += velocity.getY();
        z += velocity.getZ();
        double floor = world.floorBelow(x, y, z);
        if (y <= floor) {
            y = floor;
            if (velocity.getY() < 0) velocity.setY(0);
            onGround = true;
            fallDistance = 0;
        } else {
            if (velocity.getY() < 0) fallDistance -= (float) velocity.getY();
            onGround = false;
        }
        if (gravity && !onGround) velocity.setY(velocity.getY() - 0.08);
        velocity.setY(velocity.getY() * 0.98);
        double drag = onGround ? 0.546 : 0.91;
        velocity.setX(settle(velocity.getX() * drag));
        velocity.setZ(settle(velocity.getZ() * drag));
        if (onGround) velocity.setY(settle(velocity.getY()));
    }

    private static double settle(double v) { return Math.abs(v) < 0.003 ? 0 : v; }

    // --- Entity ---------------------------------------------------------------

    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }

    @Override public boolean teleport(Location loc) {
        if (removed) return false;
        moveTo(loc);
        fallDistance = 0;
        return true;
    }

    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    @Override public double getHeight() { return height; }
    @Override public boolean isOnGround() { return onGround || y <= world.floorBelow(x, y, z) + 1e-6; }
    @Override public void setFallDistance(float distance) { fallDistance = distance; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }

    @Override public boolean isDead() { return removed; }
    @Override public boolean isValid() { return !removed && !isDead(); }

    @Override public void remove() {
        removed = true;
        world.forget(this);
    }

    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public int getFreezeTicks() { return freezeTicks; }
    /**
     * Out-of-range counts are clamped here, so 200 becomes 140 and -5 becomes 0; Bukkit rejects a
     * negative count with an exception instead of clamping it.
     */
    @Override public void setFreezeTicks(int ticks) { freezeTicks = Math.max(0, Math.min(ticks, getMaxFreezeTicks())); }
    @Override public int getMaxFreezeTicks() { return 140; }

    @Override public boolean isGlowing() { return glowing; }
    @Override public void setGlowing(boolean glowing) { this.glowing = glowing; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * Ignored in this stub; in Paper this decides whether the entity is saved when its chunk
     * unloads.
     */
    @Override public void setPersistent(boolean persistent) { }
    @Override public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }

    @Override public Component customName() { return customName; }
    @Override public void customName(Component name) { customName = name; }
    /**
     * Ignored in this stub; in Paper it decides whether the client always shows the custom name
     * above the entity.
     */
    @Override public void setCustomNameVisible(boolean visible) { }

    @Override public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    // --- CommandSender: an entity is told nothing -------------------------------------------

    @Override public String getName() {
        if (customName != null) return Text.plain(customName);
        String n = type.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    @Override public boolean hasPermission(String name) { return false; }

    /** One line for the console host's entity list. */
    public String describe() {
        StringBuilder sb = new StringBuilder("#" + id + " " + type.name().toLowerCase(java.util.Locale.ROOT));
        if (customName != null) sb.append(" '").append(Text.plain(customName)).append('\'');
        sb.append(" at ").append(getLocation());
        if (velocity.lengthSquared() > 1e-6) sb.append(" moving ").append(velocity);
        if (fireTicks > 0) sb.append(" burning ").append(fireTicks).append('t');
        if (freezeTicks > 0) sb.append(" frozen ").append(freezeTicks).append('t');
        if (glowing) sb.append(" glowing");
        return sb.toString();
    }
}
