package pelsato.fallen.form.wraith;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** State + helpers for the Wraith: Veilwalk (range math + backstab),
 *  Hollow Cloak (invisible window) and safe-landing logic shared by the
 *  Shadowstep/Eclipse skills. */
public final class WraithManager {

    private final FallenPlugin plugin;

    public WraithManager(FallenPlugin plugin) { this.plugin = plugin; }

    /** Start cloak upkeep (expiry, target drops, re-hiding) on the tick loop. */
    public void start() {
        // Runs every 5 ticks after a 5-tick delay, so expiry and re-hiding can lag the cloak
        // deadline by up to a quarter second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickCloaks, 5L, 5L);
    }

    /**
     * Every Wraith query and effect goes through this, so nothing applies until the session's
     * effects are applied and the form is WRAITH.
     */
    private static boolean live(Session s) { return s != null && s.effectsApplied && s.form == Form.WRAITH; }

    // ---- queries ----

    public boolean cloaked(Session s, long now) { return live(s) && s.cloakUntil > now; }

    public boolean inEclipse(Session s, long now) { return live(s) && s.eclipseUntil > now; }

    /** Effective notice range for the player's current state (shorter
     *  while sneaking, never below one block). */
    public double noticeRange(Player p, PlayerData d) {
        // Example: a notice range of 8 while sneaking with the 0.6 default gives 4.8 blocks; the
        // result never drops below 1.0.
        Tuning t = plugin.tuning();
        double r = t.val(Skill.VEILWALK, "notice-range", d.tier(Skill.VEILWALK));
        if (p.isSneaking()) r *= t.flat(Skill.VEILWALK, "sneak-notice-multiplier", 0.6);
        return Math.max(1.0, r);
    }

    /** True if this mob should lose/deny the player as a target. */
    public boolean hidesFrom(Player p, Entity mob) {
        Session s = plugin.forms().peek(p);
        if (!live(s)) return false;
        long now = System.currentTimeMillis();
        // The cloak is checked first, so it wins when the cloak and Eclipse overlap.
        if (s.cloakUntil > now) return true;     // cloak hides from everything
        if (s.eclipseUntil > now) return false;  // eclipse sees everything
        PlayerData d = plugin.store().get(p);
        // Mobs in another world are never hidden from, and the distance below is only taken within
        // one world.
        if (!mob.getWorld().equals(p.getWorld())) return false;
        double r = noticeRange(p, d);
        // Squared distances are compared, so the range is squared and no root is needed.
        return mob.getLocation().distanceSquared(p.getLocation()) > r * r;
    }

    /** Clear the target of nearby mobs currently targeting the player:
     *  all of them, or only those the player hides from. */
    public void dropTargets(Player p, double radius, boolean all) {
        for (LivingEntity e : p.getWorld().getNearbyLivingEntities(p.getLocation(), radius)) {
            if (!(e instanceof Mob m)) continue;
            if (p.equals(m.getTarget()) && (all || hidesFrom(p, m))) m.setTarget(null);
        }
    }

    // ---- Veilwalk: backstab ----

    /** Backstab damage bonus for the player's Veilwalk tier. */
    public double backstabBonus(PlayerData d) {
        return plugin.tuning().val(Skill.VEILWALK, "backstab-bonus", d.tier(Skill.VEILWALK));
    }

    /** Is the attacker roughly behind the victim? */
    public boolean behind(Player attacker, LivingEntity victim) {
        Vector facing = victim.getLocation().getDirection().setY(0);
        // A victim looking straight up or down has no horizontal facing and cannot be backstabbed
        // by position.
        if (facing.lengthSquared() < 1.0e-4) return false;
        Vector toAttacker = attacker.getLocation().toVector()
            .subtract(victim.getLocation().toVector()).setY(0);
        if (toAttacker.lengthSquared() < 1.0e-4) return true; // point-blank counts
        double half = Math.toRadians(plugin.tuning().flat(
            Skill.VEILWALK, "backstab-half-angle-degrees", 70.0));
        double dot = facing.normalize().dot(toAttacker.normalize());
        // The facing points forward, so an attacker behind gives a negative dot. With the 70
        // degree default, cos is about 0.342, so dot must be -0.342 or lower, a 140 degree cone
        // behind the victim.
        return dot <= -Math.cos(half);
    }

    /** A backstab is available if a backstab window, the cloak opener or
     *  the cloak itself is active, or the attacker holds a dagger and is
     *  behind the victim. */
    public boolean isBackstab(Player p, Session s, LivingEntity victim, boolean holdingDagger, long now) {
        if (!live(s)) return false;
        // The opener flag is set when the cloak starts and stays until it is consumed or the cloak
        // times out.
        if (s.backstabUntil > now || s.cloakBackstab || s.cloakUntil > now) return true;
        return holdingDagger && behind(p, victim);
    }

    /** Consume the backstab window and run the on-backstab effects (cloak
     *  ends, Hollow Cloak opener stun, small frenzy trickle). */
    public void consumeBackstab(Player p, Session s, LivingEntity victim) {
        // Read before anything changes, because breakCloak below zeroes cloakUntil.
        boolean fromCloak = s.cloakUntil > System.currentTimeMillis();
        s.backstabUntil = 0;
        s.cloakBackstab = false;
        if (fromCloak) {
            breakCloak(p, s, true);
            PlayerData d = plugin.store().get(p);
            // The opener stun needs Hollow Cloak tier 2 or higher with choice 2.
            if (d.tier(Skill.HOLLOW_CLOAK) >= 2 && d.choice(Skill.HOLLOW_CLOAK) == 2) stun(victim);
        }
        int gain = plugin.getConfig().getInt("frenzy.wraith-sources.backstab", 1);
        if (gain > 0) plugin.skills().addFrenzy(p, gain);
    }

    private void stun(LivingEntity victim) {
        // Seconds to ticks: the 1.0 default gives 20 ticks. Zero or negative settings skip the
        // stun.
        int ticks = (int) (plugin.tuning().flat(Skill.HOLLOW_CLOAK, "stun-seconds", 1.0) * 20);
        if (ticks <= 0) return;
        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, 6, false, false, false));
        victim.getWorld().spawnParticle(Particle.CRIT, victim.getLocation().add(0, victim.getHeight() + 0.2, 0), 10, 0.2, 0.1, 0.2, 0.05);
    }

    // ---- Hollow Cloak ----

    /** Enter the cloak for {@code ticks} and vanish from other players. */
    public void startCloak(Player p, Session s, int ticks, boolean survivesDamage, int speedTicks) {
        long now = System.currentTimeMillis();
        // A tick is 50 ms, so 100 ticks keep the cloak for 5000 ms.
        s.cloakUntil = now + ticks * 50L;
        s.cloakSurvivesDamage = survivesDamage;
        s.cloakBackstab = true;
        // Ten extra ticks keep invisibility on across the up-to-5-tick gap before tickCloaks
        // notices expiry and strips it.
        p.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, ticks + 10, 0, false, false, false));
        if (speedTicks > 0) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, ticks, 1, false, false, true));
        }
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_PHANTOM_SWOOP, 0.8f, 0.6f);
        p.spawnParticle(Particle.LARGE_SMOKE, p.getLocation().add(0, 1.0, 0), 25, 0.3, 0.6, 0.3, 0.02);
        // With all set to true, every mob in the radius that targets the player loses it, whatever
        // its notice range.
        dropTargets(p, plugin.getConfig().getDouble("skills.hollow_cloak.lose-track-radius", 24.0), true);
        vanish(p);
    }

    private void vanish(Player p) {
        if (!plugin.getConfig().getBoolean("skills.hollow_cloak.vanish", true)) return;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.equals(p)) continue;
            viewer.hideEntity(plugin, p);
        }
    }

    private void reveal(Player p) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.equals(p)) continue;
            viewer.showEntity(plugin, p);
        }
    }

    /** End the cloak (remove invisibility, reveal to other players). */
    public void breakCloak(Player p, Session s, boolean quiet) {
        // Returns at once when no cloak is active, so repeated calls from damage, expiry, backstab
        // and abort are harmless.
        if (s == null || s.cloakUntil == 0) return;
        s.cloakUntil = 0;
        s.cloakSurvivesDamage = false;
        p.removePotionEffect(PotionEffectType.INVISIBILITY);
        reveal(p);
        World w = p.getWorld();
        if (!quiet) w.playSound(p.getLocation(), Sound.ENTITY_PHANTOM_AMBIENT, 0.7f, 1.4f);
        w.spawnParticle(Particle.SMOKE, p.getLocation().add(0, 1.0, 0), 18, 0.3, 0.6, 0.3, 0.02);
    }

    /** Break the cloak on damage unless it survives damage. */
    public void onDamaged(Player p, Session s) {
        if (!live(s) || s.cloakUntil == 0 || s.cloakSurvivesDamage) return;
        breakCloak(p, s, false);
    }

    private void tickCloaks() {
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Session s = plugin.forms().peek(p);
            if (s == null || s.cloakUntil == 0) continue;
            if (!live(s) || p.isDead() || now >= s.cloakUntil) {
                // Expiry, form loss or death: end the cloak (silently on death).
                breakCloak(p, s, p.isDead());
                // breakCloak leaves the opener flag alone, so it is cleared here to stop backstabs
                // after the cloak ends.
                s.cloakBackstab = false;
                continue;
            }
            // Anything that aggros during the cloak loses its target.
            dropTargets(p, plugin.getConfig().getDouble(
                "skills.hollow_cloak.lose-track-radius", 24.0), true);
            // Hiding again each pass is repeated on purpose and covers players who joined after
            // the cloak started.
            vanish(p); // re-apply for anyone who logged in mid-cloak
            p.spawnParticle(Particle.SMOKE, p.getLocation().add(0, 0.8, 0), 3, 0.25, 0.5, 0.25, 0.005);
        }
    }

    /** Tear down cloak/Eclipse state. */
    public void abort(Player p, Session s) {
        if (s == null) return;
        breakCloak(p, s, true);
        s.cloakBackstab = false;
        s.backstabUntil = 0;
        s.eclipseUntil = 0;
        s.shadowstepKillUntil = 0;
    }

    // ---- safe landings ----

    /** True if a player can stand in the given block (feet + head space,
     *  no liquid at the feet). */
    public static boolean safe(Location feet) {
        if (feet.getWorld() == null) return false;
        Block feetBlock = feet.getBlock();
        Block headBlock = feet.clone().add(0, 1, 0).getBlock();
        // Only the feet block is checked for liquid; water at head height still counts as safe.
        return feetBlock.isPassable() && headBlock.isPassable() && !feetBlock.isLiquid();
    }

    /** Accept {@code want} or step it up one block; null if neither is safe. */
    public static Location settle(Location want) {
        Location l = want.clone();
        if (safe(l)) return l;
        // A single step up lets a landing on a slab or low block rise onto it.
        l.add(0, 1, 0);
        if (safe(l)) return l;
        return null;
    }

    /** A landing point behind the target facing it, trying a few offsets;
     *  null if none of them is safe. */
    public static Location behindTarget(LivingEntity target) {
        Vector facing = target.getLocation().getDirection().setY(0);
        // Falls back to +Z when the target looks straight up or down, so the offsets below still
        // have a direction.
        if (facing.lengthSquared() < 1.0e-4) facing = new Vector(0, 0, 1);
        facing.normalize();
        Location tl = target.getLocation();
        Location spot;
        // Tries the preferred 1.3 blocks first, then closer, then farther; the first safe spot
        // wins.
        for (double dist : new double[]{1.3, 0.9, 1.8}) {
            spot = settle(tl.clone().subtract(facing.clone().multiply(dist)));
            if (spot != null) { // face the target
                Vector look = tl.toVector().subtract(spot.toVector()).setY(0);
                // Skips setDirection when the spot sits on the target, because a zero vector has
                // no direction.
                if (look.lengthSquared() > 1.0e-4) spot.setDirection(look);
                return spot;
            }
        }
        return null;
    }

    public static void puff(Location at) {
        World w = at.getWorld();
        if (w == null) return;
        w.spawnParticle(Particle.LARGE_SMOKE, at.clone().add(0, 1.0, 0), 18, 0.3, 0.6, 0.3, 0.02);
        w.spawnParticle(Particle.DUST, at.clone().add(0, 1.0, 0), 14, 0.35, 0.6, 0.35, 0,
            new Particle.DustOptions(Color.fromRGB(20, 10, 35), 1.4f));
    }
}
