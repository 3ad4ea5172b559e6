/*
 * Shadowstep cast: the destination is the spot behind a valid target the player is looking at
 * within range, otherwise a blink along the line of sight. If neither works, the charge is
 * refunded and the player is notified. After an optional Branch B vanish burst at the departure
 * point, the player is teleported. The Session then gets wall-clock backstab and kill windows, a
 * full charge is granted and tuned speed is applied.
 */
package pelsato.fallen.form.wraith;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.FrenzyTicket;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Teleport to the space behind the marked target, or blink forward along your line of
 * sight if nothing is in reach. Branch A widens the backstab window, Branch B leaves a
 * vanish burst at the departure point. */
public final class ShadowstepSkill implements ActiveSkill {

    private static final Skill SK = Skill.SHADOWSTEP;
    private final FallenPlugin plugin;
    private final WraithManager wraith;

    public ShadowstepSkill(FallenPlugin plugin, WraithManager wraith) {
        this.plugin = plugin;
        this.wraith = wraith;
    }

    @Override
    public void cast(Player p, PlayerData d, int tier, int choice, FrenzyTicket ticket) {
        Tuning t = plugin.tuning();
        Session s = plugin.forms().peek(p);
        if (s == null) return;
        double range = t.val(SK, "range", tier);

        Location from = p.getLocation();
        Location dest = null;
        boolean onTarget = false;

        // getTargetEntity takes a whole-block distance, so the range is rounded up: 7.5 becomes 8.
        Entity looked = p.getTargetEntity((int) Math.ceil(range));
        if (looked instanceof LivingEntity target && plugin.targeting().isTarget(p, target)) {
            dest = WraithManager.behindTarget(target);
            // onTarget is true only when a spot behind the target exists; otherwise the blink
            // fallback below runs.
            onTarget = dest != null;
            if (onTarget) plugin.skills().touch(p, SK, target);
        }
        if (dest == null) dest = blinkForward(p, range);

        // Both the target step and the blink failed, so the charge is refunded instead of spent.
        if (dest == null) {
            plugin.skills().refundCharge(p, SK);
            p.sendActionBar(plugin.msg().raw("shadowstep-blocked"));
            p.playSound(from, Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
            return;
        }

        // Branch B — leave the vanish burst behind
        if (tier >= 2 && choice == 2) vanishBurst(p, from);

        WraithManager.puff(from);
        World w = from.getWorld();
        w.playSound(from, Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.4f);
        // The player's pitch is always kept; yaw is kept only for a blink, so a target step keeps
        // the facing that behindTarget chose.
        dest.setPitch(from.getPitch());
        if (!onTarget) dest.setYaw(from.getYaw());
        p.teleport(dest);
        // Resetting fall distance stops the fall accumulated before the teleport from being
        // applied on landing.
        p.setFallDistance(0f);
        WraithManager.puff(dest);
        w.playSound(dest, Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.8f);

        long now = System.currentTimeMillis();
        double window = t.val(SK, "backstab-window-seconds", tier);
        // Branch A can only raise the window, to the branch value (default 5 s): a tier window of
        // 3 s becomes 5 s, while 6 s stays 6 s.
        if (tier >= 2 && choice == 1) window = Math.max(window, t.flat(SK, "backstab-window-branch-a-seconds", 5.0));
        s.backstabUntil = now + (long) (window * 1000);
        s.shadowstepKillUntil = now + (long) (t.flat(SK, "kill-window-seconds", 4.0) * 1000);
        plugin.skills().grantFullCharge(p);

        double haste = t.val(SK, "speed-seconds", tier);
        // A tuned value of 0 skips the effect; otherwise the speed has amplifier 1 for that many
        // seconds times 20 ticks.
        if (haste > 0) p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,
                (int) (haste * 20), 1, false, false, true));
    }

    /** Nothing in reach: blink forward along sight, stopping short of any wall, stepping
     * back until there's standable floor to land on. */
    private Location blinkForward(Player p, double range) {
        Location eye = p.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        double reach = range;
        RayTraceResult hit = p.getWorld().rayTraceBlocks(eye, dir, range,
                FluidCollisionMode.NEVER, true);
        if (hit != null && hit.getHitPosition() != null) {
            // The reach stops 0.7 blocks short of the hit block, clamped at 0: a wall at 6.0 gives
            // a reach of 5.3.
            reach = Math.max(0, hit.getHitPosition().distance(eye.toVector()) - 0.7);
        }
        // The loop steps back in 0.5-block steps and never tries closer than 1.5: a reach of 5.3
        // tries 5.3, 4.8 and so on down to 1.8, then gives up with null.
        for (double d = reach; d >= 1.5; d -= 0.5) {
            // Subtracting 1.62 turns the point on the eye ray into a feet position for settle to
            // test.
            Location feet = eye.clone().add(dir.clone().multiply(d)).subtract(0, 1.62, 0);
            Location spot = WraithManager.settle(feet);
            if (spot != null) return spot;
        }
        return null;
    }

    private void vanishBurst(Player p, Location at) {
        Tuning t = plugin.tuning();
        // Defaults: 4-block radius and 2 seconds of slowness at amplifier 1, centred on the
        // departure point.
        double r = t.flat(SK, "vanish-radius", 4.0);
        int ticks = (int) (t.flat(SK, "vanish-slow-seconds", 2.0) * 20.0);
        for (LivingEntity e : at.getWorld().getNearbyLivingEntities(at, r)) {
            if (!plugin.targeting().isTarget(p, e)) continue;
            plugin.skills().touch(p, SK, e);
            if (e instanceof Mob m) m.setTarget(null);
            e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, 1, false, true, false));
        }
    }
}
