/*
 * Sends one or three lines of ice fangs out along the caster's horizontal facing, damaging,
 * slowing and freezing targets near each fang. cast reads the tier and branch values from tuning,
 * flattens the facing, then starts one repeating task per line through runLine. All lines of a
 * cast share one hit set, so a target is affected at most once per cast. Every landed hit commits
 * the frenzy ticket and grants a full charge.
 */
package pelsato.fallen.form.frostling;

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
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Ice Dust — a line of ice fangs running out along the caster's facing, damaging, slowing and
 * freezing each target once. Tier 2 branches: <b>1</b> extends the range; <b>2</b> fires three lines in a fan.
 */
public final class IcedustSkill implements ActiveSkill {

    private static final Skill SK = Skill.ICEDUST;

    private final FallenPlugin plugin;
    private final FrostEffects frost;

    public IcedustSkill(FallenPlugin plugin, FrostEffects frost) {
        this.plugin = plugin;
        this.frost = frost;
    }

        @Override
    public void cast(Player p, PlayerData d, int tier, int choice, FrenzyTicket ticket) {
        Tuning t = plugin.tuning();
        double range = t.val(SK, "range", tier);
        // Branch 1 at tier 2+ scales the range, e.g. range 8 with the default 1.5 gives 12.
        if (tier >= 2 && choice == 1) range *= t.flat(SK, "range-branch-a-mult", 1.5);
        int lines = (tier >= 2 && choice == 2) ? 3 : 1;
        double spread = Math.toRadians(t.flat(SK, "fan-angle-degrees", 20.0));
        double damage = t.val(SK, "damage", tier)
                + ticket.stacks() * t.flat(SK, "frenzy-damage", 1.5);
        // Truncated to whole ticks: 0.5 seconds gives 10; a result of 0 makes freeze() return
        // without effect.
        int freezeTicks = (int) (t.val(SK, "freeze-seconds", tier) * 20);
        int slowTicks = (int) (t.flat(SK, "slow-seconds", 3.0) * 20);
        int slowAmp = (int) t.flat(SK, "slow-amplifier", 0.0);

        // Dropping Y leaves a near-zero vector when the caster looks straight up or down, so the
        // next line falls back to +Z rather than normalizing nothing.
        Vector dir = p.getLocation().getDirection().setY(0);
        if (dir.lengthSquared() < 1e-4) dir = new Vector(0, 0, 1);
        dir.normalize();
        Location origin = p.getLocation();
        World w = origin.getWorld();
        w.playSound(origin, Sound.ENTITY_PLAYER_HURT_FREEZE, 1.0f, 1.4f);
        w.playSound(origin, Sound.ENTITY_EVOKER_FANGS_ATTACK, 0.8f, 1.6f);

        // Shared by all lines, so a target standing where fan lines cross is hit only by the first
        // fang that reaches it.
        Set<UUID> hit = new HashSet<>();
        for (int i = 0; i < lines; i++) {
            // With three lines, i - 1 gives -spread, 0 and +spread, e.g. -20°, 0° and 20° for the
            // default angle.
            double angle = lines == 1 ? 0 : (i - (lines - 1) / 2.0) * spread;
            Vector lineDir = dir.clone().rotateAroundY(angle);
            runLine(p, origin, lineDir, range, damage, freezeTicks, slowTicks, slowAmp, hit, ticket);
        }
    }

    private void runLine(Player p, Location origin, Vector dir, double range, double damage,
                         int freezeTicks, int slowTicks, int slowAmp, Set<UUID> hit, FrenzyTicket ticket) {
        double step = 1.5;
        new BukkitRunnable() {
            // Starts one block out and grows by step each run, so range 8 places fangs at 1, 2.5,
            // 4, 5.5 and 7.
            double dist = 1.0;
            public void run() {
                if (!p.isOnline() || p.isDead() || dist > range) { cancel(); return; } // death-guard
                // Origin is fixed at cast time, so a line keeps its path even if the caster moves.
                Location at = FrostEffects.ground(origin.clone().add(dir.clone().multiply(dist)));
                FrostEffects.fang(at);
                at.getWorld().playSound(at, Sound.BLOCK_GLASS_BREAK, 0.25f, 1.8f);
                Location mid = at.clone().add(0, 1, 0);
                // The box spans from 0.4 below the ground block up to 2.4 above it, and one block
                // to each side.
                for (LivingEntity e : at.getWorld().getNearbyLivingEntities(mid, 1.0, 1.4, 1.0)) {
                    if (plugin.targeting().isTarget(p, e) && hit.add(e.getUniqueId())) {
                        ticket.commit(); // landed hit only
                        plugin.skills().deal(p, SK, e, damage);
                        frost.slow(e, slowTicks, slowAmp);
                        frost.freeze(e, freezeTicks);
                        plugin.skills().grantFullCharge(p);
                    }
                }
                dist += step;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }
}
