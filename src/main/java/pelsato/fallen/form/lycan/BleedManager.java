package pelsato.fallen.form.lycan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pelsato.fallen.FallenPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Bleed — a damage-over-time effect on living targets, ticked every server tick and pulsing every
 * {@code interval} ticks.
 *
 * <p>{@link #consume} lifts one source's bleed off a target and hands it to a {@link Saved} together with
 * the damage it still had left; {@link #restore} seeds it back onto the target.
 */

public final class BleedManager {

    private final FallenPlugin plugin;

    /**
     * One application's per-pulse damage and remaining ticks. A bleed can hold several of them; they sit in
     * a list and expire independently.
     */
    private static final class Part {
        double perPulse;
        int ticksLeft;

        Part(double perPulse, int ticksLeft) {
            this.perPulse = perPulse;
            this.ticksLeft = ticksLeft;
        }
    }

    /**
     * A single bleed per target, no matter how many sources applied it. The latest source owns it.
     */
    private static final class Bleed {
        Player source;
        final LivingEntity target;
            final List<Part> parts = new ArrayList<>();
        int interval;     // ticks between pulses
        int age;          // ticks elapsed; a pulse lands where age % interval == 0

        Bleed(Player source, LivingEntity target, int interval) {
            this.source = source;
            this.target = target;
            this.interval = interval;
        }

        void add(int ticks, double perPulse) {
            for (Part p : parts) {
                // Doubles are matched within a tolerance. A repeat of the same strength keeps the
                // longer duration instead of adding time or stacking.
                if (Math.abs(p.perPulse - perPulse) < 1e-6) { // same strength: just top up the timing
                    p.ticksLeft = Math.max(p.ticksLeft, ticks);
                    return;
                }
            }
            parts.add(new Part(perPulse, ticks));
        }

        /**
         * The bleed lasts as long as its longest part. With no parts this returns 0, which marks
         * the bleed as drained.
         */
        int ticksLeft() {
            int m = 0;
            for (Part p : parts) m = Math.max(m, p.ticksLeft);
            return m;
        }

        /** Strongest per-pulse damage among the parts still ticking `ahead` ticks from now. */
        double pulse(int ahead) {
            double m = 0;
            // With parts (2.0 for 10 ticks) and (5.0 for 3 ticks), pulse(4) gives 2.0, because the
            // stronger part has expired by then.
            for (Part p : parts) if (p.ticksLeft >= ahead) m = Math.max(m, p.perPulse);
            return m;
        }
    }

    /**
     * What a {@link BleedManager#consume lifted} bleed carries: who its source is, its parts and rhythm, and
     * how much damage is left on it. Handed back through {@link BleedManager#restore}.
     */
    public static final class Saved {
        private final Player source;
        private final LivingEntity target;
        private final List<Part> parts = new ArrayList<>();
        private final int interval;
        private final int age;
        private final double remaining;

        private Saved(Bleed b, double remaining) {
            this.source = b.source;
            this.target = b.target;
            // Parts are copied into new objects, so the saved state does not share them with the
            // lifted bleed.
            for (Part p : b.parts) parts.add(new Part(p.perPulse, p.ticksLeft));
            this.interval = b.interval;
            this.age = b.age;
            this.remaining = remaining;
        }

        /** Total damage this bleed still had left to deal. */
        public double remaining() {
            return remaining;
        }
    }

    /**
     * Keyed by target UUID, so a second source applying a bleed takes over the existing one
     * instead of adding another.
     */
    private final Map<UUID, Bleed> active = new HashMap<>();
    private BukkitTask task;

    public BleedManager(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Apply (or top up) a bleed: {@code perPulse} damage every {@code interval} ticks for {@code ticks}.
     * A fresh application overwrites the source and pulse rate, and adds its own part alongside the
     * existing ones, so they expire independently.
     */
    public void apply(Player source, LivingEntity target, int ticks, double perPulse, int interval) {
        // A non-positive duration or damage is ignored and never creates an entry.
        if (ticks <= 0 || perPulse <= 0) return;
        // Clamped to at least 1, because tick() and consume() take the age modulo this value.
        interval = Math.max(1, interval);
        Bleed b = active.get(target.getUniqueId());
        if (b == null) {
            b = new Bleed(source, target, interval);
            active.put(target.getUniqueId(), b);
        }
        b.source = source;        // the latest source owns the bleed
        b.interval = interval;    // a fresh application resets the pulse rate
        b.add(ticks, perPulse);
        // One shared timer serves every bleed. It starts on the first bleed and stops itself in
        // tick() once the map is empty.
        if (task == null) task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    /** True if the target currently has an active (un-drained) bleed. */
    public boolean isBleeding(LivingEntity target) {
        Bleed b = active.get(target.getUniqueId());
        return b != null && b.ticksLeft() > 0;
    }

    /**
     * Pull {@code source}'s bleed off {@code target}, returning what's left of it, or {@code null} if there
     * isn't one. This <i>removes</i> the bleed from the target; it only comes back through {@link #restore}.
     */
    public Saved consume(Player source, LivingEntity target) {
        Bleed b = active.get(target.getUniqueId());
        // Only the owning source can lift the bleed. Any other caller gets null and the bleed
        // stays on the target.
        if (b == null || b.ticksLeft() <= 0 || !b.source.getUniqueId().equals(source.getUniqueId())) return null;
        double remaining = 0;
        int left = b.ticksLeft();
        // This replays the coming ticks the way tick() does. With age 3, interval 4 and one part
        // of 2.0 for 10 ticks, pulses land at ages 4, 8 and 12, so remaining is 6.0.
        for (int i = 1; i <= left; i++) {
            int age = b.age + i;
            if (age % b.interval == 0) remaining += b.pulse(i);
        }
        active.remove(target.getUniqueId());
        return new Saved(b, remaining);
    }

    /**
     * Re-seed a {@link #consume lifted} bleed onto its target, merging its parts into any bleed already
     * there. A no-op if the target is gone or the source left.
     */
    public void restore(Saved s) {
        if (s == null || !s.target.isValid() || s.target.isDead() || !s.source.isOnline()) return;
        Bleed b = active.get(s.target.getUniqueId());
        // An existing bleed keeps its own source, interval and age. Only the saved parts are
        // merged in.
        if (b == null) {
            b = new Bleed(s.source, s.target, s.interval);
            b.age = s.age; // keep the pulse rhythm the bleed had
            active.put(s.target.getUniqueId(), b);
        }
        // Merging goes through add(), so a part of equal strength keeps the longer of the two
        // durations.
        for (Part p : s.parts) b.add(p.ticksLeft, p.perPulse);
        if (task == null) task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    /**
     * Deal {@code dmg} instantly to {@code t} by lowering its health; a lethal amount goes through the
     * quiet skill damage path instead.
     */
    public void burst(Player source, LivingEntity t, double dmg) {
        if (dmg <= 0 || !t.isValid() || t.isDead()) return;
        double hp = t.getHealth();
        if (hp - dmg <= 0) {
            plugin.skills().dealQuiet(source, t, hp + 1000);   // lethal — finish through the skill path, never set hp<=0
        } else {
            t.setHealth(hp - dmg);
        }
    }

    private void tick() {
        Iterator<Bleed> it = active.values().iterator();
        while (it.hasNext()) {
            Bleed b = it.next();
            LivingEntity t = b.target;
            // Removal goes through the iterator, so entries can be dropped while iterating without
            // a concurrent-modification error.
            if (!t.isValid() || t.isDead() || !b.source.isOnline() || b.ticksLeft() <= 0) {
                it.remove();
                continue;
            }
            // This is read before the parts age, so a part with 1 tick left still counts on its
            // last tick.
            double dmg = b.pulse(1); // the damage landing this tick
            // A part reaching 0 survives this tick. It is dropped on the next tick, or the whole
            // bleed is removed once ticksLeft() is 0.
            b.parts.removeIf(x -> --x.ticksLeft < 0); // age every part, dropping the expired ones
            b.age++;
            if (b.age % b.interval != 0) continue; // no pulse on this tick

            double hp = t.getHealth();
            if (hp - dmg <= 0) {
                // Lethal: finish via the shared quiet-kill path instead of setting hp <= 0.
                plugin.skills().dealQuiet(b.source, t, hp + 1000);
                it.remove();
                continue;
            }
            t.setHealth(hp - dmg);
            // blood drip particles
            t.getWorld().spawnParticle(Particle.DUST, t.getLocation().add(0, t.getHeight() * 0.5, 0),
                    6, 0.2, 0.3, 0.2, 0, new Particle.DustOptions(Color.fromRGB(150, 0, 0), 1.1F));
        }
        // apply() and restore() restart the timer when task is null again.
        if (active.isEmpty() && task != null) {
            task.cancel();
            task = null;
        }
    }
}
