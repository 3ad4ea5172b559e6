/*
 * Detonates the caster's thralls from HollowManager to damage nearby targets and heal the caster.
 * With no thralls the charge is refunded and nothing else happens. At tier 2 or above, choice 1
 * detonates every thrall and choice 2 leaves a short-lived thrall at each blast; otherwise only
 * the nearest thrall goes. The Frenzy ticket is committed and the full charge granted only if some
 * blast hit a target.
 */
package pelsato.fallen.form.hollow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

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
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vex;

public final class SoulHarvestSkill implements ActiveSkill {

    private static final Skill SK = Skill.SOUL_HARVEST;
    private final FallenPlugin plugin;
    private final HollowManager hollow;

    public SoulHarvestSkill(FallenPlugin plugin, HollowManager hollow) {
        this.plugin = plugin;
        this.hollow = hollow;
    }

    @Override
    public void cast(Player player, PlayerData data, int tier, int choice, FrenzyTicket ticket) {
        Session s = plugin.forms().peek(player);
        if (s == null) return;
        Tuning T = plugin.tuning();

        // Copied so that sorting never reorders the list HollowManager returned.
        List<Vex> mine = new ArrayList<>(hollow.thrallsOf(player));
        if (mine.isEmpty()) {
            plugin.skills().refundCharge(player, SK);
            player.sendActionBar(plugin.msg().raw("hollow-no-thrall"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6F, 0.7F);
            return;
        }

        // Sort by distance: branch A detonates every thrall, otherwise only the nearest one.
        Location from = player.getLocation();
        mine.sort(Comparator.comparingDouble(v -> v.getLocation().distanceSquared(from)));
        // The sub-list is a one-element view of the sorted list, safe because the empty case has
        // already returned.
        List<Vex> victims = (tier >= 2 && choice == 1) ? mine : mine.subList(0, 1);

        double radius = T.val(SK, "radius", tier);
        // Each Frenzy stack adds flat damage, so a base of 6 with 3 stacks at the default 1.0
        // gives 9 per target.
        double dmg = T.val(SK, "damage", tier) + ticket.stacks() * T.flat(SK, "frenzy-damage", 1.0);
        double heal = T.val(SK, "heal", tier);
        boolean leaveSwarm = tier >= 2 && choice == 2;

        boolean hitAny = false;
        double totalHeal = 0;
        // Iterate over a snapshot of the chosen thralls.
        for (Vex thrall : new ArrayList<>(victims)) {
            // The location is read before the thrall is consumed, so the effects and the blast
            // centre still have a position afterwards.
            Location at = thrall.getLocation();
            World world = at.getWorld();
            hollow.consume(thrall);

            world.spawnParticle(Particle.SOUL_FIRE_FLAME, at, 40, radius / 3, 0.5, radius / 3, 0.08);
            world.spawnParticle(Particle.EXPLOSION, at, 1, 0, 0, 0, 0);
            world.playSound(at, Sound.ENTITY_VEX_DEATH, 1.2F, 0.5F);
            world.playSound(at, Sound.ENTITY_GENERIC_EXPLODE, 0.7F, 1.4F);

            for (LivingEntity e : world.getNearbyLivingEntities(at, radius)) {
                if (!plugin.targeting().isTarget(player, e)) continue;
                plugin.skills().deal(player, SK, e, dmg);
                hitAny = true;
            }
            // Healing adds up per detonated thrall even when it hits nothing, so three thralls at
            // a heal of 2 restore 6.
            totalHeal += heal;

            // Branch B: each detonated thrall leaves a short-lived thrall behind.
            if (leaveSwarm) {
                hollow.summon(player, at, false, T.flat(SK, "leftover-seconds", 8));
            }
        }

        // Frenzy and charge pay out only when something was hit.
        if (hitAny) {
            ticket.commit();
            plugin.skills().grantFullCharge(player);
        }

        // A missing max-health attribute skips the heal entirely.
        AttributeInstance mh = player.getAttribute(Attribute.MAX_HEALTH);
        if (mh != null && totalHeal > 0) {
            // The heal is capped at max health, so any surplus is lost.
            player.setHealth(Math.min(mh.getValue(), player.getHealth() + totalHeal));
            player.getWorld().spawnParticle(Particle.HEART,
                    player.getLocation().add(0, 1.8, 0), 3, 0.3, 0.1, 0.3, 0);
        }
    }
}
