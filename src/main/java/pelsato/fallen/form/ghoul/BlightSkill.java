/*
 * Casting starts a timer that runs every 5 ticks, draws the aura and calls
 * VenomManager.blightTouch on each valid target inside the radius, also slowing them when the
 * miasma choice is active. The cast writes the end time, tier, choice and radius into the caster's
 * Session. Each run compares the session's blightUntil with its own end time, so a newer cast or
 * an abort makes an older loop stop itself. Running tasks are kept per player UUID so that a
 * recast can cancel the previous one. stop only clears session fields that still belong to its own
 * run, while abort clears them whatever run set them.
 */
package pelsato.fallen.form.ghoul;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.FrenzyTicket;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/** Venom aura around the caster: touches every target in its radius with venom while it lasts. */
public final class BlightSkill implements ActiveSkill {

    private static final Skill SK = Skill.BLIGHT;

    private final FallenPlugin plugin;
    private final VenomManager venom;
    private final Map<UUID, BukkitTask> running = new HashMap<>();

    public BlightSkill(FallenPlugin plugin, VenomManager venom) {
        this.plugin = plugin;
        this.venom = venom;
    }

    @Override
    public void cast(Player p, PlayerData d, int tier, int choice, FrenzyTicket ticket) {
        Session s = plugin.forms().peek(p);
        // Without a form session the cast returns before the frenzy ticket is committed or
        // anything is scheduled.
        if (s == null) return;
        Tuning t = plugin.tuning();
        ticket.commit();

        double radius = t.val(SK, "radius", tier);
        // Length is the tier's base duration plus frenzy-seconds (default 0.5) per ticket stack.
        // For example, 6 s with 2 stacks gives (6 + 2 × 0.5) × 1000 = 7000 ms.
        long ms = (long) ((t.val(SK, "duration-seconds", tier)
                + ticket.stacks() * t.flat(SK, "frenzy-seconds", 0.5)) * 1000);
        // Miasma needs tier 2 or higher and choice 2.
        boolean miasma = tier >= 2 && choice == 2;
        int slowAmp = (int) t.flat(SK, "slow-amplifier", 0);

        // A recast first cancels the player's running aura, so each player has at most one timer
        // in the map.
        BukkitTask old = running.remove(p.getUniqueId());
        if (old != null) old.cancel();

        // The end timestamp also serves as this run's identity; both the loop and stop compare it
        // with Session.blightUntil.
        long end = System.currentTimeMillis() + ms;
        s.blightUntil = end;
        s.blightTier = tier;
        s.blightChoice = choice;
        s.blightRadius = radius;

        World pw = p.getWorld();
        pw.playSound(p.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CURE, 1.2f, 0.5f);
        pw.playSound(p.getLocation(), Sound.ENTITY_WITCH_AMBIENT, 1.0f, 0.6f);
        plugin.skills().grantFullCharge(p);

        BukkitTask task = new BukkitRunnable() {
            int ticks = 0;
            @Override public void run() {
                long now = System.currentTimeMillis();
                Session cur = plugin.forms().peek(p);
                // The aura ends if the player is offline or dead, has lost the session or its
                // applied effects, has a session now holding another run's end, or has reached the
                // end time.
                if (!p.isOnline() || p.isDead() || cur == null || !cur.effectsApplied
                        || cur.blightUntil != end || now >= end) { stop(p, end); return; }
                // Counts game ticks, since the task runs every 5 ticks.
                ticks += 5;
                Location c = p.getLocation();
                World w = c.getWorld();

                cur.blightRadius = radius;
                w.spawnParticle(Particle.DUST, c.clone().add(0, 2.5, 0), 20, radius * 0.5, 0.8,
                        radius * 0.5, 0, VenomManager.VENOM_DUST);
                w.spawnParticle(Particle.DUST, c.clone().add(0, 0.3, 0), 10, radius * 0.5, 0.2,
                        radius * 0.5, 0, VenomManager.ROT_DUST);
                // Ring point count grows with the radius but never drops below 24: radius 4 gives
                // 24 points and radius 8 gives 40.
                int n = Math.max(24, (int) (radius * 5));
                for (int i = 0; i < n; i++) {
                    // Adding ticks × 0.02 to each angle rotates the ring slightly on every pulse.
                    double a = 2 * Math.PI * i / n + ticks * 0.02;
                    w.spawnParticle(Particle.DUST, c.clone().add(Math.cos(a) * radius, 0.2, Math.sin(a) * radius),
                            1, 0, 0, 0, 0, VenomManager.VENOM_DUST);
                }

                boolean stack = ticks % 10 == 0;   // venom stack on every other pulse
                double r2 = radius * radius;
                for (LivingEntity e : w.getNearbyLivingEntities(c, radius)) {
                    // Keeps only entities within a sphere of the radius, comparing squared
                    // distances.
                    if (e.getLocation().distanceSquared(c) > r2) continue;
                    if (!plugin.targeting().isTarget(p, e)) continue;
                    venom.blightTouch(p, e, stack, 8);
                    if (miasma) VenomManager.slow(e, 30, slowAmp);
                }
            }
        }.runTaskTimer(plugin, 0L, 5L);
        running.put(p.getUniqueId(), task);
    }

    /**
     * Session fields are cleared and the fading sound plays only while blightUntil still equals
     * this run's end, so a stop from an older run cannot end a newer aura.
     */
    private void stop(Player p, long end) {
        BukkitTask task = running.remove(p.getUniqueId());
        if (task != null) task.cancel();
        Session s = plugin.forms().peek(p);
        if (s != null && s.blightUntil == end) {
            s.blightUntil = 0;
            s.blightRadius = 0;
            if (p.isOnline()) p.getWorld().playSound(p.getLocation(),
                    Sound.ENTITY_ZOMBIE_VILLAGER_CURE, 0.6f, 1.2f);
        }
    }

    /**
     * Unlike stop, this clears blightUntil and blightRadius no matter which run set them.
     * GhoulModule.abort calls it.
     */
    public void abort(Player p) {
        BukkitTask task = running.remove(p.getUniqueId());
        if (task != null) task.cancel();
        Session s = plugin.forms().peek(p);
        if (s != null) { s.blightUntil = 0; s.blightRadius = 0; }
    }
}
