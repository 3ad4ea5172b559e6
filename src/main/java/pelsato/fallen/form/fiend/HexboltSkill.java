package pelsato.fallen.form.fiend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.FrenzyTicket;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Hexbolt. Charge in place (slowed, and interruptible by damage), then fling
 * a fan of fire bolts. Each hit damages, ignites, slows and marks the target;
 * the tier-2 branches pierce or chain, and tier 3 lets marks spread on death.
 */
public final class HexboltSkill implements ActiveSkill {

    private static final Skill SK = Skill.HEXBOLT;

    /** Per-bolt parameters, captured at cast time. */
    private record Params(double speed, double range, double damage, int igniteTicks, int slowTicks,
                          long markMs, double bonus, boolean chain, boolean spread, int pierceMax,
                          int bolts, int gapTicks, double fanDegrees) {}

    /** Shared by all the bolts of one charge. */
    private static final class Volley {
        final FrenzyTicket ticket;
        boolean landed;     // set once the first bolt connects
        boolean chained;    // tier-2 chain happens once per volley, not per bolt
        Volley(FrenzyTicket ticket) { this.ticket = ticket; }
    }

    private final FallenPlugin plugin;
    private final Map<UUID, Charge> charges = new HashMap<>();

    public HexboltSkill(FallenPlugin plugin) { this.plugin = plugin; }

    // --- cast: charge, then release ----------------------------------------

    @Override
    public void cast(Player p, PlayerData d, int tier, int choice, FrenzyTicket ticket) {
        Session s = plugin.forms().peek(p);
        if (s == null) return;
        Tuning t = plugin.tuning();

        // A new cast discards any charge still running for this player, so the map never holds
        // more than one charge per player.
        Charge old = charges.remove(p.getUniqueId());
        if (old != null) old.discard();

        int frenzy = ticket.stacks();

        // Enough Frenzy stacks lengthen the mark.
        boolean longMark = frenzy >= plugin.getConfig()
                .getInt("frenzy.thresholds.fiend-mark-bonus.stacks", 3);
        // For example, 8 mark seconds plus the 2-second Frenzy bonus gives 10000 ms. Without the
        // bonus it stays at 8000 ms. The cast to long drops any fraction of a millisecond.
        long markMs = (long) ((t.flat(SK, "mark-seconds", 8)
                + (longMark ? plugin.getConfig()
                        .getDouble("frenzy.thresholds.fiend-mark-bonus.seconds", 2.0) : 0.0)) * 1000);

        // Pierce is choice 1 and chain is choice 2, both only from tier 2. Without pierce,
        // pierceMax is 1, so a bolt stops at its first hit.
        boolean pierce = tier >= 2 && choice == 1;
        Params q = new Params(
                t.val(SK, "speed", tier), t.flat(SK, "range", 32),
                t.flat(SK, "damage", 3.5) + frenzy * t.flat(SK, "frenzy-damage", 0.3),
                (int) t.val(SK, "ignite-ticks", tier), (int) t.val(SK, "slow-ticks", tier),
                markMs, t.val(SK, "mark-bonus", tier),
                tier >= 2 && choice == 2, tier >= 3,
                pierce ? Math.max(1, (int) t.flat(SK, "pierce-max", 2)) : 1,
                Math.max(1, (int) t.flat(SK, "bolts", 3)),
                Math.max(0, (int) t.flat(SK, "bolt-gap-ticks", 2)),
                t.flat(SK, "fan-degrees", 3.0));

        // For example, 1.5 seconds becomes 30 ticks, and the fizzle deadline below is 30 × 50 ms =
        // 1500 ms later. The floor of 1 keeps the divisions in run() from dividing by zero.
        int chargeTicks = Math.max(1, (int) Math.round(t.val(SK, "charge-seconds", tier) * 20));

        // Damage taken before this deadline counts toward a fizzle.
        s.hexChargeUntil = System.currentTimeMillis() + chargeTicks * 50L;
        s.hexChargeDamage = 0.0;

        // Hold the cooldown until the charge resolves.
        plugin.skills().holdCooldown(p, SK);

        // Root the player with slowness while charging.
        int slow = (int) t.flat(SK, "charge-slow-amplifier", 2.0);
        // A negative amplifier turns rooting off, and unroot() checks the same rule. The extra 10
        // ticks keep the slowness from running out before release, because the task starts one
        // tick late.
        if (slow >= 0) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                    chargeTicks + 10, slow, false, false, false));
        }
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_BLAZE_AMBIENT, 1.0f, 0.7f);

        // The charge goes into the map before it is scheduled, so stop() can find and discard it
        // from the first tick on.
        Charge c = new Charge(p, s, chargeTicks, q, new Volley(ticket));
        charges.put(p.getUniqueId(), c);
        c.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Per-tick charge task. It ends either through release(), which hands the orbs to the bolts,
     * or through discard(), which removes them.
     */
    private final class Charge extends BukkitRunnable {

        private final Player p;
        private final Session s;
        private final int chargeTicks;
        private final Params q;
        private final Volley volley;
        private final ItemDisplay[] orbs;
        private int formed;
        private int ticks;
        private double angle;
        private boolean done;

        Charge(Player p, Session s, int chargeTicks, Params q, Volley volley) {
            this.p = p;
            this.s = s;
            this.chargeTicks = chargeTicks;
            this.q = q;
            this.volley = volley;
            this.orbs = new ItemDisplay[q.bolts];
        }

        @Override
        public void run() {
            ticks++;

            // Death, logout or leaving the form cancels the charge quietly
            // (no fizzle punishment).
            Session cur = plugin.forms().peek(p);
            if (cur != s || !p.isOnline() || p.isDead() || !cur.effectsApplied
                    || cur.form != Form.FIEND) {
                // The session is passed on only if it is unchanged, so a replaced session's charge
                // fields are never reset.
                stop(p, cur == s ? s : null);
                return;
            }

            // A zero deadline means the charge was already ended elsewhere.
            if (cur.hexChargeUntil == 0L) {
                stop(p, null);
                return;
            }

            // Bolts form one by one as the charge builds.
            int ready = Math.min(q.bolts, (ticks * (q.bolts + 1)) / chargeTicks);
            // Using bolts + 1 makes every orb form before release. With 3 bolts over 30 ticks, the
            // orbs appear at ticks 8, 15 and 23. A very short charge can form several orbs in the
            // same tick.
            while (formed < ready) {
                orbs[formed] = FireChargeVisual.spawn(orbPos(formed), 0.6f);
                Location at = orbPos(formed);
                p.getWorld().playSound(at, Sound.ITEM_FIRECHARGE_USE, 0.8f, 0.8f + 0.2f * formed);
                p.getWorld().spawnParticle(Particle.FLAME, at, 8, 0.15, 0.15, 0.15, 0.02);
                formed++;
            }

            // Visuals: formed bolts orbit you with an accelerating spin.
            double prog = Math.min(1.0, (double) ticks / chargeTicks);
            // The spin speeds up from 0.22 to 0.57 radians per tick as the charge fills.
            angle += 0.22 + 0.35 * prog;
            for (int i = 0; i < formed; i++) {
                Location at = orbPos(i);
                FireChargeVisual.move(orbs[i], at);
                p.getWorld().spawnParticle(Particle.FLAME, at, 1, 0.05, 0.05, 0.05, 0.005);
            }
            if (ticks % 8 == 0) {
                p.getWorld().playSound(p.getLocation(), Sound.BLOCK_FIRE_AMBIENT, 0.8f,
                        (float) (0.6 + prog));
            }

            // The final tick still moves the orbs, so they are in position when the bolts take
            // them over.
            if (ticks >= chargeTicks) release();
        }

        private Location orbPos(int i) {
            // The orbs are spaced evenly around the player at radius 1.1 and about 1.3 up, bobbing
            // by ±0.12.
            double a = angle + i * (2 * Math.PI / q.bolts);
            return p.getLocation().add(Math.cos(a) * 1.1, 1.3 + Math.sin(ticks * 0.25 + i) * 0.12,
                    Math.sin(a) * 1.1);
        }

        /**
         * The charge state is cleared before any bolt launches. After that, onDamaged() returns
         * early and cannot fizzle a volley that is already firing.
         */
        private void release() {
            s.hexChargeUntil = 0L;
            s.hexChargeDamage = 0.0;
            unroot(p);
            charges.remove(p.getUniqueId());
            // Setting done means discard() no longer removes the orbs. From here on each orb
            // belongs to its bolt.
            done = true;
            cancel();

            plugin.skills().releaseHold(p, s, SK);

            // Bolts fan out around the aim direction, staggered by the gap.
            for (int i = 0; i < q.bolts; i++) {
                final int idx = i;
                final ItemDisplay orb = orbs[i];
                // The fan is centred on the aim. With 3 bolts and 3 degrees the offsets are -3, 0
                // and +3. With 4 bolts they are -4.5, -1.5, 1.5 and 4.5.
                final double offset = (i - (q.bolts - 1) / 2.0) * q.fanDegrees;
                long delay = (long) i * q.gapTicks;
                // The first bolt, or every bolt when the gap is 0, fires in this same tick. Each
                // later bolt reads the player's aim when it actually launches.
                if (delay <= 0) {
                    launch(p, orb, volley, q, offset, idx);
                } else {
                    Bukkit.getScheduler().runTaskLater(plugin,
                            () -> launch(p, orb, volley, q, offset, idx), delay);
                }
            }
        }

        void discard() {
            if (!done) for (ItemDisplay o : orbs) FireChargeVisual.remove(o);
            done = true;
            // BukkitRunnable.cancel() throws if the task was never scheduled, and discard() must
            // still succeed in that case.
            try { cancel(); } catch (IllegalStateException ignored) {}
        }
    }

    // --- interruption ------------------------------------------------------

    /**
     * Damage taken while charging accumulates; once it passes the threshold
     * the charge fizzles and part of the cooldown is refunded.
     */
    public void onDamaged(Player p, double amount) {
        Session s = plugin.forms().peek(p);
        // A deadline of 0 or one already in the past means there is no charge to interrupt.
        if (s == null || s.hexChargeUntil <= System.currentTimeMillis()) return;

        s.hexChargeDamage += amount;
        // The comparison is strict: with the default threshold of 6.0, exactly 6 damage does not
        // fizzle the charge.
        if (s.hexChargeDamage <= plugin.tuning().flat(SK, "fizzle-damage-threshold", 6.0)) return;

        PlayerData d = plugin.store().get(p);
        // stop() releases the cooldown hold first, and only then is the refund applied. With the
        // default refund of 0.5, half of the tier's cooldown is taken off.
        stop(p, s);

        double cd = plugin.tuning().val(SK, "cooldown", d.tier(SK));
        plugin.skills().reduceCooldown(p, SK, cd * plugin.tuning().flat(SK, "fizzle-refund", 0.5));

        World w = p.getWorld();
        w.playSound(p.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 1.2f, 0.7f);
        w.spawnParticle(Particle.SMOKE, p.getLocation().add(0, 1.3, 0), 25, 0.5, 0.5, 0.5, 0.03);
        p.sendActionBar(plugin.msg().raw("hexbolt-fizzle"));
    }

    public void abort(Player p, Session s) { stop(p, s); }

    /** Cleanly cancel a charge. {@code s} is null when the session has
     *  changed, so only the task and its visuals are cleaned up. */
    private void stop(Player p, Session s) {
        Charge c = charges.remove(p.getUniqueId());
        if (c != null) c.discard();
        // Returning here when the session is null or already wound down makes repeated stops
        // harmless.
        if (s == null || s.hexChargeUntil == 0L) return;

        // Plain wind-down; fizzle effects are up to the caller.
        s.hexChargeUntil = 0L;
        s.hexChargeDamage = 0.0;

        // Potion effects are changed only for an online player. For an offline player, only the
        // hold flag is cleared.
        if (p.isOnline()) {
            unroot(p);
            plugin.skills().releaseHold(p, s, SK);
        } else {
            // Player is gone: just drop the hold flag the holdCooldown set.
            s.cd(SK).held = false;
        }
    }

    private void unroot(Player p) {
        int amp = (int) plugin.tuning().flat(SK, "charge-slow-amplifier", 2.0);
        if (amp < 0) return;
        // If the amplifier setting changed during a charge, the player's slowness no longer
        // matches it and is left in place.
        PotionEffect pe = p.getPotionEffect(PotionEffectType.SLOWNESS);
        // Only a slowness that is plausibly ours, so we don't strip a genuine
        // slowness effect someone else applied.
        if (pe != null && pe.getAmplifier() == amp) p.removePotionEffect(PotionEffectType.SLOWNESS);
    }

    // --- bolts --------------------------------------------------------------

    /**
     * Drive one bolt. It carries its charge-orb's ItemDisplay as the visual —
     * the bolt isn't a projectile, it travels with the model that was formed
     * during the charge, and is torn down in {@code cancel}.
     */
    private void launch(Player p, ItemDisplay visual, Volley volley, Params q, double offsetDegrees, int index) {
        // If the player is gone or the orb has already been removed, the bolt never flies and its
        // visual is cleaned up.
        if (!p.isOnline() || p.isDead() || visual == null || !visual.isValid()) {
            FireChargeVisual.remove(visual);
            return;
        }
        Tuning t = plugin.tuning();
        // The rotation only changes the yaw, so the fan spreads horizontally around the aim.
        Vector dir = p.getEyeLocation().getDirection().normalize()
                .rotateAroundY(Math.toRadians(offsetDegrees));
        Location cur = p.getEyeLocation().add(dir.clone().multiply(0.8));
        FireChargeVisual.move(visual, cur);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 1.0f, 0.8f + 0.1f * index);

        new BukkitRunnable() {

            double travelled;
            int hits;
            // Remembering who was hit stops a piercing bolt from hitting the same entity again in
            // later half-steps.
            final Set<UUID> hitSet = new HashSet<>();

            // Every way this task can end goes through cancel(), so the orb model is always
            // removed.
            @Override
            public void cancel() throws IllegalStateException {
                FireChargeVisual.remove(visual);
                super.cancel();
            }

            @Override
            public void run() {
                if (!p.isOnline() || !visual.isValid()) { cancel(); return; }
                World w = cur.getWorld();
                // Straight flight, advanced in two half-steps per tick.
                for (int sub = 0; sub < 2; sub++) {
                    double step = q.speed / 2;
                    cur.add(dir.clone().multiply(step));
                    travelled += step;
                    w.spawnParticle(Particle.FLAME, cur, 3, 0.06, 0.06, 0.06, 0.005);
                    w.spawnParticle(Particle.SMOKE, cur, 1, 0.02, 0.02, 0.02, 0);

                    if (cur.getBlock().getType().isSolid()) { impact(w); cancel(); return; }

                    for (LivingEntity e : w.getNearbyLivingEntities(cur, 0.9)) {
                        if (hitSet.contains(e.getUniqueId()) || !plugin.targeting().isTarget(p, e)) continue;
                        hitSet.add(e.getUniqueId());
                        hit(e);
                        hits++;
                        // The other entities near this point are skipped once the pierce limit is
                        // reached. A pierceMax of 2 passes through one target and stops at the
                        // second.
                        if (hits >= q.pierceMax) { impact(w); cancel(); return; }
                    }
                    // Range is checked after the collision tests, so the last step can still hit
                    // something.
                    if (travelled >= q.range) { cancel(); return; }
                }
                FireChargeVisual.move(visual, cur);
            }

            private void impact(World w) {
                w.spawnParticle(Particle.FLAME, cur, 18, 0.3, 0.3, 0.3, 0.05);
                w.spawnParticle(Particle.LAVA, cur, 3, 0.2, 0.2, 0.2, 0.0);
                w.playSound(cur, Sound.ENTITY_GENERIC_BURN, 0.8f, 0.9f);
            }

            private void hit(LivingEntity e) {
                // Only the first bolt of the volley to land checks the target
                // for the Frenzy bonuses.
                boolean first = !volley.landed;
                // The target's marked and burning state is read before this hit marks and ignites
                // it. Otherwise the bolt's own effects would always earn the Frenzy bonus.
                boolean wasMarked = false, wasBurning = false;
                if (first) {
                    volley.landed = true;
                    wasMarked = plugin.marks().bonus(e) > 0;
                    wasBurning = e.getFireTicks() > 0;
                }
                volley.ticket.commit();

                // Clearing the damage immunity lets the staggered bolts and the chain hit land
                // even when they come only ticks apart.
                e.setNoDamageTicks(0);
                plugin.skills().deal(p, SK, e, q.damage);
                plugin.marks().mark(e, q.markMs, q.bonus, q.spread);
                plugin.skills().grantFullCharge(p);

                // Striking a burning or already-marked target grants Frenzy.
                if (first) {
                    int gain = 0;
                    if (wasBurning) gain += plugin.getConfig()
                            .getInt("frenzy.fiend-sources.hexbolt-burning-target", 1);
                    if (wasMarked) gain += plugin.getConfig()
                            .getInt("frenzy.fiend-sources.hexbolt-marked-target", 1);
                    if (gain > 0) plugin.skills().addFrenzy(p, gain);
                }

                // Ignite and slow the target if it survived.
                if (e.isValid() && !e.isDead()) {
                    // Taking the maximum means an existing longer burn is never shortened.
                    if (q.igniteTicks > 0) e.setFireTicks(Math.max(e.getFireTicks(), q.igniteTicks));
                    if (q.slowTicks > 0) {
                        e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                                q.slowTicks, 1, false, true, false));
                    }
                }

                // Only the first bolt to hit while chain is active starts the chain. Later bolts
                // in the volley just deal their own hit.
                if (q.chain && !volley.chained) {
                    volley.chained = true;
                    chainFrom(e);
                }
            }

            /** Tier-2: the impact arcs to nearby enemies, flame lines drawn between. */
            private void chainFrom(LivingEntity origin) {
                // Up to count of the nearest valid targets within the radius take flat chain
                // damage and a mark. Chain hits do not ignite, slow or grant Frenzy.
                int count = (int) t.flat(SK, "chain-count", 2);
                double radius = t.flat(SK, "chain-radius", 6);
                double chainDmg = t.flat(SK, "chain-damage", 3);
                List<LivingEntity> near = new ArrayList<>();
                for (LivingEntity e : origin.getWorld().getNearbyLivingEntities(origin.getLocation(), radius)) {
                    if (!e.equals(origin) && plugin.targeting().isTarget(p, e)) near.add(e);
                }
                near.sort(Comparator.comparingDouble(
                        e -> e.getLocation().distanceSquared(origin.getLocation())));
                for (int i = 0; i < Math.min(count, near.size()); i++) {
                    LivingEntity e = near.get(i);
                    line(origin.getEyeLocation(), e.getEyeLocation());
                    plugin.skills().deal(p, SK, e, chainDmg);
                    plugin.marks().mark(e, q.markMs, q.bonus, q.spread);
                }
            }

            private void line(Location a, Location b) {
                Vector v = b.toVector().subtract(a.toVector());
                double len = v.length();
                // Targets closer than 0.1 blocks get no line. Otherwise a particle is placed every
                // 0.4 blocks, so a 6-block gap draws 15 particles.
                if (len < 0.1) return;
                v.normalize();
                for (double x = 0; x < len; x += 0.4) {
                    a.getWorld().spawnParticle(Particle.FLAME, a.clone().add(v.clone().multiply(x)),
                            1, 0, 0, 0, 0);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

}
