package pelsato.fallen.form.frostling;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.FrenzyTicket;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Glacial Pulse — the caster roots in place for {@code root-seconds}, then releases a pulse:
 * slowed targets in range burst (damage, slow consumed, optional freeze), the rest are slowed.
 * <p>
 * Tier 2 branches: <b>1</b> multiplies burst damage; <b>2</b> freezes burst targets briefly.
 * Landed bursts commit the frenzy ticket, grant a full charge, add frenzy and refund cooldown.
 */
public final class GlacialPulseSkill implements ActiveSkill {

    private static final Skill SK = Skill.GLACIAL_PULSE;

    private final FallenPlugin plugin;
    private final FrostEffects frost;

    public GlacialPulseSkill(FallenPlugin plugin, FrostEffects frost) {
        this.plugin = plugin;
        this.frost = frost;
    }

    @Override
    public void cast(Player p, PlayerData d, int tier, int choice, FrenzyTicket ticket) {
        // Seconds become ticks, rounded. For example, 1.5 s gives 30 ticks.
        int rootTicks = (int) Math.round(plugin.tuning().val(SK, "root-seconds", tier) * 20);
        Location c = p.getLocation();
        c.getWorld().playSound(c, Sound.BLOCK_POWDER_SNOW_STEP, 1.0f, 0.6f);
        if (rootTicks <= 0) { // defensive: a 0 root duration resolves instantly
            pulse(p, tier, choice, ticket);
            return;
        }
        Session s = plugin.forms().peek(p);
        if (s != null)
            s.rootUntil = System.currentTimeMillis() + rootTicks * 50L;
        plugin.passives().bypassCleanse(() ->
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, rootTicks, 6, false, false, false))); // root
        // Horizontal and upward motion is zeroed. Downward motion is kept, so a caster in mid-air
        // still falls.
        p.setVelocity(new Vector(0, Math.min(0, p.getVelocity().getY()), 0)); // anchor through the lock (keep falling)
        FrostEffects.ring(c, 1.2, 16, 0.2); // "winding up" gather ring

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // When this returns early, pulse never runs and the ticket is never committed.
            if (!p.isOnline() || p.isDead())
                return; // death-guard: an aborted channel resolves nothing
            pulse(p, tier, choice, ticket);
        }, rootTicks);
    }

    private void pulse(Player p, int tier, int choice, FrenzyTicket ticket) {
        Tuning t = plugin.tuning();
        double radius = t.val(SK, "radius", tier);
        // For example, damage 6 plus 2 stacks × 1.0 gives 8. Branch 1 at ×1.5 makes that 12.
        double base = t.val(SK, "damage", tier)
                + ticket.stacks() * t.flat(SK, "frenzy-damage", 1.0);
        if (tier >= 2 && choice == 1)
            base *= t.flat(SK, "burst-branch-a-mult", 1.5);
        int slowTicks = (int) (t.flat(SK, "slow-seconds", 3.0) * 20);
        int slowAmp = (int) t.flat(SK, "slow-amplifier", 0.0);
        int freezeTicks = (tier >= 2 && choice == 2)
                ? (int) (t.flat(SK, "freeze-branch-b-seconds", 1.0) * 20) : 0;
        double refundEach = t.val(SK, "refund-per-burst", tier);
        double refundMax = t.flat(SK, "refund-max-seconds", 9.0);

        Location c = p.getLocation();
        World w = c.getWorld();
        w.playSound(c, Sound.BLOCK_GLASS_BREAK, 1.2f, 0.8f);
        w.playSound(c, Sound.ENTITY_PLAYER_HURT_FREEZE, 1.0f, 0.9f);
        // Radius 8 steps by 2, giving rings at 1, 3, 5 and 7. Radius 3 steps by 1, giving 1, 2 and
        // 3. Each ring has 12 + r × 6 points, so r = 1 has 18.
        for (double r = 1.0; r <= radius; r += Math.max(1.0, radius / 4)) // expanding frost rings
            FrostEffects.ring(c, r, 12 + (int) (r * 6), 0.3);
        w.spawnParticle(Particle.SNOWFLAKE, c.clone().add(0, 1, 0), 40,
                radius / 3, 0.5, radius / 3, 0.05);

        int bursts = 0;
        for (LivingEntity e : w.getNearbyLivingEntities(c, radius)) {
            if (!plugin.targeting().isTarget(p, e)) continue;
            // Any slowness counts, whatever its source.
            if (e.hasPotionEffect(PotionEffectType.SLOWNESS)) { // burst: hit hard + consume the slow
                // Resets invulnerability frames so a recent hit cannot swallow the burst.
                e.setNoDamageTicks(0);
                plugin.skills().deal(p, SK, e, base);
                e.removePotionEffect(PotionEffectType.SLOWNESS);
                // Must run after the slowness is removed: freeze adds its own amplifier-6
                // slowness, and removing slowness afterwards would strip it.
                frost.freeze(e, freezeTicks); // 0 (no-op) unless branch 2 at tier 2+
                // Burst payoff: a bigger frost kick on break.
                w.spawnParticle(Particle.SNOWFLAKE, e.getLocation().add(0, e.getHeight() / 2, 0), 25,
                        0.3, 0.4, 0.3, 0.1);
                w.spawnParticle(Particle.ITEM_SNOWBALL, e.getLocation().add(0, e.getHeight() / 2, 0), 12,
                        0.3, 0.4, 0.3, 0.05);
                bursts++;
            } else { // quieter hit + slow
                plugin.skills().touch(p, SK, e);
                frost.slow(e, slowTicks, slowAmp);
            }
        }
        if (bursts > 0) {
            // A pulse with no bursts leaves the ticket uncommitted.
            ticket.commit(); // only landed bursts commit the frenzy ticket
            plugin.skills().grantFullCharge(p);
            plugin.skills().addFrenzy(p, plugin.getConfig()
                    .getInt("frenzy.frostling-sources.pulse-burst", 1));
            if (refundEach > 0) // more bursts → less cooldown, capped at refund-max-seconds
                plugin.skills().reduceCooldown(p, SK, Math.min(refundMax, refundEach * bursts));
        }
    }
}
