package pelsato.fallen.form.fiend;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.FrenzyTicket;
import pelsato.fallen.skill.Telegraph;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * The Fiend's Cataclysm — a channeled, telegraphed fire strike at the aimed point. The caster is
 * rooted while rings and falling embers mark the target area; taking too much damage in the window
 * fizzles the cast (with a configurable CD refund). On completion it detonates: area damage, heavy
 * knockback, chained detonations on marked targets, and then a burning-ground zone that ignites and
 * slows whoever stands in it. Tier 3 marks survivors and refunds part of the cooldown on a kill.
 *
 * <p>State lives in {@link Session}: {@code channelUntil == 0} means no channel is running.</p>
 */
public final class CataclysmSkill implements ActiveSkill {
    private static final Skill SK = Skill.CATACLYSM;
    /** Crimson for the fixed boundary ring; orange for the contracting inner ring. */
    private static final Color RING_OUTER = Color.fromRGB(220, 30, 30);
    private static final Color RING_INNER = Color.fromRGB(255, 150, 0);
    private static final Color EMBER = Color.fromRGB(255, 90, 0);

    private final FallenPlugin plugin;
    /** Live channel timers by caster UUID, so a channel can be cancelled or replaced. */
    private final Map<UUID, BukkitTask> channels = new HashMap<>();

    public CataclysmSkill(FallenPlugin plugin) { this.plugin = plugin; }

    @Override
    public void cast(Player p, PlayerData d, int level, int branch, FrenzyTicket ticket) {
        Session s = plugin.forms().peek(p);
        if (s == null) return;
        Tuning t = plugin.tuning();
        // The ticket and full charge are granted up front. A fizzled or aborted channel still
        // consumes them.
        ticket.commit();
        plugin.skills().grantFullCharge(p);

        boolean wide = level >= 2 && branch == 1;
        boolean heavy = level >= 2 && branch == 2;
        double radius = wide ? t.flat(SK, "radius-branch-a", 10.0) : t.flat(SK, "radius", 8.0);
        double damage = t.flat(SK, "damage", 20.0) * (heavy ? t.flat(SK, "damage-branch-b-mult", 1.4) : 1.0);
        double groundSeconds = heavy ? t.flat(SK, "burn-ground-branch-b-seconds", 10.0)
                : t.flat(SK, "burn-ground-seconds", 5.0);
        // The channel lasts at least one tick. For example, 1.5 seconds gives 30 ticks, and
        // channelUntil lands 1500 ms from now.
        int channelTicks = Math.max(1, (int) Math.round(t.val(SK, "channel-seconds", level) * 20));

        Location center = Telegraph.aimPoint(p, t.flat(SK, "cast-range", 24.0),
                t.flat(SK, "aim-fallback-distance", 12.0));
        center.add(0, 0.1, 0);
        World w = center.getWorld();

        // Arm the channel: onDamaged reads these session fields for the damage fizzle.
        s.channelUntil = System.currentTimeMillis() + channelTicks * 50L;
        s.channelDamageTaken = 0;
        s.channelKilled = false;
        // The root outlasts the channel by 10 ticks so it cannot lapse before impact. Completion
        // and abort remove it explicitly.
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, channelTicks + 10,
                (int) t.flat(SK, "root-amplifier", 5.0), false, false, false)); // root while channeling
        w.playSound(center, Sound.ENTITY_WARDEN_SONIC_CHARGE, 2.5f, 0.8f);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 1.5f, 0.5f);
        p.showTitle(Title.title(Component.text("CATACLYSM", NamedTextColor.DARK_RED),
                Component.text("Hold still...", NamedTextColor.GRAY),
                Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(700), Duration.ofMillis(300))));

        BukkitTask task = new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;
                Session cur = plugin.forms().peek(p);
                // A replaced session is passed as null so its fields stay untouched, while abort
                // still drops this timer from the map.
                if (cur != s || !p.isOnline() || p.isDead() || !cur.effectsApplied || cur.form != Form.FIEND) {
                    abort(p, cur == s ? s : null);
                    cancel();
                    return;
                }
                if (cur.channelUntil == 0) { // channel was cleared elsewhere
                    channels.remove(p.getUniqueId());
                    cancel();
                    return;
                }
                // Progress is clamped to 1, so the rings and embers stop changing on the final
                // tick.
                double prog = Math.min(1.0, (double) ticks / channelTicks);
                // Outer boundary ring every other tick…
                if (ticks % 2 == 0) Telegraph.ring(center, radius, RING_OUTER, 1.4f);
                // …and the inner ring contracts toward the center.
                Telegraph.ring(center, Math.max(0.5, radius * (1.0 - prog)), RING_INNER, 1.8f);
                // Embers at random points in the circle, dropping lower as the channel progresses.
                ThreadLocalRandom rnd = ThreadLocalRandom.current();
                // Embers start 14 blocks up and fall to 2. At prog 0.5 they sit at 8.
                double height = 2.0 + 12.0 * (1.0 - prog);
                for (int i = 0; i < 6; i++) {
                    double a = rnd.nextDouble(Math.PI * 2);
                    // Taking the square root spreads the points evenly over the disc's area
                    // instead of bunching them at the centre.
                    double r = Math.sqrt(rnd.nextDouble()) * radius;
                    Location pt = center.clone().add(Math.cos(a) * r, height, Math.sin(a) * r);
                    w.spawnParticle(Particle.FLAME, pt, 1, 0.1, 0.1, 0.1, 0.01);
                    w.spawnParticle(Particle.SMOKE, pt, 1, 0.1, 0.1, 0.1, 0.01);
                }
                // Pitch rises from 0.5 to 1.5 across the channel.
                if (ticks % 10 == 0) w.playSound(center, Sound.BLOCK_FIRE_AMBIENT, 2.0f, (float) (0.5 + prog));

                // The timer is removed and cancelled before impact. channelKilled is read before
                // the session fields are reset.
                if (ticks >= channelTicks) {
                    channels.remove(p.getUniqueId());
                    cancel();
                    boolean killedDuring = cur.channelKilled;
                    cur.channelUntil = 0;
                    cur.channelDamageTaken = 0;
                    cur.channelKilled = false;
                    p.removePotionEffect(PotionEffectType.SLOWNESS);
                    impact(p, center, radius, damage, level, groundSeconds, killedDuring);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
        // Recasting replaces the timer and overwrites the session fields armed above.
        BukkitTask old = channels.put(p.getUniqueId(), task);
        if (old != null) old.cancel(); // one channel per caster
    }

    /** Tracks damage taken during a channel; enough of it fizzles the cast. */
    public void onDamaged(Player p, double amount) {
        Session s = plugin.forms().peek(p);
        // Damage counts only while the channel window is open.
        if (s == null || s.channelUntil <= System.currentTimeMillis()) return;
        s.channelDamageTaken += amount;
        // Damage fizzles the cast only when the total strictly exceeds the threshold. With 6.0, a
        // total of 6 holds and 6.5 fizzles.
        if (s.channelDamageTaken <= plugin.tuning().flat(SK, "fizzle-damage-threshold", 6.0)) return;

        abort(p, s);
        PlayerData d = plugin.store().get(p);
        // The refund uses the stored tier's cooldown. For example, 30 * 0.5 takes 15 off.
        double cd = plugin.tuning().val(SK, "cooldown", d.tier(SK));
        double refund = plugin.tuning().flat(SK, "fizzle-refund", 0.5);
        plugin.skills().reduceCooldown(p, SK, cd * refund);
        World w = p.getWorld();
        w.playSound(p.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 1.5f, 0.6f);
        w.spawnParticle(Particle.SMOKE, p.getLocation().add(0, 1, 0), 30, 0.5, 0.8, 0.5, 0.03);
        p.sendActionBar(plugin.msg().raw("cataclysm-fizzle"));
    }

    /** Hard abort of the channel. Safe to call with no channel running. */
    public void abort(Player p, Session s) {
        BukkitTask task = channels.remove(p.getUniqueId());
        if (task != null) task.cancel();
        // The timer is cancelled even with no session. Session fields and slowness are cleared
        // only if a channel was armed.
        if (s == null || s.channelUntil == 0) return;
        s.channelUntil = 0;
        s.channelDamageTaken = 0;
        s.channelKilled = false;
        if (p.isOnline()) p.removePotionEffect(PotionEffectType.SLOWNESS);
    }

    /**
     * Detonation. Order of operations: area damage lands first (marked targets take extra), then
     * each marked victim's spot detonates, then at tier 3 survivors get marked and any kill refunds
     * part of the cooldown. The burning ground starts last and persists after the initial flash.
     */
    private void impact(Player p, Location center, double radius, double damage, int level, double groundSeconds,
                        boolean killedDuringChannel) {
        Tuning t = plugin.tuning();
        World w = center.getWorld();
        w.spawnParticle(Particle.EXPLOSION_EMITTER, center, 3, radius / 4, 0.5, radius / 4, 0);
        w.spawnParticle(Particle.FLAME, center, 120, radius / 2, 0.6, radius / 2, 0.12);
        w.spawnParticle(Particle.LAVA, center, 40, radius / 2, 0.3, radius / 2, 0);
        for (double r = 1.0; r <= radius; r += 2.0) Telegraph.ring(center, r, EMBER, 2.0f);
        w.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 3.0f, 0.6f);
        Bukkit.getScheduler().runTaskLater(plugin, () -> w.playSound(center,
                Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.0f, 0.6f), 8L);
        Bukkit.getScheduler().runTaskLater(plugin, () -> w.playSound(center,
                Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.4f), 14L);

        double markedMult = t.flat(SK, "marked-damage-mult", 1.5);
        double kbOut = t.flat(SK, "knockback-outward", 1.1);
        double kbUp = t.flat(SK, "knockback-up", 0.7);

        // Snapshot the cylinder before any damage shuffles entity positions.
        List<LivingEntity> victims = new ArrayList<>();
        // The box reaches 6 blocks vertically. inside trims it to the horizontal disc.
        for (LivingEntity e : w.getNearbyLivingEntities(center, radius, 6, radius)) {
            if (inside(e, center, radius) && plugin.targeting().isTarget(p, e)) victims.add(e);
        }
        // Marked targets of the blast, remembered by position+identity for the detonation step.
        List<LivingEntity> markedList = new ArrayList<>();
        List<Location> markedSpots = new ArrayList<>();
        Set<UUID> markedIds = new HashSet<>();
        for (LivingEntity m : plugin.marks().markedIn(w, center, radius)) {
            // Only marks that are also valid victims in the disc detonate.
            if (!victims.contains(m)) continue;
            markedList.add(m);
            // Positions are copied now, so detonations fire where the marked stood before damage
            // and knockback moved them.
            markedSpots.add(m.getLocation().clone());
            markedIds.add(m.getUniqueId());
        }

        Set<UUID> killed = new HashSet<>(); // everything this strike actually killed (sweep + detonations)
        List<LivingEntity> survivors = new ArrayList<>();
        for (LivingEntity e : victims) {
            // A marked victim takes damage times the mark multiplier. For example, 20 * 1.5 = 30.
            double dmg = damage * (markedIds.contains(e.getUniqueId()) ? markedMult : 1.0);
            Vector out = e.getLocation().toVector().subtract(center.toVector()).setY(0);
            // An entity at the exact centre has no outward direction, so it gets a random one and
            // then +Z. Normalizing a zero vector is avoided.
            if (out.lengthSquared() < 0.0001) {
                ThreadLocalRandom rnd = ThreadLocalRandom.current();
                out = new Vector(rnd.nextDouble(-1, 1), 0, rnd.nextDouble(-1, 1));
                if (out.lengthSquared() < 0.0001) out = new Vector(0, 0, 1);
            }
            out.normalize();
            e.setNoDamageTicks(0); // clear invulnerability frames so the blast lands
            plugin.skills().deal(p, SK, e, dmg);
            // Death is checked right after the hit so kills are counted and survivors alone are
            // knocked back and later marked.
            if (e.isDead() || e.getHealth() <= 0) {
                killed.add(e.getUniqueId());
            } else {
                // Knockback only on survivors.
                e.setVelocity(out.multiply(kbOut).setY(kbUp));
                survivors.add(e);
            }
        }

        double detDamage = t.flat(SK, "marked-detonation-damage", 6.0);
        double detRadius = t.flat(SK, "marked-detonation-radius", 3.0);
        int detCap = (int) t.flat(SK, "marked-detonation-max-per-target", 3.0);
        Map<UUID, Integer> detCount = new HashMap<>();
        for (int i = 0; i < markedList.size(); i++) {
            LivingEntity m = markedList.get(i);
            Location spot = markedSpots.get(i);
            Location mid = spot.clone().add(0, 1, 0);
            w.spawnParticle(Particle.EXPLOSION, mid, 1, 0, 0, 0, 0);
            w.spawnParticle(Particle.FLAME, mid, 25, detRadius / 3, 0.5, detRadius / 3, 0.08);
            w.playSound(spot, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.3f);
            // The query is a cube. The distance check below trims it to a sphere. The marked
            // entity itself and dead entities are skipped.
            for (LivingEntity e : w.getNearbyLivingEntities(spot, detRadius)) {
                if (e.equals(m) || e.isDead() || !plugin.targeting().isTarget(p, e)) continue;
                if (e.getLocation().distanceSquared(spot) > detRadius * detRadius) continue;
                // Each target takes at most detCap detonation hits across all marked blasts.
                if (detCount.merge(e.getUniqueId(), 1, Integer::sum) > detCap) continue;
                e.setNoDamageTicks(0);
                plugin.skills().deal(p, SK, e, detDamage);
                if (e.isDead() || e.getHealth() <= 0) killed.add(e.getUniqueId());
            }
        }

        if (level >= 3) {
            // Survivors get marked; any kill (sweep, detonation or during the channel) refunds a
            // slice of the cooldown.
            long ms = (long) (t.flat(SK, "survivor-mark-seconds", 8.0) * 1000);
            double bonus = t.flat(SK, "survivor-mark-bonus", 0.25);
            // Survivors are rechecked because detonations may have killed them since the sweep.
            for (LivingEntity e : survivors) if (e.isValid() && !e.isDead()) plugin.marks().mark(e, ms, bonus, false);
            if (!killed.isEmpty() || killedDuringChannel) {
                // This refund uses the cast level's cooldown, where the fizzle refund uses the
                // stored tier. For example, 40 * 0.25 takes 10 off.
                double cd = t.val(SK, "cooldown", level);
                plugin.skills().reduceCooldown(p, SK, cd * t.flat(SK, "kill-refund", 0.25));
                p.sendActionBar(plugin.msg().raw("cataclysm-refund"));
            }
        }

        // The burning ground starts even when nothing was hit.
        startBurningGround(p, center, radius, groundSeconds);
    }

    /** Persistent burn zone: every 10 ticks it ignites/slows valid targets standing in the disc. */
    private void startBurningGround(Player p, Location center, double radius, double seconds) {
        if (seconds <= 0) return;
        World w = center.getWorld();
        // The zone pulses every 10 ticks while the count stays within totalTicks. For example, 5
        // seconds is 100 ticks, which gives 10 pulses. Under 0.5 seconds nothing pulses.
        final int totalTicks = (int) (seconds * 20);
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks += 10;
                // Only the caster going offline ends the zone early. A dead caster does not.
                if (ticks > totalTicks || !p.isOnline()) { cancel(); return; }
                w.spawnParticle(Particle.FLAME, center, 30, radius / 2, 0.1, radius / 2, 0.02);
                w.spawnParticle(Particle.LAVA, center, 4, radius / 2, 0.1, radius / 2, 0);
                if (ticks % 20 == 0) Telegraph.ring(center, radius, EMBER, 1.2f);
                for (LivingEntity e : w.getNearbyLivingEntities(center, radius, 3, radius)) {
                    if (!inside(e, center, radius)) continue;
                    if (!plugin.targeting().isTarget(p, e)) continue;
                    // Only top up the fire timer, never shorten it.
                    e.setFireTicks(Math.max(e.getFireTicks(), 40));
                    // The 30-tick slowness outlasts the 10-tick pulse, so it stays unbroken while
                    // a target remains in the zone.
                    e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 1, false, true, false));
                }
            }
        }.runTaskTimer(plugin, 10L, 10L);
    }

    /**
     * This checks horizontal distance only. Vertical reach comes from each caller's query box.
     */
    private static boolean inside(LivingEntity e, Location c, double radius) {
        double dx = e.getLocation().getX() - c.getX(), dz = e.getLocation().getZ() - c.getZ();
        return dx * dx + dz * dz <= radius * radius;
    }
}
