/*
 * Fires an instant spear as a ray of sample points from the caster's eye, stepping half a block at
 * a time up to the tuned range. Each valid target near any point is hit once: it takes damage and
 * is marked through the HollowManager it shares with the other Hollow skills. The first hit
 * commits the frenzy ticket, and any hit grants the caster a full charge.
 */
package pelsato.fallen.form.hollow;

import java.util.HashSet;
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
import org.bukkit.util.Vector;

/** Regular ranged skill — blocked by walls/ground, piercing on tier 2 branch 1. */
public final class BoneSpearSkill implements ActiveSkill {

    private static final Skill SK = Skill.BONE_SPEAR;
    private final FallenPlugin plugin;
    private final HollowManager hollow;

    public BoneSpearSkill(FallenPlugin plugin, HollowManager hollow) {
        this.plugin = plugin;
        this.hollow = hollow;
    }

    @Override
    public void cast(Player p, PlayerData d, int tier, int choice, FrenzyTicket ticket) {
        Tuning t = plugin.tuning();
        double range = t.val(SK, "range", tier);
        // Only tier 2 or higher with branch choice 1 pierces, and only a piercing spear passes
        // through solid blocks.
        boolean pierce = tier >= 2 && choice == 1;
        // Frenzy stacks add flat damage on top of the tier value. For example, a base of 6 with 2
        // stacks and the default 1.5 per stack gives 9.
        double damage = t.val(SK, "damage", tier)
                + ticket.stacks() * t.flat(SK, "frenzy-damage", 1.5);
        double markSec = t.val(SK, "mark-seconds", tier);

        Location eye = p.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        World w = eye.getWorld();
        w.playSound(eye, Sound.ENTITY_SKELETON_SHOOT, 1.2f, 0.6f);
        w.playSound(eye, Sound.ENTITY_VEX_CHARGE, 0.8f, 0.8f);

        Set<UUID> hit = new HashSet<>();
        boolean any = false;
        // Points start 0.8 from the eye and advance by 0.5. A range of 3 tests 0.8, 1.3, 1.8, 2.3
        // and 2.8, and a range below 0.8 tests nothing.
        for (double dist = 0.8; dist <= range; dist += 0.5) {
            Location at = eye.clone().add(dir.clone().multiply(dist));
            // A non-piercing spear stops at the first non-passable block, before drawing or
            // hitting anything at that point.
            if (!pierce && !at.getBlock().isPassable()) break;
            w.spawnParticle(Particle.SOUL_FIRE_FLAME, at, 1, 0, 0, 0, 0);
            // The dist values 0.8, 1.3, 1.8 double to 1.6, 2.6, 3.6, which truncate to 1, 2, 3, so
            // the crit particle shows on every other point.
            if ((int) (dist * 2) % 2 == 0) w.spawnParticle(Particle.CRIT, at, 1, 0.05, 0.05, 0.05, 0);
            for (LivingEntity e : w.getNearbyLivingEntities(at, 0.8)) {
                // The 0.8 search radius is wider than the 0.5 step, so one entity can lie near
                // several points; the UUID set lets each one be hit only once.
                if (!plugin.targeting().isTarget(p, e) || !hit.add(e.getUniqueId())) continue;
                // The ticket is committed on the first hit only, so a spear that hits nothing
                // leaves the frenzy stacks unspent.
                if (!any) { any = true; ticket.commit(); }
                plugin.skills().deal(p, SK, e, damage);
                hollow.mark(e, markSec);
                w.playSound(e.getLocation(), Sound.ENTITY_SKELETON_HURT, 0.8f, 0.6f);
            }
        }
        // The full charge is granted only when the spear hit at least one target.
        if (any) plugin.skills().grantFullCharge(p);
    }
}
