/*
 * Eclipse cast: it gathers living entities in a tuned radius that the targeting service accepts,
 * sorts them nearest first and trims them to the tuned count, then commits the Frenzy ticket,
 * breaks the cloak and clears the backstab window in the shared Session. Everything hostile in the
 * zone is blinded and slowed at once. A per-tick BukkitRunnable then grows a particle ring during
 * the telegraph and afterwards teleports the player behind each chained target in turn, dealing
 * damage scaled by Frenzy stacks and the wraith backstab bonus. Session.eclipseUntil covers the
 * whole sequence and is cleared or shortened when the runnable stops.
 */
package pelsato.fallen.form.wraith;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.FrenzyTicket;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/** Drops the cloak, blinds and slows every target in the radius, then after a telegraph
 * (a growing purple ring) strikes the nearest targets one after another from behind.
 * Branch A inflicts bleeding, Branch B widens the radius and the blindness; from tier 3
 * a kill refunds Frenzy. */
public final class EclipseSkill implements ActiveSkill {

    private static final Skill SK = Skill.ECLIPSE;
    private final FallenPlugin plugin;
    private final WraithManager wraith;

    public EclipseSkill(FallenPlugin plugin, WraithManager wraith) {
        this.plugin = plugin;
        this.wraith = wraith;
    }

    @Override
    public void cast(Player p, PlayerData d, int tier, int choice, FrenzyTicket ticket) {
        Session s = plugin.forms().peek(p);
        if (s == null) return;
        Tuning t = plugin.tuning();

        double radius = t.val(SK, "radius", tier);
        // Branch B (choice 2 from tier 2) multiplies the radius, by default 1.4, so a tuned radius
        // of 5 becomes 7; the same widened radius is used for the blinding and the ring.
        if (tier >= 2 && choice == 2) radius *= t.flat(SK, "radius-branch-b-mult", 1.4);
        int count = (int) t.val(SK, "targets", tier);

        List<LivingEntity> targets = new ArrayList<>();
        Location from = p.getLocation();
        for (LivingEntity e : from.getWorld().getNearbyLivingEntities(from, radius)) {
            if (plugin.targeting().isTarget(p, e)) targets.add(e);
        }
        // Sorting by squared distance gives nearest-first order without square roots, so after
        // trimming, the closest targets are struck first.
        targets.sort(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(from)));
        // With nothing to hit, the charge is refunded and the method returns before the ticket is
        // committed or the cloak is touched.
        if (targets.isEmpty()) {
            plugin.skills().refundCharge(p, SK);
            p.sendActionBar(plugin.msg().raw("eclipse-no-target"));
            p.playSound(from, Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
            return;
        }
        // Copying the sublist gives the runnable a list of its own rather than a view over the
        // longer sorted list.
        if (targets.size() > count) targets = new ArrayList<>(targets.subList(0, count));

        // The ticket is committed only once there are targets; its stack count is read afterwards
        // and feeds the damage formula.
        ticket.commit();
        final int stacks = ticket.stacks();

        wraith.breakCloak(p, s, true);
        // Eclipse is a committed cast — it consumes the backstab window rather than carrying it
        s.backstabUntil = 0L;
        s.cloakBackstab = false;

        // Snuff the lights: widen the blindness window and blind the whole circle
        double dark = t.val(SK, "blind-seconds", tier);
        if (tier >= 2 && choice == 2) dark *= t.flat(SK, "blind-branch-b-mult", 1.5);
        // Seconds convert to ticks at 20 per second: 2 seconds with the Branch B multiplier of 1.5
        // gives 3 seconds, which is 60 ticks.
        final int blindTicks = (int) (dark * 20.0);

        // With the defaults (6 base, 1 per stack) and 3 stacks, each hit is 9 before the backstab
        // multiplier.
        final double hitDamage = t.flat(SK, "damage", 6.0) + stacks * t.flat(SK, "frenzy-damage", 1.0);
        final double mult = 1.0 + wraith.backstabBonus(d);
        final boolean bleed = tier >= 2 && choice == 1;
        final boolean refundOnKill = tier >= 3;
        final int startDelay = (int) t.flat(SK, "telegraph-ticks", 10.0);
        // Clamping the step to at least 2 ticks keeps the modulo in run() from dividing by zero
        // and stops strikes landing on consecutive ticks.
        final int stepTicks = Math.max(2, (int) t.flat(SK, "step-ticks", 5.0));
        // targets and radius are reassigned above, so these final copies are what the anonymous
        // runnable captures.
        final List<LivingEntity> chain = targets;
        final double zone = radius;

        World w = from.getWorld();
        w.playSound(from, Sound.ENTITY_WARDEN_SONIC_CHARGE, 0.9f, 1.6f);
        w.playSound(from, Sound.ENTITY_ENDERMAN_STARE, 0.7f, 0.5f);
        darken(p, from, zone, blindTicks);

        // Mark the eclipse as running for the whole dance
        final long total = startDelay + (long) stepTicks * chain.size() + 10L;
        s.eclipseUntil = System.currentTimeMillis() + total * 50L;

        new BukkitRunnable() {
            int ticks = 0, i = 0;

            @Override
            public void run() {
                // The run aborts if the player leaves, dies, loses wraith effects or changes form,
                // and clearing eclipseUntil ends the marker at once.
                if (!p.isOnline() || p.isDead() || !s.effectsApplied || s.form != Form.WRAITH) {
                    s.eclipseUntil = 0L;
                    cancel();
                    return;
                }
                ticks++;
                // During the telegraph the ring radius grows linearly; with startDelay 10, tick 5
                // draws half the zone. Math.max guards against a zero delay.
                if (ticks < startDelay) {
                    ring(from, zone * Math.min(1.0, ticks / (double) Math.max(1, startDelay)));
                    return;
                }
                // Strikes fire when ticks minus startDelay is a multiple of stepTicks, so with
                // defaults they land on ticks 10, 15, 20 and so on.
                if ((ticks - startDelay) % stepTicks != 0) return;
                // The step after the last target ends the run and leaves eclipseUntil 300 ms
                // ahead.
                if (i >= chain.size()) {
                    s.eclipseUntil = System.currentTimeMillis() + 300L;
                    cancel();
                    return;
                }
                LivingEntity e = chain.get(i++);
                // i has already advanced, so a dead or invalid target uses up its slot and the
                // chain moves on at the next step.
                if (!e.isValid() || e.isDead()) return;
                strike(e);
            }

            private void strike(LivingEntity e) {
                Location spot = WraithManager.behindTarget(e);
                Location here = p.getLocation();
                WraithManager.puff(here);
                // If no spot behind the target is found, the player stays put but the hit still
                // lands.
                if (spot != null) {
                    spot.setPitch(here.getPitch());
                    p.teleport(spot);
                    p.setFallDistance(0f);
                    WraithManager.puff(spot);
                }
                World ww = e.getWorld();
                // Because i was already incremented, the first strike plays at pitch 1.6 and each
                // later one rises by 0.1.
                ww.playSound(e.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.5f + 0.1f * i);
                ww.playSound(e.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.9f, 0.8f + 0.1f * i);
                ww.spawnParticle(Particle.SWEEP_ATTACK, e.getLocation().add(0, e.getHeight() * 0.6, 0), 1, 0, 0, 0, 0);
                ww.spawnParticle(Particle.DUST, e.getLocation().add(0, e.getHeight() * 0.6, 0),
                        14, 0.3, 0.4, 0.3, 0, new Particle.DustOptions(Color.fromRGB(0x23, 0x0A, 0x3C), 1.5f));

                if (e instanceof Mob m) m.setTarget(null);   // the struck mob loses track of the player
                plugin.skills().deal(p, SK, e, hitDamage * mult);
                if (bleed) plugin.skills().bleed().apply(p, e,
                        (int) (plugin.tuning().flat(SK, "bleed-seconds", 3.0) * 20.0),
                        plugin.tuning().flat(SK, "bleed-damage", 0.5), 20);
                // The kill check runs right after the damage, and Frenzy is refunded only from
                // tier 3.
                if ((e.isDead() || !e.isValid()) && refundOnKill) {
                    plugin.skills().addFrenzy(p, (int) plugin.tuning().flat(SK, "kill-frenzy", 1.0));
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /** Blind and slow every target in the radius and make mobs drop their target. */
    private void darken(Player p, Location center, double radius, int blindTicks) {
        World w = center.getWorld();
        for (LivingEntity e : w.getNearbyLivingEntities(center, radius)) {
            if (!plugin.targeting().isTarget(p, e)) continue;
            plugin.skills().touch(p, SK, e);
            // Blindness uses amplifier 0 with particles hidden; slowness uses amplifier 1 with
            // particles shown; both last blindTicks.
            e.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, blindTicks, 0, false, false, false));
            e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, blindTicks, 1, false, true, false));
            if (e instanceof Mob m) m.setTarget(null);
        }
        // The ink spreads a third of the radius horizontally, so the cloud scales with the zone.
        w.spawnParticle(Particle.SQUID_INK, center.clone().add(0, 1, 0), 60, radius / 3, 0.8, radius / 3, 0.02);
    }

    private void ring(Location c, double r) {
        World w = c.getWorld();
        // The point count scales with radius with a floor of 12: r = 5 gives 30 points, and r = 1
        // gives 12.
        int pts = Math.max(12, (int) (r * 6));
        for (int k = 0; k < pts; k++) {
            double a = 2 * Math.PI * k / pts;
            Location at = c.clone().add(Math.cos(a) * r, 0.2, Math.sin(a) * r);
            w.spawnParticle(Particle.DUST, at, 1, 0, 0, 0, 0,
                    new Particle.DustOptions(Color.fromRGB(0x19, 0x05, 0x2D), 1.6f));
        }
    }
}
