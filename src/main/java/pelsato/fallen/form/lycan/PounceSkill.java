package pelsato.fallen.form.lycan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import pelsato.fallen.FallenPlugin;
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
import org.bukkit.util.Vector;

/**
 * Pounce — a low horizontal leap in the facing direction, hitting harder the more
 * Frenzy is dumped. At tier 3 a landed hit re-leaps toward the next enemy nearest
 * the player, capped by hunt-hops and hunt-range. On impact: hit, brief knockdown,
 * full charge-back and frenzy. Optional Brutality adds a Bleed; optional Deadly
 * Pounce adds a shockwave on landing.
 *
 * The frenzy-damage bonus applies only to the first impact (the one that commits the
 * FrenzyTicket); follow-on hops deal base damage times hunt-damage-mult.
 */
public final class PounceSkill implements ActiveSkill {

    private final FallenPlugin plugin;

    public PounceSkill(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    /** Constant for the whole chain — each hop carries this context plus its hop index. */
    private record Ctx(int tier, boolean bleed, boolean shock, FrenzyTicket ticket) {}

    @Override
    public void cast(Player p, PlayerData d, int tier, int choice, FrenzyTicket ticket) {
        // Bleed is choice 1 and shockwave is choice 2, both only from tier 2.
        Ctx ctx = new Ctx(tier, tier >= 2 && choice == 1, tier >= 2 && choice == 2, ticket);
        Vector dir = p.getLocation().getDirection().setY(0);
        // Facing straight up or down leaves almost no horizontal component. Falling back to +Z
        // keeps normalize from dividing by zero.
        if (dir.lengthSquared() < 1e-4) dir = new Vector(0, 0, 1);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_WOLF_GROWL, 1f, 1.2f);
        // The opening hop uses full power, 30 ticks (1.5 s) of air time, hop index 0 and a fresh
        // hit set.
        leap(p, dir.normalize(), 1.0, 30, 0, new HashSet<>(), ctx);
    }

    /** One hop of the pounce: arc toward {@code dir} scaled by {@code powerScale}
     *  (re-leaps scale with distance to the next target); impact or landing ends it.
     *  hitSet is shared across the chain so no target is hit twice. */
    private void leap(Player p, Vector dir, double powerScale, int maxTicks, int hop,
                      Set<UUID> hitSet, Ctx ctx) {
        Tuning t = plugin.tuning();
        // Horizontal speed is power times scale, for example 1.2 * 0.45 = 0.54. lift replaces the
        // vertical part.
        Vector v = dir.clone().multiply(t.flat(Skill.POUNCE, "power", 1.2) * powerScale)
                .setY(t.flat(Skill.POUNCE, "lift", 0.38));
        p.setVelocity(v);
        // Trail ticks: detect landing or impact, bounded by maxTicks of air time.
        new BukkitRunnable() {
            int ticks = 0;
            boolean hit = false;

            @Override
            public void run() {
                ticks++;
                // Ends on logout, death or after maxTicks, even if the player never lands.
                if (!p.isOnline() || p.isDead() || ticks > maxTicks) {
                    cancel();
                    return;
                }
                World w = p.getWorld();
                w.spawnParticle(Particle.CLOUD, p.getLocation(), 2, 0.2, 0.1, 0.2, 0.01);
                // At most one impact per hop.
                if (!hit) {
                    // Impact detection: entity within 1.4 of the player at waist height.
                    Location c = p.getLocation().add(0, 1.0, 0);
                    LivingEntity hitEntity = null;
                    // Takes the first valid entity in iteration order, not the nearest.
                    for (LivingEntity e : w.getNearbyLivingEntities(c, 1.4)) {
                        if (hitSet.contains(e.getUniqueId())) continue;
                        if (!plugin.targeting().isTarget(p, e)) continue;
                        hitEntity = e;
                        break;
                    }
                    if (hitEntity != null) {
                        hit = true;
                        hitSet.add(hitEntity.getUniqueId());
                        // Only hop 0 commits the ticket. If no hop lands, it is never committed
                        // here.
                        if (hop == 0) firstHit(p, hitEntity, ctx);
                        else hopHit(p, hitEntity, ctx, hop);
                        // T3 re-leap to the next enemy nearest the player, capped by hunt-hops.
                        LivingEntity next = ctx.tier() >= 3
                                && hop < (int) t.flat(Skill.POUNCE, "hunt-hops", 2)
                                ? nextTarget(p, hitSet) : null;
                        if (next != null) {
                            // Cancelled before chaining so only one runnable drives the player.
                            // The landing check and shockwave move to the new hop.
                            cancel();
                            chainTo(p, next, hop + 1, hitSet, ctx);
                            return;
                        }
                        // Impact slows the body so the landing reads weighty.
                        p.setVelocity(p.getVelocity().multiply(0.35));
                    }
                }
                // Waiting 4 ticks keeps the take-off tick, still on the ground, from counting as a
                // landing. A shockwave fires on landing even without a hit.
                if (ticks >= 4 && p.isOnGround()) {
                    if (ctx.shock()) shockwave(p);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /** The target nearest the player within hunt-range that the chain hasn't hit yet,
     *  or null when none is left. */
    private LivingEntity nextTarget(Player p, Set<UUID> hitSet) {
        double range = plugin.tuning().flat(Skill.POUNCE, "hunt-range", 8);
        Location from = p.getLocation();
        List<LivingEntity> near = new ArrayList<>();
        for (LivingEntity e : p.getWorld().getNearbyLivingEntities(from, range)) {
            if (hitSet.contains(e.getUniqueId())) continue;
            if (!plugin.targeting().isTarget(p, e)) continue;
            // The nearby query covers a box. This trims it to a sphere of hunt-range.
            if (e.getLocation().distanceSquared(from) > range * range) continue;
            near.add(e);
        }
        near.sort(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(from)));
        return near.isEmpty() ? null : near.get(0);
    }

    /** Re-leap toward the chosen hunt target. Distance sets the power linearly, from a
     *  0.45 floor up to the full leap at hunt-range·0.75. Shorter air time bounds the wander. */
    private void chainTo(Player p, LivingEntity target, int hop, Set<UUID> hitSet, Ctx ctx) {
        Tuning t = plugin.tuning();
        // A floor of 1 keeps the divisor below from reaching zero.
        double range = Math.max(1.0, t.flat(Skill.POUNCE, "hunt-range", 8));
        Vector to = target.getLocation().toVector().subtract(p.getLocation().toVector()).setY(0);
        double dist = to.length();
        // A target straight overhead or underneath gives no heading, so facing is used instead.
        Vector dir = dist < 1e-4 ? p.getLocation().getDirection().setY(0) : to.normalize();
        if (dir.lengthSquared() < 1e-4) dir = new Vector(0, 0, 1);
        // With range 8, full power is reached at 6. A distance of 3 gives 0.5. A distance of 2
        // gives 0.33, raised to 0.45.
        double scale = Math.max(0.45, Math.min(1.0, dist / (range * 0.75)));
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_WOLF_GROWL, 1f, 1.2f + 0.2f * hop);
        // Chained hops get 20 ticks of air, fewer than the opening 30.
        leap(p, dir.normalize(), scale, 20, hop, hitSet, ctx);
    }

    private void firstHit(Player p, LivingEntity target, Ctx ctx) {
        Tuning t = plugin.tuning();
        // Stacks are read before commit. Defaults with 4 stacks give 6 + 4 * 1.5 = 12.
        double dmg = t.flat(Skill.POUNCE, "damage", 6)
                + ctx.ticket().stacks() * t.flat(Skill.POUNCE, "frenzy-damage", 1.5);
        ctx.ticket().commit();
        plugin.skills().grantFullCharge(p);
        strike(p, target, dmg, ctx);
        // Cast to int, so fractional tuning values truncate.
        int gain = (int) t.val(Skill.POUNCE, "frenzy-on-hit", ctx.tier());
        if (gain > 0) plugin.skills().addFrenzy(p, gain);
        // Speed boost: Speed II for a few seconds post-hit.
        double haste = t.val(Skill.POUNCE, "speed-seconds", ctx.tier());
        if (haste > 0) {
            // Amplifier 1 is Speed II.
            p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, (int) (haste * 20), 1, false, false, true));
        }
    }

    /** A follow-on hop — reduced damage, flat frenzy reward. */
    private void hopHit(Player p, LivingEntity target, Ctx ctx, int hop) {
        Tuning t = plugin.tuning();
        // Defaults give 6 * 0.6 = 3.6, with no frenzy bonus.
        double dmg = t.flat(Skill.POUNCE, "damage", 6) * t.flat(Skill.POUNCE, "hunt-damage-mult", 0.6);
        plugin.skills().grantFullCharge(p);
        strike(p, target, dmg, ctx);
        int gain = (int) t.flat(Skill.POUNCE, "hunt-frenzy-per-hop", 1.0);
        if (gain > 0) plugin.skills().addFrenzy(p, gain);
        // Audible chain reads.
        p.getWorld().playSound(target.getLocation(), Sound.ENTITY_WOLF_GROWL, 0.8f, 1.0f + 0.15f * hop);
    }

    /** Damage, knockdown, faceplant, and the optional bleed — shared by
     *  the opening hit and every hop. */
    private void strike(Player p, LivingEntity target, double dmg, Ctx ctx) {
        Tuning t = plugin.tuning();
        plugin.skills().deal(p, Skill.POUNCE, target, dmg);
        // Knockdown: heavy slowness for knockdown-seconds.
        int ticks = (int) (t.flat(Skill.POUNCE, "knockdown-seconds", 1.5) * 20);
        // Amplifier 5 is Slowness VI, close to a standstill.
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, 5, false, true, false));
        // Replaces any current velocity, cancelling knockback from the hit.
        target.setVelocity(new Vector(0, -0.3, 0)); // Pin: drive the target to the ground.
        target.getWorld().spawnParticle(Particle.SWEEP_ATTACK,
                target.getLocation().add(0, 1, 0), 3, 0.3, 0.3, 0.3, 0);
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG, 1f, 0.8f);

        if (ctx.bleed()) startBleed(p, target);
    }

    private void startBleed(Player p, LivingEntity target) {
        Tuning t = plugin.tuning();
        double dmg = t.flat(Skill.POUNCE, "bleed-damage", 1.0);
        // Truncated to int. The default of 4 pulses makes a duration of 80.
        int pulses = (int) t.flat(Skill.POUNCE, "bleed-pulses", 4);
        plugin.skills().bleed().apply(p, target, pulses * 20, dmg, 20);
    }

    private void shockwave(Player p) {
        Tuning t = plugin.tuning();
        double r = t.flat(Skill.POUNCE, "shock-radius", 3.5);
        double dmg = t.flat(Skill.POUNCE, "shock-damage", 3.0);
        Location c = p.getLocation();
        World w = p.getWorld();
        w.playSound(c, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.4f);
        w.spawnParticle(Particle.CLOUD, c, 40, r / 2, 0.2, r / 2, 0.05);
        w.spawnParticle(Particle.CRIT, c.clone().add(0, 0.5, 0), 25, r / 2, 0.3, r / 2, 0.2);
        for (LivingEntity e : w.getNearbyLivingEntities(c, r)) {
            if (!plugin.targeting().isTarget(p, e)) continue;
            plugin.skills().deal(p, Skill.POUNCE, e, dmg);
            // Outward push
            Vector push = e.getLocation().toVector().subtract(c.toVector()).setY(0);
            // An entity exactly at the centre gets a small +Z nudge so normalize does not divide
            // by zero.
            if (push.lengthSquared() < 1e-4) push = new Vector(0, 0, 0.1);
            // Pushes 0.7 outward and 0.35 upward regardless of distance.
            e.setVelocity(push.normalize().multiply(0.7).setY(0.35));
        }
    }
}
