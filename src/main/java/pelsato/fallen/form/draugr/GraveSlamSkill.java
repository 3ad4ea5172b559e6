/*
 * Casts a shockwave around the caster whose damage is the level's base value plus a share of the
 * session's grudge and the ticket's Frenzy stacks, applied by slam to targets in a horizontal
 * disc. Grudge is only peeked before the slam; the ticket is committed, the grudge spent and full
 * charge granted only when at least one target was hit. Tier 2 branches add radius or a slowing
 * patch, and tier 3 schedules a weaker delayed aftershock.
 */
package pelsato.fallen.form.draugr;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.FrenzyTicket;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/** Grave Slam — a shockwave burst that hits every target in radius, scaling with spent grudge and Frenzy stacks. */
public final class GraveSlamSkill implements ActiveSkill {
    private static final Skill SK = Skill.GRAVE_SLAM;
    private final FallenPlugin plugin;
    private final DraugrManager draugr;

    public GraveSlamSkill(FallenPlugin plugin, DraugrManager draugr) { this.plugin = plugin; this.draugr = draugr; }

    @Override
    public void cast(Player p, PlayerData d, int level, int branch, FrenzyTicket ticket) {
        Session s = plugin.forms().peek(p);
        if (s == null) return;
        Tuning t = plugin.tuning();
        double radius = t.val(SK, "radius", level);
        if (level >= 2 && branch == 1) radius += t.flat(SK, "branch-a-radius-add", 2.0);
        double base = t.val(SK, "damage", level);
        // peekSpend only reads the amount; it is consumed by spend below, so a slam that hits
        // nothing costs no grudge.
        double spendable = draugr.peekSpend(s, t.flat(SK, "grudge-spend-fraction", 0.5));
        // With the default multipliers, base 8, spendable 10 and 2 stacks give 8 + 10 × 0.6 + 2 ×
        // 1.0 = 16.
        double dmg = base + spendable * t.flat(SK, "damage-per-grudge", 0.6)
                + ticket.stacks() * t.flat(SK, "frenzy-damage", 1.0);
        Location at = p.getLocation();
        int hits = slam(p, at, radius, dmg);
        if (hits > 0) {
            ticket.commit();
            draugr.spend(s, spendable);
            plugin.skills().grantFullCharge(p);
            // Three or more hits in one slam also add Frenzy, 1 stack by default.
            if (hits >= 3) plugin.skills().addFrenzy(p, (int) t.flat(SK, "multi-hit-frenzy", 1.0));
        }
        if (level >= 2 && branch == 2) {
            // The patch covers 80% of the slam radius and lasts patch-seconds × 20 ticks, so 4 s
            // gives 80 ticks.
            draugr.slowPatch(p, at, radius * 0.8, (int) (t.flat(SK, "patch-seconds", 4.0) * 20));
        }
        if (level >= 3) {
            double aftershockRadius = radius * t.flat(SK, "aftershock-radius-mult", 0.7);
            // The aftershock scales only the base damage, not the grudge or Frenzy bonus: base 8
            // gives 4.8 by default.
            double aftershockDamage = base * t.flat(SK, "aftershock-damage-mult", 0.6);
            // The aftershock centres on the caster's position when it fires, and its hits neither
            // commit the ticket nor spend grudge.
            Bukkit.getScheduler().runTaskLater(plugin, () -> { if (p.isOnline() && !p.isDead()) slam(p, p.getLocation(), aftershockRadius, aftershockDamage); },
                    (long) t.flat(SK, "aftershock-delay-ticks", 16.0));
        }
    }

    /** Hits every valid target in radius around {@code at} horizontally, launches them up, and returns the hit count. */
    private int slam(Player p, Location at, double radius, double damage) {
        World w = at.getWorld();
        w.playSound(at, Sound.ENTITY_IRON_GOLEM_ATTACK, 1.2f, 0.5f);
        w.playSound(at, Sound.BLOCK_ANVIL_LAND, 0.7f, 0.6f);
        w.spawnParticle(Particle.EXPLOSION, at.clone().add(0, 0.3, 0), 1, 0, 0, 0, 0);
        for (double a = 0; a < Math.PI * 2; a += Math.PI / 12) {
            // Draws two dust rings, at half and full radius.
            for (double r = radius / 2; r <= radius; r += radius / 2) {
                w.spawnParticle(Particle.BLOCK, at.clone().add(Math.cos(a) * r, 0.2, Math.sin(a) * r),
                        2, 0.2, 0.1, 0.2, 0.05, Material.COARSE_DIRT.createBlockData());
            }
        }
        int hits = 0;
        // The query box reaches 2.5 blocks up and down; the distance check below trims its corners
        // to a disc.
        for (LivingEntity e : w.getNearbyLivingEntities(at, radius, 2.5, radius)) {
            if (!plugin.targeting().isTarget(p, e)) continue;
            double dx = e.getLocation().getX() - at.getX(), dz = e.getLocation().getZ() - at.getZ();
            if (dx * dx + dz * dz > radius * radius) continue;
            plugin.skills().deal(p, SK, e, damage);
            Vector v = e.getVelocity();
            // Horizontal velocity is kept and only the vertical component is replaced.
            e.setVelocity(new Vector(v.getX(), 0.6, v.getZ()));
            hits++;
        }
        return hits;
    }
}
