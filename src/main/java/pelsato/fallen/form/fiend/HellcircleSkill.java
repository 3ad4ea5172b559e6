/*
 * Places a ground circle at the aimed point that pulses damage, fire and slowness on targets
 * inside it for a configured time. Tier and choice can add a longer duration, imp summons and an
 * inward pull. At tier 3 it also opens an ember-step window on the caster's session, so that
 * FiendModule.preCast can turn a repeat cast into emberStep. emberStep teleports the player to the
 * circle, burns and knocks back nearby targets, and heals. Imps are vexes tagged with their
 * owner's UUID; their ids sit in one set, and a single shared timer retargets them until the set
 * empties.
 */
package pelsato.fallen.form.fiend;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.FrenzyTicket;
import pelsato.fallen.skill.Telegraph;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vex;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class HellcircleSkill implements ActiveSkill {
    private final FallenPlugin plugin;
    /**
     * Ids of imps from every cast of this instance; retargetImps drops entries whose entity is
     * gone or whose owner is offline.
     */
    private final Set<UUID> imps = new HashSet<>();
    /**
     * The shared retarget timer; null or cancelled means none is running, so spawnImps starts one.
     */
    private BukkitTask retarget;

    public HellcircleSkill(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void cast(Player p, PlayerData d, int tier, int choice, FrenzyTicket ticket) {
        Tuning t = plugin.tuning();
        // Stacks are read before commit() and scale pulse damage: with the defaults, 3 stacks give
        // 2 + 3 × 0.5 = 3.5 per pulse.
        int frenzy = ticket.stacks();
        ticket.commit();
        double radius = t.val(Skill.HELLCIRCLE, "radius", tier);
        double range = t.flat(Skill.HELLCIRCLE, "cast-range", 18);
        double dmg = t.flat(Skill.HELLCIRCLE, "pulse-damage", 2) + frenzy * t.flat(Skill.HELLCIRCLE, "frenzy-damage", 0.5);
        double eruptDmg = t.val(Skill.HELLCIRCLE, "eruption-damage", tier);
        int slow = (int) t.flat(Skill.HELLCIRCLE, "slow-amplifier", 1);
        double pull = t.flat(Skill.HELLCIRCLE, "pull-strength", 0.22);
        // Choices 1 and 2 are alternative upgrades that only apply from tier 2; the pull comes
        // with tier 3 regardless of choice.
        boolean linger = tier >= 2 && choice == 1;
        boolean imp = tier >= 2 && choice == 2;
        boolean pulls = tier >= 3;
        // Seconds are converted to ticks: the default 6 s gives 120 ticks, or 200 with the default
        // 4 s linger bonus.
        int totalTicks = (int) ((t.flat(Skill.HELLCIRCLE, "duration-seconds", 6.0)
            + (linger ? t.flat(Skill.HELLCIRCLE, "linger-bonus-seconds", 4) : 0)) * 20);

        World w = p.getWorld();
        Location center = Telegraph.aimPoint(p, range, 7);
        // The lifted point is used for every later effect and is saved as the ember-step
        // destination.
        center.add(0, 0.1, 0);

        if (tier >= 3) {
            Session sess = plugin.forms().peek(p);
            if (sess != null) {
                long window = (long) (t.flat(Skill.HELLCIRCLE, "ember-step-window-seconds", 4.0) * 1000);
                // The window is in epoch milliseconds, capped at the circle's life. With the
                // defaults, min(4000, 120 × 50 = 6000) gives 4000 ms.
                sess.emberStepUntil = System.currentTimeMillis() + Math.min(window, totalTicks * 50L);
                sess.emberStepCenter = center.clone();
            }
        }

        w.playSound(center, Sound.ITEM_FIRECHARGE_USE, 1.2f, 0.6f);
        if (imp) spawnImps(p, center);
        // The eruption fires once at cast time, and only when the tier's eruption damage is
        // positive.
        if (eruptDmg > 0) erupt(p, center, radius, eruptDmg, t.flat(Skill.HELLCIRCLE, "eruption-lift", 0.7));

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // The counter advances by the 5-tick timer period, so it tracks elapsed ticks.
                // Pulses land at 15, 30, … ticks, every 0.75 s. With 120 ticks that is 8 pulses,
                // and the task cancels at 125 or when the caster logs off.
                ticks += 5;
                if (!p.isOnline() || ticks > totalTicks) {
                    cancel();
                    return;
                }
                Telegraph.drawCircle(center, radius, ticks);
                if (ticks % 15 == 0) pulse(p, center, radius, dmg, slow, pulls, pull);
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    private void erupt(Player p, Location c, double radius, double dmg, double lift) {
        World w = c.getWorld();
        w.playSound(c, Sound.ENTITY_GENERIC_EXPLODE, 0.9f, 0.7f);
        w.spawnParticle(Particle.LAVA, c, 25, radius / 2, 0.2, radius / 2, 0);
        w.spawnParticle(Particle.FLAME, c, 40, radius / 2, 0.3, radius / 2, 0.08);
        // The box query is square, so the horizontal distance check trims its corners. With radius
        // 4, a target at dx = 3, dz = 3 gives 18 > 16 and is skipped.
        for (LivingEntity e : w.getNearbyLivingEntities(c, radius, 3, radius)) {
            double dx = e.getLocation().getX() - c.getX(), dz = e.getLocation().getZ() - c.getZ();
            if (dx * dx + dz * dz <= radius * radius && plugin.targeting().isTarget(p, e)) {
                plugin.skills().deal(p, Skill.HELLCIRCLE, e, dmg);
                e.setFireTicks(40);
                // The lift is applied only if the target survived the damage.
                if (e.isValid() && !e.isDead()) e.setVelocity(new Vector(0, lift, 0));
            }
        }
    }

    private void pulse(Player p, Location c, double radius, double dmg, int slow, boolean pulls, double pull) {
        World w = c.getWorld();
        boolean hitMarked = false;
        for (LivingEntity e : w.getNearbyLivingEntities(c, radius, 3, radius)) {
            double dx = e.getLocation().getX() - c.getX(), dz = e.getLocation().getZ() - c.getZ();
            if (dx * dx + dz * dz > radius * radius || !plugin.targeting().isTarget(p, e)) continue;
            // Any positive mark bonus counts as a marked hit. Frenzy is granted at most once per
            // pulse, however many marked targets were hit.
            if (plugin.marks().bonus(e) > 0) hitMarked = true;
            plugin.skills().deal(p, Skill.HELLCIRCLE, e, dmg);
            e.setFireTicks(30);
            e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, slow, false, true, false));
            if (pulls) {
                Vector v = c.toVector().subtract(e.getLocation().toVector()).setY(0);
                // Only targets more than one block away horizontally are pulled. This avoids
                // normalizing a near-zero vector, and the pull is added to their existing
                // velocity.
                if (v.lengthSquared() > 1) {
                    v.normalize().multiply(pull).setY(0.05);
                    e.setVelocity(e.getVelocity().add(v));
                }
            }
        }
        if (hitMarked) {
            int gain = plugin.getConfig().getInt("frenzy.fiend-sources.hellcircle-marked-pulse", 1);
            if (gain > 0) plugin.skills().addFrenzy(p, gain);
        }
    }

    public boolean emberStep(Player p, Session s) {
        Location c = s.emberStepCenter;
        // A missing or cross-world center closes the window, so a later cast falls back to a
        // normal hellcircle cast.
        if (c == null || c.getWorld() == null || !c.getWorld().equals(p.getWorld())) {
            s.emberStepUntil = 0;
            s.emberStepCenter = null;
            return false;
        }
        Location dest = c.clone();
        // The step tries the center first, then one block higher; each spot needs passable feet
        // and head blocks.
        if (!clear(dest)) {
            dest.add(0, 1, 0);
            if (!clear(dest)) {
                p.sendActionBar(plugin.msg().raw("ember-blocked"));
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
                return false;
            }
        }
        Tuning t = plugin.tuning();
        Location from = p.getLocation();
        World w = from.getWorld();
        w.spawnParticle(Particle.SOUL_FIRE_FLAME, from.clone().add(0, 1, 0), 30, 0.3, 0.6, 0.3, 0.05);
        w.playSound(from, Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 0.6f);

        dest.setYaw(from.getYaw());
        dest.setPitch(from.getPitch());
        // The player keeps their facing. Fall distance is reset after teleporting, and clearing
        // the window limits each cast to one step.
        p.teleport(dest);
        p.setFallDistance(0);
        s.emberStepUntil = 0;
        s.emberStepCenter = null;

        int speedTicks = (int) (t.flat(Skill.HELLCIRCLE, "ember-step-speed-seconds", 2.0) * 20);
        if (speedTicks > 0) p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, speedTicks, 1, false, false, true));

        double r = t.flat(Skill.HELLCIRCLE, "ember-step-burst-radius", 3.0);
        w.playSound(dest, Sound.ENTITY_BLAZE_SHOOT, 1f, 0.7f);
        w.spawnParticle(Particle.FLAME, dest.clone().add(0, 0.5, 0), 40, r / 2, 0.3, r / 2, 0.08);
        w.spawnParticle(Particle.LAVA, dest.clone().add(0, 0.5, 0), 10, r / 2, 0.2, r / 2, 0);
        // The burst uses a sphere of radius r and calls touch rather than deal. A target standing
        // on the exact spot gets a small fixed push so normalize has a nonzero length.
        for (LivingEntity e : w.getNearbyLivingEntities(dest, r)) {
            if (!plugin.targeting().isTarget(p, e)) continue;
            plugin.skills().touch(p, Skill.HELLCIRCLE, e);
            Vector push = e.getLocation().toVector().subtract(dest.toVector()).setY(0);
            if (push.lengthSquared() < 1.0E-4) push = new Vector(0, 0, 0.1);
            e.setFireTicks(40);
            e.setVelocity(push.normalize().multiply(0.9).setY(0.4));
        }

        double heal = t.flat(Skill.HELLCIRCLE, "ember-step-heal", 2.0);
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        if (heal > 0 && max != null) {
            // The heal is clamped to max health and skipped when there is no max-health attribute.
            p.setHealth(Math.min(max.getValue(), p.getHealth() + heal));
            w.spawnParticle(Particle.HEART, p.getLocation().add(0, 1.8, 0), 2, 0.3, 0.2, 0.3, 0);
        }
        return true;
    }

    private boolean clear(Location loc) {
        Block feet = loc.getBlock();
        Block head = loc.clone().add(0, 1, 0).getBlock();
        return feet.isPassable() && head.isPassable();
    }

    private void spawnImps(Player p, Location center) {
        Tuning t = plugin.tuning();
        // At least one imp spawns even if the configured count is zero or negative.
        int count = Math.max(1, (int) t.flat(Skill.HELLCIRCLE, "imp-count", 1));
        long life = (long) (t.flat(Skill.HELLCIRCLE, "imp-seconds", 12) * 20);
        World w = center.getWorld();
        ThreadLocalRandom r = ThreadLocalRandom.current();

        for (int i = 0; i < count; i++) {
            Location loc = center.clone().add(r.nextDouble(-1, 1), 1.5, r.nextDouble(-1, 1));
            // The spawn callback sets the name, non-persistence and owner tag before the vex
            // enters the world.
            Vex v = w.spawn(loc, Vex.class, x -> {
                x.customName(Component.text("Imp", NamedTextColor.DARK_PURPLE));
                x.setPersistent(false);
                x.getPersistentDataContainer().set(plugin.targeting().impKey(), PersistentDataType.STRING, p.getUniqueId().toString());
            });
            imps.add(v.getUniqueId());
            // Each imp is removed after its life, 240 ticks with the default 12 s, if it still
            // exists.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (v.isValid()) {
                    v.getWorld().spawnParticle(Particle.SMOKE, v.getLocation(), 15, 0.3, 0.3, 0.3, 0.02);
                    v.remove();
                }
            }, life);
        }

        // Only one timer runs for all imps, every 10 ticks after a 10-tick delay.
        if (retarget == null || retarget.isCancelled()) {
            retarget = Bukkit.getScheduler().runTaskTimer(plugin, this::retargetImps, 10L, 10L);
        }
    }

    private void retargetImps() {
        Iterator<UUID> it = imps.iterator();
        while (it.hasNext()) {
            Entity e = Bukkit.getEntity(it.next());
            if (!(e instanceof Vex vex) || !vex.isValid()) {
                it.remove();
                continue;
            }
            String ownerId = vex.getPersistentDataContainer().get(plugin.targeting().impKey(), PersistentDataType.STRING);
            // An offline owner makes getPlayer return null, so the imp is removed along with its
            // id.
            Player owner = ownerId == null ? null : Bukkit.getPlayer(UUID.fromString(ownerId));
            if (owner == null) {
                vex.remove();
                it.remove();
                continue;
            }
            LivingEntity best = null;
            double bestD = Double.MAX_VALUE;
            // The imp targets the nearest valid target within 14 blocks; with none found it is
            // given a null target.
            for (LivingEntity c : vex.getWorld().getNearbyLivingEntities(vex.getLocation(), 14)) {
                if (!plugin.targeting().isTarget(owner, c)) continue;
                double dist = c.getLocation().distanceSquared(vex.getLocation());
                if (dist < bestD) {
                    bestD = dist;
                    best = c;
                }
            }
            vex.setTarget(best);
        }
        // Once no imps remain, the timer stops itself and the next spawnImps starts a fresh one.
        if (imps.isEmpty() && retarget != null) {
            retarget.cancel();
            retarget = null;
        }
    }
}
