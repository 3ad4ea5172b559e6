package pelsato.fallen.form.draugr;

import java.util.List;
import java.util.Locale;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * The Draugr kit: the Grudge bar, Bonewall and Reckoning, including the Grudge segment of the
 * shared ActionBar and the hand-built effects (wall ribbon, burst, slow patch, Reckoning shockwave).
 */
public final class DraugrManager {

    private final FallenPlugin plugin;

    public DraugrManager(FallenPlugin plugin) { this.plugin = plugin; }

    public void start() {
        // Every 10 ticks: damage handlers only add Grudge, this ticks the decay.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickGrudge, 10L, 10L);
    }

    // ---- The bar ----------------------------------------------------------------

    private static boolean live(Session s) {
        // A null session, a form whose effects are not yet applied, or any other form disables
        // every Draugr hook.
        return s != null && s.effectsApplied && s.form == Form.DRAUGR;
    }

    /** The current Grudge cap, factoring in the Reckoning window's cap multiplier. */
    public double cap(Session s, long now) {
        double cap = plugin.tuning().flat(Skill.GRUDGE, "cap", 20);
        // Outside the window, the next gain clamps any larger bank back down to the base cap,
        // because addGrudge takes the min.
        if (s.reckoningUntil > now) cap *= plugin.tuning().flat(Skill.RECKONING, "grudge-cap-multiplier", 2);
        return cap;
    }

    /** Add Grudge (clamped to the cap) and re-anchor the decay timer. */
    public void addGrudge(Session s, double amount) {
        // Zero or negative amounts neither change the bank nor restart the decay delay.
        if (amount <= 0) return;
        long now = System.currentTimeMillis();
        s.grudge = Math.min(cap(s, now), s.grudge + amount);
        // Any gain restarts the decay delay, even when the bank is already full.
        s.grudgeAt = now;
    }

    /** Half-second decay: once the delay elapses since the last gain, bleed the bar off linearly
     * ({@code decay-per-second}, halved per run). */
    private void tickGrudge() {
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Session s = plugin.forms().peek(p);
            if (!live(s) || s.grudge <= 0) continue;
            PlayerData d = plugin.store().get(p);
            int tier = d.tier(Skill.GRUDGE);
            if (s.reckoningUntil > now) continue; // frozen during the window
            double delay = plugin.tuning().val(Skill.GRUDGE, "decay-delay-seconds", tier) * 1000.0;
            if (now - s.grudgeAt < delay) continue;
            // This task runs every half second, so the per-second rate is halved. For example, 4
            // per second takes 2 per run.
            double decay = plugin.tuning().val(Skill.GRUDGE, "decay-per-second", tier) * 0.5;
            s.grudge = Math.max(0, s.grudge - decay);
        }
    }

    /** The amount a spend ability would take at {@code fraction} of the bank, without spending
     * anything. Pair with {@link #spend}. */
    public double peekSpend(Session s, double fraction) {
        // A fraction above 1 is treated as 1. For example, a bank of 20 at 0.25 gives 5.
        return Math.max(0, s.grudge * Math.min(1, fraction));
    }

    /** Spend a pre-sized amount from {@link #peekSpend}. */
    public void spend(Session s, double amount) { s.grudge = Math.max(0, s.grudge - amount); }

    // ---- Incoming damage: Bonewall partial block + Reckoning damage reduction ----

    /** Reductions applied when a Draugr takes a blow. Called first in the handler. */
    public void modifyIncoming(Player p, Session s, EntityDamageEvent e) {
        if (!live(s)) return;
        long now = System.currentTimeMillis();
        // Capture pre-absorb damage for the Grudge gain in onHurt.
        s.lastRawDamage = e.getDamage();
        s.lastArmoredDamage = e.getFinalDamage();
        s.wallAbsorbed = 0;
        // Bonewall partial block, only if the hit comes across the wall.
        if (s.wallUntil > now && s.wallCenter != null && covered(p, s, e)) {
            double red = plugin.tuning().flat(Skill.BONEWALL, "damage-reduction", 0.6);
            // The absorbed amount comes from pre-reduction damage. The two cuts then multiply: 10
            // damage with wall 0.6 leaves 4, and Reckoning 0.7 then leaves 1.2.
            s.wallAbsorbed = e.getDamage() * red;
            e.setDamage(e.getDamage() * (1.0 - red));
        }
        // Reckoning damage reduction.
        if (s.reckoningUntil > now) {
            e.setDamage(e.getDamage() * (1.0 - plugin.tuning().flat(Skill.RECKONING, "damage-reduction", 0.7)));
        }
    }

    /** True if this hit is blocked by the wall: the player stands within 6 blocks of the wall center
     * on its −normal side, and the damager stands on the +normal side. */
    private boolean covered(Player p, Session s, EntityDamageEvent e) {
        if (!(e instanceof EntityDamageByEntityEvent be)) return false; // fall damage etc. passes by
        Entity src = be.getDamager();
        Location c = s.wallCenter;
        Vector n = s.wallNormal;
        if (c == null || n == null || !src.getWorld().equals(c.getWorld())) return false;
        // Only horizontal offsets matter. The 36 below is 6 blocks squared.
        Vector toPlayer = p.getLocation().toVector().subtract(c.toVector()).setY(0);
        // The player must stay near the wall.
        if (toPlayer.lengthSquared() > 36.0) return false;
        // The player must stand on the wall's −normal side.
        if (toPlayer.dot(n) > 0) return false;
        Vector toSrc = src.getLocation().toVector().subtract(c.toVector()).setY(0);
        // Strict inequality means an attacker exactly on the plane is not blocked. For projectiles
        // the damager is the projectile itself, so its position is tested, not the shooter's.
        return toSrc.dot(n) > 0; // attacker on the other side of the plane
    }

    /** Grudge and frenzy gain from combat damage; falls, lava, drowning etc. pay nothing.
     * Projectiles count. */
    public void onHurt(Player p, Session s, EntityDamageEvent e) {
        if (!live(s)) return;
        switch (e.getCause()) {
            case ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE,
                    ENTITY_EXPLOSION, BLOCK_EXPLOSION, MAGIC, SONIC_BOOM -> { /* combat: keep going */ }
            default -> { return; }
        }
        long now = System.currentTimeMillis();
        Tuning t = plugin.tuning();
        boolean reckoning = s.reckoningUntil > now;

        // Grudge gain from the hit, capped per hit outside Reckoning.
        double raw = s.lastRawDamage;
        double armored = s.lastArmoredDamage;
        // This is the share of the armored damage still left after the wall and Reckoning cuts,
        // clamped to at most 1. For example, armored 10 and final 4 give 0.4. The 1e-6 guard keeps
        // a zero-damage hit from dividing by zero.
        double softened = armored > 1e-6 ? Math.min(1, e.getFinalDamage() / armored) : 1.0;
        // Damage soaked by armor only counts at the armor-grudge-share fraction.
        double share = Math.max(0, Math.min(1, t.flat(Skill.GRUDGE, "armor-grudge-share", 0.7)));
        // Armor-soaked damage counts only partly toward Grudge. For example, raw 10, armored 6 and
        // share 0.7 give 6 + 4 × 0.7 = 8.8.
        double weighted = armored + Math.max(0, raw - armored) * share;
        // During Reckoning the softened factor is ignored, so the window's own damage reduction
        // does not starve Grudge gain. Grudge-ratio scales the gain instead.
        double dmg = reckoning ? weighted * t.flat(Skill.RECKONING, "grudge-ratio", 1.0)
                               : weighted * softened
                ;
        double gain = dmg * t.flat(Skill.GRUDGE, "grudge-per-damage", 1.0);
        if (!reckoning) gain = Math.min(gain, t.flat(Skill.GRUDGE, "per-hit-cap", 6.0));
        // Damage absorbed by the wall feeds Grudge on top of the per-hit cap.
        double absorbedShare = s.wallAbsorbed * t.flat(Skill.BONEWALL, "absorb-grudge-share", 0.5);
        int tier = plugin.store().get(p).tier(Skill.BONEWALL);
        if (tier >= 3) absorbedShare *= t.flat(Skill.BONEWALL, "tier3-absorb-multiplier", 1.5);
        boolean blocked = s.wallAbsorbed > 0; // snapshot before the reset below
        s.wallAbsorbed = 0;
        addGrudge(s, gain + absorbedShare);

        // Frenzy from damage taken: raw damage accrues a fractional count, capped at 3.
        double frenzyDamage = reckoning ? raw * t.flat(Skill.RECKONING, "grudge-ratio", 1.0)
                                        : raw * softened
                ;
        s.grudgeFrenzyFraction = Math.min(3.0, s.grudgeFrenzyFraction
                + frenzyDamage / Math.max(0.5, t.flat(Skill.GRUDGE, "damage-per-frenzy", 4)));
        long cd = (long) t.flat(Skill.GRUDGE, "frenzy-cooldown-ms", 1500);
        if (now - s.grudgeFrenzyAt >= cd) {
            // Whole frenzy units are paid out once per cooldown; a wall block adds block-frenzy.
            int earned = (int) s.grudgeFrenzyFraction;
            int n = earned + (blocked ? (int) t.flat(Skill.BONEWALL, "block-frenzy", 1) : 0);
            if (n > 0) {
                // The cooldown restarts only when something is actually paid. Until then the
                // fraction keeps accruing, up to the cap of 3.
                s.grudgeFrenzyAt = now;
                int given = Math.min(n, 3); // at most 3 per payout
                // Only whole earned units are taken off the fraction; block-frenzy is a bonus that
                // consumes nothing. For example, fraction 2.5 on a blocked hit with block-frenzy 1
                // gives n = 3 and given = 3, and 2 is subtracted, leaving 0.5.
                s.grudgeFrenzyFraction = Math.max(0, s.grudgeFrenzyFraction - Math.min(earned, given));
                plugin.skills().addFrenzy(p, given);
            }
        }

        p.getWorld().spawnParticle(Particle.DUST, p.getLocation().add(0, 1, 0), 6, 0.3, 0.5, 0.3, 0,
                new Particle.DustOptions(Color.fromRGB(70, 130, 130), 1.1f));
    }

    // ---- Bone Maul hit ----------------------------------------------------------

    /** On-hit maul: spends Grudge from the bank (flat damage + sustain) and shoves the target.
     * An empty bank still shoves. */
    public void maulHit(Player p, Session s, LivingEntity victim, EntityDamageEvent e) {
        if (!live(s)) return;
        Tuning t = plugin.tuning();
        PlayerData d = plugin.store().get(p);

        double spent = peekSpend(s, t.flat(Skill.GRUDGE, "maul-spend-fraction", 0.25));
        // Spends below 0.5 are skipped entirely: no bonus damage, no spend, no heal. The shove
        // below still applies.
        if (spent >= 0.5) {
            e.setDamage(e.getDamage() + spent * t.flat(Skill.GRUDGE, "maul-damage-per-grudge", 1.0));
            spend(s, spent);
            double heal = spent * t.val(Skill.GRUDGE, "maul-heal-per-grudge", d.tier(Skill.GRUDGE));
            if (heal > 0) {
                AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
                if (max != null) p.setHealth(Math.min(max.getValue(), p.getHealth() + heal));
                p.getWorld().spawnParticle(Particle.HEART, p.getLocation().add(0, 1.8, 0), 1, 0.3, 0.1, 0.3, 0);
            }
            Location at = victim.getLocation().add(0, victim.getHeight() * 0.5, 0);
            p.getWorld().spawnParticle(Particle.BLOCK, at, 14, 0.3, 0.4, 0.3, 0.1,
                    Material.BONE_BLOCK.createBlockData());
            p.getWorld().playSound(at, Sound.ENTITY_IRON_GOLEM_DAMAGE, 0.8f, 0.7f);
        }
        // Horizontal shove, applied on the next tick.
        double kb = t.flat(Skill.GRUDGE, "maul-knockback", 0.6);
        if (kb > 0) {
            Vector push = victim.getLocation().toVector().subtract(p.getLocation().toVector()).setY(0);
            if (push.lengthSquared() > 0.0001) {
                // Horizontal strength is kb, and the lift is always 0.2.
                push.normalize().multiply(kb).setY(0.2);
                // The push vector is fixed at scheduling time. It is added one tick later, on top
                // of whatever velocity the victim has then. The isValid check skips victims that
                // died or were removed meanwhile.
                Bukkit.getScheduler().runTask(plugin, () -> { if (victim.isValid()) victim.setVelocity(victim.getVelocity().add(push)); });
            }
        }
    }

    // ---- Kills ------------------------------------------------------------------

    /** On a kill: heal a slice, and extend a tier-3 Reckoning window. */
    public void onKill(Player killer, Session s) {
        if (!live(s)) return;
        long now = System.currentTimeMillis();
        PlayerData d = plugin.store().get(killer);
        double heal = plugin.tuning().val(Skill.GRUDGE, "heal-on-kill", d.tier(Skill.GRUDGE));
        AttributeInstance max = killer.getAttribute(Attribute.MAX_HEALTH);
        if (heal > 0 && max != null) killer.setHealth(Math.min(max.getValue(), killer.getHealth() + heal));
        if (s.reckoningUntil > now && s.reckoningTier >= 3) {
            long add = (long) (plugin.tuning().flat(Skill.RECKONING, "kill-extend-seconds", 1) * 1000);
            // Clamp to the window maximum so kills can't stretch a Reckoning indefinitely.
            s.reckoningUntil = Math.min(s.reckoningMaxUntil, s.reckoningUntil + add);
        }
    }

    // ---- Bonewall: wall ribbon --------------------------------------------------

    /**
     * Raise the wall: a bone ribbon for {@code durationTicks} that pushes targets away and erases
     * incoming projectiles. With {@code shards} it ends in a shard burst.
     */
    public void startWall(Player p, Session s, Location center, Vector normal, double halfWidth,
                          int durationTicks, boolean shards, double pushStrength) {
        long now = System.currentTimeMillis();
        s.wallCenter = center.clone();
        s.wallNormal = normal.clone();
        s.wallHalfWidth = halfWidth;
        // Ticks are converted at 50 ms each. For example, 60 ticks gives 3000 ms. The end check is
        // wall-clock time, polled every 2 ticks.
        s.wallUntil = now + durationTicks * 50L;
        final long until = s.wallUntil; // a re-raise mints a new cycle; this one then just vanishes

        double height = plugin.tuning().flat(Skill.BONEWALL, "height", 3);
        // Projectiles shot into the wall are removed and give Grudge.
        double grudgePerProjectile = plugin.tuning().flat(Skill.BONEWALL, "projectile-grudge", 2.0);
        World w = center.getWorld();
        // The tangent is the normal turned 90° in the horizontal plane: a normal of (1,0,0) gives
        // (0,0,1). Lat and side read as blocks only when the normal is a horizontal unit vector.
        Vector tangent = new Vector(-normal.getZ(), 0, normal.getX());
        w.playSound(center, Sound.BLOCK_BONE_BLOCK_PLACE, 1.2f, 0.6f);
        w.playSound(center, Sound.ENTITY_SKELETON_AMBIENT, 0.8f, 0.5f); // grinding bone

        new BukkitRunnable() {
            int age = 0;
            @Override public void run() {
                long nowMs = System.currentTimeMillis();
                // Stop when the time runs out, a new wall replaces this one, or the player logs off.
                if (!p.isOnline() || s.wallUntil != until || nowMs >= until) {
                    // Only the cycle that still owns wallUntil ends the wall with a burst or break
                    // sound. A wall replaced by a re-raise, or cleared by abort, stops silently.
                    if (s.wallUntil == until) {
                        s.wallUntil = 0;
                        if (shards && p.isOnline() && !p.isDead()) burst(p, center);
                        else w.playSound(center, Sound.BLOCK_BONE_BLOCK_BREAK, 1.0f, 0.8f);
                    }
                    cancel(); return;
                }
                age += 2;
                // Visible ribbon segments across the full width, up to the wall height.
                for (double x = -halfWidth; x <= halfWidth; x += 1.0) {
                    for (double y = 0; y <= height; y += 1.0) {
                        Location at = center.clone().add(tangent.clone().multiply(x)).add(0, y + 0.3, 0);
                        w.spawnParticle(Particle.BLOCK, at, 1, 0.1, 0.1, 0.1, 0, Material.BONE_BLOCK.createBlockData());
                    }
                }
                // targets near the plane are pushed away; projectiles moving into it are erased
                for (Entity ent : w.getNearbyEntities(center, halfWidth + 1.5, height + 1.5, halfWidth + 1.5)) {
                    Vector rel = ent.getLocation().toVector().subtract(center.toVector()).setY(0);
                    double side = rel.dot(normal);      // >0 = in front of the wall
                    double lat = rel.dot(tangent);      // along wall
                    if (Math.abs(lat) > halfWidth || Math.abs(side) > 1.2) continue;
                    if (ent instanceof Projectile pr) {
                        // player-fired shots and shots moving away from the wall pass through
                        if (!(pr.getShooter() instanceof Player) && pr.getVelocity().dot(normal) < 0) {
                            pr.remove();
                            addGrudge(s, grudgePerProjectile);
                            w.spawnParticle(Particle.CRIT, pr.getLocation(), 6, 0.2, 0.2, 0.2, 0.2);
                            w.playSound(pr.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.8f, 0.7f);
                        }
                        // Projectiles always skip the push logic, whether they were erased or let
                        // through.
                        continue;
                    }
                    if (!(ent instanceof LivingEntity le) || !plugin.targeting().isTarget(p, le)) continue;
                    // push along ±normal away from the wall plane
                    Vector v = le.getVelocity();
                    // An entity exactly on the plane is pushed along +normal. Only X and Z are
                    // overwritten, so vertical velocity is kept.
                    double sign = side >= 0 ? 1 : -1;
                    v.setX(normal.getX() * sign * pushStrength);
                    v.setZ(normal.getZ() * sign * pushStrength);
                    le.setVelocity(v);
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /** Shatter: the wall ends as a shard burst that damages and slows targets around it. */
    private void burst(Player p, Location center) {
        Tuning t = plugin.tuning();
        double radius = t.flat(Skill.BONEWALL, "shard-radius", 4);
        double dmg = t.flat(Skill.BONEWALL, "shard-damage", 6);
        // Seconds are converted to ticks: 2 s gives 40. Amplifier 1 is Slowness II.
        int slow = (int) (t.flat(Skill.BONEWALL, "shard-slow-seconds", 2) * 20);
        World w = center.getWorld();
        w.spawnParticle(Particle.BLOCK, center.clone().add(0, 1.2, 0), 80, radius / 2, 0.8, radius / 2, 0.2, Material.BONE_BLOCK.createBlockData());
        w.playSound(center, Sound.ENTITY_SKELETON_HURT, 1.0f, 0.6f);
        w.playSound(center, Sound.BLOCK_BONE_BLOCK_BREAK, 1.2f, 0.5f);
        for (LivingEntity e : w.getNearbyLivingEntities(center, radius)) {
            if (!plugin.targeting().isTarget(p, e)) continue;
            plugin.skills().deal(p, Skill.BONEWALL, e, dmg);
            e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, slow, 1, false, true));
        }
    }

    /** A Soul Soil floor patch that slows targets standing in it. */
    public void slowPatch(Player p, Location center, double radius, int ticks) {
        World w = center.getWorld();
        new BukkitRunnable() {
            int left = ticks;
            @Override public void run() {
                // Each run spends 10 ticks of budget. For example, 40 ticks gives 4 pulses. Each
                // 30-tick slow outlasts the 10-tick period, so it lingers briefly after the last
                // pulse.
                if (left <= 0 || !p.isOnline()) { cancel(); return; }
                left -= 10;
                w.spawnParticle(Particle.BLOCK, center.clone().add(0, 0.2, 0), 14, radius / 2, 0.05, radius / 2, 0,
                        Material.SOUL_SOIL.createBlockData());
                for (LivingEntity e : w.getNearbyLivingEntities(center, radius, 2, radius)) {
                    if (!plugin.targeting().isTarget(p, e)) continue;
                    e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 1, false, false));
                }
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    // ---- Reckoning: window + shockwave detonation -------------------------------

    /** Open the Reckoning window. */
    public void startReckoning(Player p, Session s, int durationTicks, int tier, int choice, int stacks) {
        long now = System.currentTimeMillis();
        s.reckoningUntil = now + durationTicks * 50L;
        // The cap is measured from the first end time. A 200-tick window (10 s) plus 5 s lets
        // kills stretch it to at most 15 s after start.
        s.reckoningMaxUntil = s.reckoningUntil
                + (long) (plugin.tuning().flat(Skill.RECKONING, "max-extend-seconds", 5) * 1000);
        s.reckoningStacks = stacks;
        s.reckoningTier = tier;
        s.reckoningChoice = choice;
        World w = p.getWorld();
        w.playSound(p.getLocation(), Sound.ENTITY_WITHER_SKELETON_AMBIENT, 1.2f, 0.5f);
        w.playSound(p.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 1.5f, 0.8f);
        new BukkitRunnable() {
            @Override public void run() {
                long nowMs = System.currentTimeMillis();
                // A zero reckoningUntil means the window was closed elsewhere, so no shockwave
                // fires. A logout or death also cancels this task without detonating.
                if (!p.isOnline() || p.isDead() || s.reckoningUntil == 0) { cancel(); return; }
                // Expiry is noticed on the next 4-tick run, so detonation can land up to about 200
                // ms late.
                if (nowMs >= s.reckoningUntil) {
                    // Window expired: detonate the shockwave.
                    endReckoning(p, s, true);
                    cancel(); return;
                }
                // Spirit-mist aura over the whole window.
                Location chest = p.getLocation().add(0, 1.0, 0);
                p.getWorld().spawnParticle(Particle.DUST, chest, 10, 0.5, 0.8, 0.5, 0,
                        new Particle.DustOptions(Color.fromRGB(40, 110, 115), 1.4f));
                p.getWorld().spawnParticle(Particle.SOUL, chest, 2, 0.4, 0.6, 0.4, 0.02);
            }
        }.runTaskTimer(plugin, 0L, 4L);
    }

    /**
     * Close the window and empty the Grudge bank. With {@code shockwave} the bank is spent on a
     * shockwave around the player; without it the window just ends.
     */
    public void endReckoning(Player p, Session s, boolean shockwave) {
        // This guard makes a second call a no-op, so the bank is never spent twice and only one
        // shockwave fires per window.
        if (s.reckoningUntil == 0) return;
        s.reckoningUntil = 0;
        double bank = s.grudge;
        // The shockwave below uses the bank value read just before this reset.
        s.grudge = 0; // the bank is emptied at close
        if (!shockwave) return;

        Tuning t = plugin.tuning();
        int tier = s.reckoningTier;
        int choice = s.reckoningChoice; // branch picked at tier 2+: 1 = damage, 2 = radius + slow
        double radius = t.val(Skill.RECKONING, "radius", tier);
        if (tier >= 2 && choice == 2) radius += t.flat(Skill.RECKONING, "branch-b-radius-add", 3);
        // For example, base 8, bank 30 at 1 per Grudge, and 2 stacks at 1 each give 40. Branch A
        // at 1.5 makes that 60.
        double dmg = t.flat(Skill.RECKONING, "base-damage", 8)
                + bank * t.flat(Skill.RECKONING, "damage-per-grudge", 1)
                + s.reckoningStacks * t.flat(Skill.RECKONING, "frenzy-damage", 1);
        if (tier >= 2 && choice == 1) dmg *= t.flat(Skill.RECKONING, "branch-a-damage-mult", 1.5);
        int slow = (int) (t.flat(Skill.RECKONING, "branch-b-slow-seconds", 3) * 20);

        Location at = p.getLocation();
        World w = at.getWorld();
        // blast presentation
        w.playSound(at, Sound.ENTITY_WARDEN_SONIC_BOOM, 1.4f, 0.7f);
        w.playSound(at, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 0.6f);
        w.spawnParticle(Particle.EXPLOSION, at.clone().add(0, 1, 0), 3, 0.5, 0.3, 0.5, 0);
        w.spawnParticle(Particle.SOUL_FIRE_FLAME, at.clone().add(0, 0.5, 0), 80, radius / 3, 0.4, radius / 3, 0.12);
        // A step of π/16 gives 32 points around the ring.
        for (double a = 0; a < Math.PI * 2; a += Math.PI / 16) { // shockwave ring at the blast radius
            w.spawnParticle(Particle.DUST, at.clone().add(Math.cos(a) * radius, 0.4, Math.sin(a) * radius), 2, 0.1, 0.1, 0.1, 0,
                    new Particle.DustOptions(Color.fromRGB(60, 150, 150), 1.6f));
        }

        for (LivingEntity e : w.getNearbyLivingEntities(at, radius)) {
            if (!plugin.targeting().isTarget(p, e)) continue;
            plugin.skills().deal(p, Skill.RECKONING, e, dmg);
            Vector push = e.getLocation().toVector().subtract(at.toVector()).setY(0);
            // Targets standing exactly at the center get damage but no shove.
            if (push.lengthSquared() > 0.0001) e.setVelocity(push.normalize().multiply(1.1).setY(0.45));
            if (tier >= 2 && choice == 2) e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, slow, 1, false, true));
        }

        plugin.skills().grantFullCharge(p);
    }

    /** Clear every Draugr effect. */
    public void abort(Player p, Session s) {
        if (s == null) return;
        // Zeroing wallUntil makes the running wall task see a changed owner, so it stops without a
        // burst. Zeroing reckoningUntil stops the aura task without a shockwave.
        s.wallUntil = 0; s.wallCenter = null; s.wallNormal = null; s.wallAbsorbed = 0;
        s.reckoningUntil = 0; s.grudge = 0; s.grudgeFrenzyFraction = 0; // clears the bank too
    }

    // ---- HUD: the Grudge ActionBar segment --------------------------------------

    /** The Draugr segment of the shared ActionBar slot, or null if not this form. */
    public Component hudLine(Session s, long now) {
        if (!live(s)) return null;
        if (s.reckoningUntil > now) {
            // During Reckoning the bar is replaced with the countdown and the current bank.
            double left = Math.max(0, (s.reckoningUntil - now) / 1000.0);
            return Component.text("RECKONING ", TextColor.color(0x4F8A8B))
                    .append(Component.text(String.format(Locale.ROOT, "%.1fs", left), NamedTextColor.WHITE))
                    .append(Component.text("  Grudge " + Math.round(s.grudge), NamedTextColor.GRAY));
        }
        double cap = cap(s, now);
        int cells = 10;
        // Cells are rounded. For example, 7 of 20 gives 3.5, which rounds to 4 filled cells.
        int filled = (int) Math.round(Math.min(1.0, s.grudge / cap) * cells);
        return Component.text("Grudge ", TextColor.color(0x4F8A8B))
                .append(Component.text("\u2588".repeat(filled), NamedTextColor.AQUA))
                .append(Component.text("\u2588".repeat(cells - filled), NamedTextColor.DARK_GRAY))
                .append(Component.text(" " + Math.round(s.grudge) + "/" + Math.round(cap), NamedTextColor.GRAY));
    }

    /** Living targets within {@code radius} of a point. */
    public List<LivingEntity> targetsAround(Player p, Location at, double radius) {
        return at.getWorld().getNearbyLivingEntities(at, radius).stream()
                .filter(e -> plugin.targeting().isTarget(p, e)).toList();
    }
}
