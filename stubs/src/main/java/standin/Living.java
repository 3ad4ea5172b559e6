// Part of the Paper stand-in: a living entity: health and absorption, attributes, potion effects that
// run out, burning, and damage that goes through the damage events and kills at zero health with the
// death event.
package standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class Living extends BaseEntity implements LivingEntity {
    protected double health;
    protected double absorption;
    protected boolean dead;
    protected final Map<Attribute, AttributeImpl> attributes = new EnumMap<>(Attribute.class);
    protected final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    /** A weaker effect that outlasts the stronger one put over it, back when that one runs out. */
    private final Map<PotionEffectType, PotionEffect> hidden = new LinkedHashMap<>();
    private final StandinEquipment equipment = new StandinEquipment();
    private StandinPlayer lastPlayerDamager;
    private long lastPlayerDamageTick;
    protected int age;

    Living(StandinWorld world, EntityType type, UUID uuid, Location loc, double width, double height, double maxHealth) {
        super(world, type, uuid, loc, width, height);
        attribute(Attribute.MAX_HEALTH, maxHealth);
        attribute(Attribute.MOVEMENT_SPEED, 0.1);
        attribute(Attribute.KNOCKBACK_RESISTANCE, 0);
        attribute(Attribute.MAX_ABSORPTION, 0);
        attribute(Attribute.SCALE, 1);
        this.health = maxHealth;
    }

    protected void attribute(Attribute a, double base) {
        // As in Minecraft, health over a lowered max health is cut at once.
        attributes.put(a, new AttributeImpl(a, base, () -> heldModifiers(a),
                () -> { if (a == Attribute.MAX_HEALTH && health > maxHealth()) health = maxHealth(); }));
    }

    /** The modifiers the held item gives (players only). */
    protected List<AttributeModifier> heldModifiers(Attribute a) { return List.of(); }

    double maxHealth() { return attributes.get(Attribute.MAX_HEALTH).getValue(); }

    // --- ticking ---------------------------------------------------------------------

    @Override void tick() {
        age++;
        if (!dead) {
            if (health > maxHealth()) health = maxHealth();
            if (fireTicks > 0 && fireTicks % 20 == 0) hurt(new EntityDamageEvent(this, DamageCause.FIRE_TICK, 1.0));
            tickEffects();
        }
        if (!removed) super.tick();
    }

    private void tickEffects() {
        for (PotionEffect h : new ArrayList<>(hidden.values())) {
            if (h.isInfinite()) continue;
            if (h.getDuration() <= 1) hidden.remove(h.getType());
            else hidden.put(h.getType(), h.withDuration(h.getDuration() - 1));
        }
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            if (e.isInfinite()) continue;
            // An effect running out fires no EntityPotionEffectEvent here, while Paper fires one
            // with the REMOVED action.
            if (e.getDuration() > 1) effects.put(e.getType(), e.withDuration(e.getDuration() - 1));
            else if (hidden.containsKey(e.getType())) effects.put(e.getType(), hidden.remove(e.getType()));
            else effects.remove(e.getType());
        }
    }

    // --- damage and death ----------------------------------------------------------------

    @Override public void damage(double amount, Entity source) {
        if (dead || removed || invulnerable) return;
        if (this instanceof Player p && p.getGameMode() == GameMode.SPECTATOR) return;
        if (source == null) {
            hurt(new EntityDamageEvent(this, DamageCause.CUSTOM, amount));
        } else {
            DamageCause cause = source instanceof Projectile ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK;
            hurt(new EntityDamageByEntityEvent(source, this, cause, amount));
        }
    }

    /** Fires the damage event and, unless it is cancelled, applies its final damage (absorption first). */
    boolean hurt(EntityDamageEvent ev) {
        if (dead || removed) return false;
        world.server().getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return false;
        lastDamageCause = ev;
        double dmg = ev.getFinalDamage();
        double fromShield = Math.min(absorption, dmg);
        absorption -= fromShield;
        health = Math.max(0, health - (dmg - fromShield));
        if (ev instanceof EntityDamageByEntityEvent be) struckBy(be.getDamager(), ev.getCause());
        if (health <= 0) die();
        return true;
    }

    /** Who hit counts for the kill; a mob turns on whoever hit it; a melee hit knocks back. */
    private void struckBy(Entity damager, DamageCause cause) {
        Entity attacker = damager instanceof Projectile pr && pr.getShooter() instanceof Entity shooter ? shooter : damager;
        if (attacker instanceof StandinPlayer p) {
            lastPlayerDamager = p;
            lastPlayerDamageTick = world.server().currentTick();
        }
        if (this instanceof StandinMob mob && mob instanceof org.bukkit.entity.Enemy
                && attacker instanceof LivingEntity le && attacker != this) {
            mob.retaliate(le);
        }
        if (cause == DamageCause.ENTITY_ATTACK) {
            Vector away = new Vector(x - damager.getLocation().getX(), 0, z - damager.getLocation().getZ());
            if (away.lengthSquared() > 1e-6) {
                double k = 1 - attributes.get(Attribute.KNOCKBACK_RESISTANCE).getValue();
                away.normalize().multiply(0.4 * k);
                velocity = new Vector(velocity.getX() / 2 + away.getX(),
                        onGround ? Math.min(0.4, velocity.getY() / 2 + 0.4 * k) : velocity.getY(),
                        velocity.getZ() / 2 + away.getZ());
            }
        }
    }

    /** The items this kind of mob drops. */
    protected List<ItemStack> loot() { return new ArrayList<>(); }

    protected void die() {
        dead = true;
        health = 0;
        // The experience dropped is always 5 here, whereas in Paper it depends on the kind of
        // entity that died.
        EntityDeathEvent ev = new EntityDeathEvent(this, loot(), 5);
        world.server().getPluginManager().callEvent(ev);
        for (ItemStack drop : ev.getDrops()) world.dropItemNaturally(getLocation(), drop);
        world.server().show(getName() + " #" + id() + " died" + (getKiller() == null ? "" : ", killed by " + getKiller().getName()));
        // The entity is removed at the moment it dies, while in Paper a dead mob stays in the
        // world for its death animation before removal.
        remove();
    }

    @Override public boolean isDead() { return dead || removed; }

    @Override public Player getKiller() {
        if (lastPlayerDamager == null || !lastPlayerDamager.isOnline()) return null;
        return world.server().currentTick() - lastPlayerDamageTick <= 100 ? lastPlayerDamager : null;
    }

    // --- health ---------------------------------------------------------------------

    @Override public double getHealth() { return health; }

    @Override public void setHealth(double value) {
        if (value < 0 || value > maxHealth()) {
            throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + maxHealth());
        }
        health = value;
        if (value == 0 && !dead) die();
    }

    @Override public double getAbsorptionAmount() { return absorption; }

    @Override public void setAbsorptionAmount(double amount) {
        if (amount < 0 || !Double.isFinite(amount)) throw new IllegalArgumentException("amount < 0 or non-finite");
        absorption = Math.min(amount, attributes.get(Attribute.MAX_ABSORPTION).getValue());
    }

    @Override public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    /**
     * Ignored here, and hurt keeps no window of immunity after a hit, while in Paper this sets how
     * long further damage is held off.
     */
    @Override public void setNoDamageTicks(int ticks) { }

    // --- potion effects -------------------------------------------------------------------

    /** As in Minecraft, an effect replaces the one it has unless that one is stronger or lasts longer;
     *  a longer weaker one it replaces waits hidden under it. */
    @Override public boolean addPotionEffect(PotionEffect effect) {
        if (dead) return false;
        PotionEffect old = effects.get(effect.getType());
        if (old != null) {
            boolean stronger = effect.getAmplifier() > old.getAmplifier();
            boolean longer = effect.getAmplifier() == old.getAmplifier()
                    && !old.isInfinite() && (effect.isInfinite() || effect.getDuration() > old.getDuration());
            // A weaker but longer effect is refused outright here, while Minecraft keeps it as the
            // hidden effect under the stronger one.
            if (!stronger && !longer) return false;
        }
        EntityPotionEffectEvent ev = new EntityPotionEffectEvent(this, old, effect,
                old == null ? EntityPotionEffectEvent.Action.ADDED : EntityPotionEffectEvent.Action.CHANGED);
        world.server().getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return false;
        hidden.remove(effect.getType());
        if (old != null && effect.getAmplifier() > old.getAmplifier() && !effect.isInfinite()
                && (old.isInfinite() || old.getDuration() > effect.getDuration())) hidden.put(old.getType(), old);
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    /**
     * Removing fires no EntityPotionEffectEvent here, while Paper fires one with the REMOVED
     * action.
     */
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); hidden.remove(type); }

    /** A melee blow's damage: attack damage, with Strength's +3 and Weakness's -4 a level. */
    double meleeDamage() {
        double d = getAttribute(Attribute.ATTACK_DAMAGE).getValue()
                + 3 * effectLevel(PotionEffectType.STRENGTH) - 4 * effectLevel(PotionEffectType.WEAKNESS);
        return Math.max(0, d);
    }

    int effectLevel(PotionEffectType type) {
        PotionEffect e = effects.get(type);
        return e == null ? 0 : e.getAmplifier() + 1;
    }

    // --- looking ---------------------------------------------------------------------

    protected double eyeHeight() { return getHeight() * 0.85; }

    @Override public Location getEyeLocation() { return getLocation().add(0, eyeHeight(), 0); }

    /** The nearest living entity the line of sight meets within the distance, unless a block is nearer. */
    @Override public Entity getTargetEntity(int maxDistance) {
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection();
        Entity best = null;
        double bestT = maxDistance;
        for (BaseEntity e : world.entities()) {
            if (e == this || !(e instanceof LivingEntity) || e.isDead()) continue;
            if (e instanceof StandinPlayer sp && sp.getGameMode() == GameMode.SPECTATOR) continue;
            double t = hit(eye.toVector(), dir, e);
            if (t >= 0 && t <= bestT) { bestT = t; best = e; }
        }
        if (best == null) return null;
        var block = world.rayTraceBlocks(eye, dir, bestT, null, true);
        return block == null ? best : null;
    }

    /** Where along the ray (in blocks) it enters the entity's box, or -1. */
    static double hit(Vector from, Vector dir, BaseEntity e) {
        double hw = e.width() / 2;
        double[] lo = {e.x() - hw, e.y(), e.z() - hw};
        double[] hi = {e.x() + hw, e.y() + e.getHeight(), e.z() + hw};
        double[] o = {from.getX(), from.getY(), from.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        double tmin = 0, tmax = Double.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-9) {
                if (o[i] < lo[i] || o[i] > hi[i]) return -1;
            } else {
                double t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
                tmin = Math.max(tmin, Math.min(t1, t2));
                tmax = Math.min(tmax, Math.max(t1, t2));
                if (tmin > tmax) return -1;
            }
        }
        return tmin;
    }

    @Override public EntityEquipment getEquipment() { return equipment; }

    @Override public String describe() {
        StringBuilder sb = new StringBuilder(super.describe());
        sb.append(String.format(java.util.Locale.ROOT, " health %.1f/%.1f", health, maxHealth()));
        if (absorption > 0) sb.append(String.format(java.util.Locale.ROOT, " +%.1f", absorption));
        if (!effects.isEmpty()) sb.append(" effects ").append(effects.values());
        if (this instanceof Mob m && m.getTarget() != null) sb.append(" targeting ").append(m.getTarget().getName());
        if (this instanceof Mob m && !m.isAware()) sb.append(" unaware");
        return sb.toString();
    }
}
