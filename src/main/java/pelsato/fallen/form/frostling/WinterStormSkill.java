package pelsato.fallen.form.frostling;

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
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Winter Storm — a storm around the caster that slows targets in range for its duration.
 * <p>
 * The {@link FrenzyTicket} extends the duration (+{@code frenzy-seconds} per stack). The {@link Session}'s
 * {@code stormUntil}/{@code effectsApplied} gate stops the loop on death, logout, form loss or a newer cast.
 * Tier 2 branches: <b>1</b> adds a damage pulse every second; <b>2</b> deepens the slowness.
 * Tier 3 grants the caster Speed while the storm runs.
 */
public final class WinterStormSkill implements ActiveSkill {

    private static final Skill SK = Skill.WINTER_STORM;

    private final FallenPlugin plugin;
    private final FrostEffects frost;
    /** The running storm loop per player: a second cast cancels and replaces the
     *  loop instead of stacking a parallel one. */
    private final Map<UUID, BukkitTask> running = new HashMap<>();

    public WinterStormSkill(FallenPlugin plugin, FrostEffects frost) {
        this.plugin = plugin;
        this.frost = frost;
    }

        @Override
    public void cast(Player p, PlayerData d, int tier, int choice, FrenzyTicket ticket) {
        Tuning t = plugin.tuning();
        double radius = t.val(SK, "radius", tier);

        ticket.commit(); // a started storm always counts as landed
        // For example, 6 s + 4 stacks × 0.5 s = 8 s, which is 8000 ms.
        long ms = (long) ((t.val(SK, "duration-seconds", tier)
                + ticket.stacks() * t.flat(SK, "frenzy-seconds", 0.5)) * 1000);

        int slowAmp = (tier >= 2 && choice == 2)
                ? (int) t.flat(SK, "slow-amplifier-branch-b", 1.0) // Branch B: deeper Slowness
                : (int) t.flat(SK, "slow-amplifier", 0.0);
        double pulseDamage = (tier >= 2 && choice == 1)
                ? t.flat(SK, "pulse-damage", 2.0) : 0.0; // Branch A: repeated pulse
        boolean speed = tier >= 3; // Speed I while the storm runs

        Session s = plugin.forms().peek(p);
        // The ticket has already been committed even if there is no session.
        if (s == null) return; // storm state exists only during the form
        // A re-cast replaces the running loop; the new loop uses this cast's values.
        BukkitTask old = running.remove(p.getUniqueId());
        if (old != null) old.cancel(); // never two loops per player
        // The loop captures this value. A newer cast writes a different stormUntil, and stop()
        // writes 0; either one ends this loop on its next run.
        long end = System.currentTimeMillis() + ms;
        s.stormUntil = end;

        p.getWorld().playSound(p.getLocation(), Sound.WEATHER_RAIN_ABOVE, 1.2f, 0.6f);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_PLAYER_HURT_FREEZE, 1.0f, 0.7f);

        // The storm ticks every 5 ticks, refreshing a 30-tick slowness on each target.
        BukkitTask task = new BukkitRunnable() {
            int ticks = 0;
            public void run() {
                long now = System.currentTimeMillis();
                // Stop once the player is gone, the form's effects are off, a newer storm took over, or time ran out.
                Session cur = plugin.forms().peek(p);
                if (!p.isOnline() || p.isDead() || cur == null || !cur.effectsApplied
                        || cur.stormUntil != end || now >= end) {
                    stop(p);
                    return;
                }
                // Counts game ticks at 5 per run. The first run is 5, so the first damage pulse
                // comes on the fourth run (tick 20), not at cast.
                ticks += 5;
                Location c = p.getLocation();
                World w = c.getWorld();
                // Snow and cloud above the caster, frost ring at the edge.
                w.spawnParticle(Particle.SNOWFLAKE, c.clone().add(0, 3, 0), 25,
                        radius * 0.5, 0.5, radius * 0.5, 0.02);
                w.spawnParticle(Particle.CLOUD, c.clone().add(0, 3.6, 0), 4,
                        radius * 0.4, 0.15, radius * 0.4, 0.0);
                FrostEffects.ring(c, radius, 28, 0.2);

                boolean pulse = pulseDamage > 0 && ticks % 20 == 0; // ~1/sec pulse
                for (LivingEntity e : w.getNearbyLivingEntities(c, radius)) {
                    if (!plugin.targeting().isTarget(p, e)) continue;
                    // A 30-tick slow refreshed every 5 ticks lingers up to 1.5 s after the storm
                    // ends or the target leaves range.
                    frost.slow(e, 30, slowAmp); // slow() keeps a stronger existing effect
                    if (pulse) plugin.skills().deal(p, SK, e, pulseDamage);
                }
                if (speed) p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 30, 0, true, false, false));
            }
        }.runTaskTimer(plugin, 0L, 5L);
        // Registered only after any old loop is cancelled, so the map holds just the current loop.
        running.put(p.getUniqueId(), task);
    }

    /** Cancel the running storm loop and clear its gate. */
    private void stop(Player p) {
        // Removing before cancelling makes a second stop() call, from abort or the loop itself, a
        // no-op.
        BukkitTask t = running.remove(p.getUniqueId());
        if (t != null) t.cancel();
        Session s = plugin.forms().peek(p);
        // A zero gate means no stored end can match, so the storm loop stops.
        if (s != null) s.stormUntil = 0;
    }

    /** Abort hook: stop the storm immediately instead of waiting for the loop's next tick. */
    public void abort(Player p) {
        stop(p);
    }
}
