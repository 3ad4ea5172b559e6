/*
 * Summons a ring of legion thralls around the caster and sets the session's legion deadline.
 * HollowManager reads that deadline for re-raises and for the HUD countdown. The thrall count and
 * lifetime come from tuning at the cast tier: branch 1 adds thralls, and branch 2 flags each one
 * to burst on expiry. Whenever a session exists, the cast commits the ticket and grants a full
 * charge.
 */
package pelsato.fallen.form.hollow;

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
import org.bukkit.entity.Player;
import org.bukkit.entity.Vex;

/** Regular self-centered skill — a ring of short-lived thralls, count- and duration-scaling. */
public final class LegionSkill implements ActiveSkill {

    private static final Skill SK = Skill.LEGION;
    private final FallenPlugin plugin;
    private final HollowManager hollow;

    public LegionSkill(FallenPlugin plugin, HollowManager hollow) {
        this.plugin = plugin;
        this.hollow = hollow;
    }

    @Override
    public void cast(Player p, PlayerData d, int tier, int choice, FrenzyTicket ticket) {
        Session s = plugin.forms().peek(p);
        // Without a session nothing happens, and the ticket is not committed.
        if (s == null) return;
        Tuning t = plugin.tuning();
        // The ticket is committed before the count is known, so the stacks are spent even if no
        // thrall spawns.
        ticket.commit();
        int count = (int) t.val(SK, "thralls", tier);
        // Tier 2 or higher with choice 1 adds extra thralls, 2 by default.
        if (tier >= 2 && choice == 1) count += (int) t.flat(SK, "branch-a-extra-thralls", 2);
        // For example, 8 s with 3 frenzy stacks at the default 0.5 gives 9.5 s, so legionUntil
        // becomes now + 9500.
        double life = t.val(SK, "duration-seconds", tier)
                + ticket.stacks() * t.flat(SK, "frenzy-seconds", 0.5);
        // The deadline is set before any summon, even one that fails. Re-raised legionnaires live
        // for the time left until it.
        s.legionUntil = System.currentTimeMillis() + (long) (life * 1000);
        boolean burst = tier >= 2 && choice == 2;

        Location at = p.getLocation();
        at.getWorld().playSound(at, Sound.ENTITY_EVOKER_PREPARE_SUMMON, 1.4f, 0.6f);
        at.getWorld().playSound(at, Sound.ENTITY_VEX_AMBIENT, 1.2f, 0.5f);
        at.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, at.clone().add(0, 0.5, 0),
                60, 1.5, 0.4, 1.5, 0.06);
        for (int i = 0; i < count; i++) {
            // Angles are evenly spaced, so a count of 4 places thralls at 0, 90, 180 and 270
            // degrees, 2.2 blocks out.
            double a = 2 * Math.PI * i / Math.max(1, count);
            Location spot = at.clone().add(Math.cos(a) * 2.2, 0, Math.sin(a) * 2.2);
            // summon returns null when the caster is not live Hollow, and then no burst flag is
            // set.
            Vex v = hollow.summon(p, spot, true, life);
            if (v != null && burst) hollow.markBurst(v);
        }
        plugin.skills().grantFullCharge(p);
    }
}
