/*
 * Fires a straight-flying fire bolt by moving an ItemDisplay from a repeating task, since no real
 * projectile entity is used. fire() first checks the session: the player must be in the Fiend form
 * with effects applied, alive and not a spectator, and no orb cooldown, channel or pending Hexbolt
 * charge may be running. It then sets the cooldown, spawns the visual and starts a one-tick task.
 * The task moves the bolt, ends it on terrain, on the first valid target or at range, and removes
 * the visual whenever it is cancelled.
 */
package pelsato.fallen.form.fiend;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * The Fiend's basic ranged shot: a bolt of hellfire shaped like a vanilla
 * fire charge that flies straight, with no gravity. A hit damages and burns
 * the target and grants a little Frenzy; a miss vanishes at range or terrain.
 * Firing is gated by its own cooldown, shown on the fire charge item.
 */
public final class InfernalOrb {

    private final FallenPlugin plugin;

    public InfernalOrb(FallenPlugin plugin) { this.plugin = plugin; }

    /** Fire one orb along the player's eye line. */
    public void fire(Player p) {
        Session s = plugin.forms().peek(p);
        if (s == null || !s.effectsApplied || s.form != Form.FIEND
                || p.isDead() || p.getGameMode() == GameMode.SPECTATOR) return;
        long now = System.currentTimeMillis();
        // Three millisecond deadlines gate firing; hexChargeUntil is set by a Hexbolt cast and
        // reset to zero when that charge releases or stops.
        if (now < s.orbReadyAt || s.channelUntil > now
                || s.hexChargeUntil > now) return;

        Tuning t = plugin.tuning();
        PlayerData d = plugin.store().get(p);
        // Orb damage and ignite time scale with the Soul Siphon tier, so the orb reads its tuning
        // under that skill's keys; cooldown, speed and range are flat.
        int tier = d.tier(Skill.SOUL_SIPHON);
        double cooldown = t.flat(Skill.SOUL_SIPHON, "orb-cooldown", 1.7);
        double speed   = t.flat(Skill.SOUL_SIPHON, "orb-speed", 1.4);
        double range   = t.flat(Skill.SOUL_SIPHON, "orb-range", 24);
        double damage  = t.val(Skill.SOUL_SIPHON, "orb-damage", tier);
        int igniteTicks = (int) t.val(Skill.SOUL_SIPHON, "orb-ignite-ticks", tier);
        int frenzyPerHit = plugin.getConfig().getInt("frenzy.fiend-sources.orb-hit", 1);

        // The timestamp is the real gate; the item cooldown is a visible copy in ticks, rounded
        // up, e.g. 1.7 s gives 1700 ms and ceil(34.0) = 34 ticks.
        s.orbReadyAt = now + (long) (cooldown * 1000);
        p.setCooldown(Material.FIRE_CHARGE, (int) Math.ceil(cooldown * 20));

        Vector dir = p.getEyeLocation().getDirection().normalize();
        Location cur = p.getEyeLocation().add(dir.clone().multiply(0.8));
        ItemDisplay visual = FireChargeVisual.spawn(cur, 0.45f);
        p.getWorld().playSound(p.getLocation(), Sound.ITEM_FIRECHARGE_USE, 0.9f, 1.1f);

        new BukkitRunnable() {

            double travelled;

            // Overriding cancel ties removal of the display to every way the flight ends,
            // including the offline check.
            @Override
            public void cancel() throws IllegalStateException {
                FireChargeVisual.remove(visual);
                super.cancel();
            }

            @Override
            public void run() {
                if (!p.isOnline() || !visual.isValid()) { cancel(); return; }
                World w = cur.getWorld();
                // No per-tick gravity curve — fire charges fly straight.
                for (int sub = 0; sub < 2; sub++) {
                    // Each tick moves the bolt in two half-steps and checks after each, so hits
                    // are tested every 0.7 blocks at speed 1.4. With range 24 it travels 23.8
                    // after 17 ticks and stops on the first half-step of tick 18 at 24.5.
                    double step = speed / 2;
                    cur.add(dir.clone().multiply(step));
                    travelled += step;
                    w.spawnParticle(Particle.FLAME, cur, 2, 0.05, 0.05, 0.05, 0.005);
                    w.spawnParticle(Particle.SMOKE, cur, 1, 0.03, 0.03, 0.03, 0);

                    if (cur.getBlock().getType().isSolid()) { impact(w); cancel(); return; }
                    // Only the first entity that passes the targeting check is hit, and the bolt
                    // ends there, so the orb never pierces.
                    for (LivingEntity e : w.getNearbyLivingEntities(cur, 0.9)) {
                        if (!plugin.targeting().isTarget(p, e)) continue;
                        hit(e);
                        impact(w);
                        cancel();
                        return;
                    }
                    if (travelled >= range) { cancel(); return; }
                }
                // The display is moved once per tick, after both half-steps, and only if the bolt
                // is still flying.
                FireChargeVisual.move(visual, cur);
            }

            private void impact(World w) {
                w.spawnParticle(Particle.FLAME, cur, 14, 0.25, 0.25, 0.25, 0.04);
                w.spawnParticle(Particle.LAVA, cur, 3, 0.2, 0.2, 0.2, 0.0);
                w.playSound(cur, Sound.BLOCK_FIRE_EXTINGUISH, 0.6f, 1.4f);
            }

            private void hit(LivingEntity e) {
                // Quiet damage with its own gold damage number.
                plugin.skills().dealQuiet(p, e, damage);
                plugin.stagger().damageNumber(p, e, damage,
                        NamedTextColor.GOLD, false);
                if (e.isValid() && !e.isDead() && igniteTicks > 0) {
                    e.setFireTicks(Math.max(e.getFireTicks(), igniteTicks));
                }
                // Frenzy is granted per hit even when the damage killed the target.
                if (frenzyPerHit > 0) plugin.skills().addFrenzy(p, frenzyPerHit);
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
}
