/*
 * A cast picks a poisoned origin within cast range, then asks VenomManager.pestilence to spread
 * venom from it. If there is no origin, or if pestilence reaches no one, the charge is refunded
 * and a message is shown. Only after a successful spread is the frenzy ticket committed, full
 * charge granted and effects played. Enough targets reached also adds frenzy.
 */
package pelsato.fallen.form.ghoul;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.FrenzyTicket;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/** Spread the rot: venom jumps from a poisoned target (the aimed one with ≥2 stacks, else the nearest) to entities around it. */
public final class PestilenceSkill implements ActiveSkill {

    private static final Skill SK = Skill.PESTILENCE;

    private final FallenPlugin plugin;
    private final VenomManager venom;

    public PestilenceSkill(FallenPlugin plugin, VenomManager venom) {
        this.plugin = plugin;
        this.venom = venom;
    }

    @Override
    public void cast(Player p, PlayerData d, int tier, int choice, FrenzyTicket ticket) {
        Tuning t = plugin.tuning();
        double range = t.flat(SK, "cast-range", 20);
        LivingEntity origin = pick(p, range);
        if (origin == null) {
            refuse(p, "ghoul-nothing-poisoned");
            return;
        }

        double radius = t.val(SK, "radius", tier);
        // Upgrades apply from tier 2: choice 1 sets the all flag and choice 2 sets the carrier
        // flag.
        boolean all = tier >= 2 && choice == 1;
        boolean carrier = tier >= 2 && choice == 2;
        // Pass time is converted from seconds to ticks at tier 3 and above: the default 6 s gives
        // 120 ticks, and lower tiers pass 0.
        int pass = tier >= 3 ? (int) Math.round(t.flat(SK, "pass-seconds", 6) * 20) : 0;
        // Each ticket stack adds frenzy-stacks venom stacks (default 1), so 3 stacks give a bonus
        // of 3.
        int bonus = ticket.stacks() * (int) t.flat(SK, "frenzy-stacks", 1);

        int reached = venom.pestilence(p, origin, radius, all, bonus, carrier, pass);
        // A result of zero or less means nothing was reached; the cast is refused before the
        // ticket is committed.
        if (reached <= 0) {
            refuse(p, "ghoul-no-neighbors");
            return;
        }
        ticket.commit();
        plugin.skills().grantFullCharge(p);

        Location at = origin.getLocation().add(0, origin.getHeight() * 0.5, 0);
        at.getWorld().playSound(at, Sound.ENTITY_ZOMBIE_INFECT, 1.0f, 0.7f);
        at.getWorld().spawnParticle(Particle.DUST, at, 30, radius * 0.25, 0.5, radius * 0.25, 0,
                VenomManager.VENOM_DUST);
        // Frenzy is paid only when at least pestilence-min-targets (default 3) were reached, so
        // reaching 2 gives none.
        if (reached >= plugin.getConfig().getInt("frenzy.ghoul-sources.pestilence-min-targets", 3)) {
            int gain = plugin.getConfig().getInt("frenzy.ghoul-sources.pestilence-spread", 1);
            if (gain > 0) plugin.skills().addFrenzy(p, gain);
        }
    }

    /**
     * Refunds this skill's charge, shows the message for the key on the action bar and plays a low
     * note.
     */
    private void refuse(Player p, String key) {
        plugin.skills().refundCharge(p, SK);
        p.sendActionBar(plugin.msg().raw(key));
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
    }

    private LivingEntity pick(Player p, double range) {
        // The aimed entity is used only if it is a valid target with at least 2 venom stacks.
        // Otherwise the nearest poisoned valid target within range is chosen by squared distance,
        // or null if there is none.
        Entity aimed = p.getTargetEntity((int) range);
        if (aimed instanceof LivingEntity le && plugin.targeting().isTarget(p, le)
                && venom.stacksOf(le) >= 2) return le;
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        Location from = p.getLocation();
        for (LivingEntity e : p.getWorld().getNearbyLivingEntities(from, range)) {
            if (!plugin.targeting().isTarget(p, e) || !venom.isPoisoned(e)) continue;
            double dist = e.getLocation().distanceSquared(from);
            if (dist < bestD) { bestD = dist; best = e; }
        }
        return best;
    }
}
