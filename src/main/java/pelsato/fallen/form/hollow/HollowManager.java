/*
 * Keeps Hollow-form thralls, which are vexes tagged with their owner's UUID, and timed marks on
 * mobs in memory, both keyed by entity UUID. Summons add thralls, and outside callers report
 * deaths and kills through onDeath and onThrallDied, which can bind new thralls, re-raise
 * legionnaires or add frenzy. After start, a repeating task expires marks and thralls and
 * retargets, leashes and taunts every tracked vex. On the next tick it dismisses a thrall whose
 * owner left the live Hollow form, died or changed world, or whose vex is gone. abort removes the
 * thralls of one player and clearAll removes all of them.
 */
package pelsato.fallen.form.hollow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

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
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vex;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * The thralls and the marks of the Hollow form.
 *
 * Thralls are {@link Vex}es carrying the owner's UUID under the imp PDC key. The cap of bound
 * thralls scales with the Soulbound tier, evicting the oldest. Marks (from Bone Spear) make
 * thralls lean onto a victim. Player kills bind thralls, thrall kills and marked kills feed
 * frenzy. Legion summons short-lived thralls outside the cap; at tier 3 a fallen legionnaire
 * rises once more for the rest of the legion, and a burst-branch legionnaire detonates on expiry.
 */
public final class HollowManager {

    private final FallenPlugin plugin;

    /**
     * Bookkeeping for one tracked vex. legion keeps it outside the Soulbound cap, reborn blocks a
     * second re-raise, and burst makes it explode when its time runs out.
     */
    private static final class Thrall {
        final UUID id;
        final UUID owner;
        final boolean legion;
        long expiresAt;
        boolean reborn;
        boolean burst;

        Thrall(UUID id, UUID owner, boolean legion, long expiresAt) {
            this.id = id;
            this.owner = owner;
            this.legion = legion;
            this.expiresAt = expiresAt;
        }
    }

    // linked so oldest enumerates first
    private final Map<UUID, Thrall> thralls = new LinkedHashMap<>();
    private final Map<UUID, UUID> focus = new HashMap<>();   // owner → thralls' recent focus target
    private final Map<UUID, Long> marked = new HashMap<>();  // living mob → marked-until ms

    public HollowManager(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // The task first runs 10 ticks after start and then every 10 ticks, which is half a second
        // at the standard 20 ticks per second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 10L, 10L);
    }

    private static boolean live(Session s) {
        // Every Hollow effect is gated on this check: a session must exist, its effects must be
        // applied, and its form must be HOLLOW.
        return s != null && s.effectsApplied && s.form == Form.HOLLOW;
    }

    // ---- queries -----------------------------------------------------------------------------

    public Player ownerOf(Entity e) {
        // Returns null both for an entity that is not a tracked thrall and for a thrall whose
        // owner is offline.
        Thrall t = thralls.get(e.getUniqueId());
        return t == null ? null : Bukkit.getPlayer(t.owner);
    }

    public int count(Player p) {
        int n = 0;
        // Legion thralls are left out, so they never count toward the cap and never cause
        // evictions.
        for (Thrall t : thralls.values()) if (t.owner.equals(p.getUniqueId()) && !t.legion) n++;
        return n;
    }

    public int cap(PlayerData d) {
        // The tuned cap for the current Soulbound tier is truncated toward zero, so a value of 2.9
        // allows 2 thralls.
        return (int) plugin.tuning().val(Skill.SOULBOUND, "thrall-cap", d.tier(Skill.SOULBOUND));
    }

    public List<Vex> thrallsOf(Player p) {
        List<Vex> out = new ArrayList<>();
        for (Thrall t : thralls.values()) {
            if (!t.owner.equals(p.getUniqueId())) continue;
            // Legion thralls are included here. Entries whose vex is not loaded or no longer valid
            // are skipped.
            if (Bukkit.getEntity(t.id) instanceof Vex v && v.isValid()) out.add(v);
        }
        return out;
    }

    public boolean isMarked(Entity e) {
        Long until = marked.get(e.getUniqueId());
        // An expired entry still sitting in the map reads as unmarked until the tick prunes it.
        return until != null && until > System.currentTimeMillis();
    }

    // ---- summons -----------------------------------------------------------------------------

    /**
     * Bind (or conjure) a thrall at {@code at}. Soulbound thralls respect the cap, evicting the
     * oldest. Returns the spawned vex, or null when not Hollow.
     */
    public Vex summon(Player p, Location at, boolean legion, double lifeSeconds) {
        Session s = plugin.forms().peek(p);
        if (!live(s)) return null;
        PlayerData d = plugin.store().get(p);
        Tuning t = plugin.tuning();

        if (!legion) {
            int cap = cap(d);
            // The map keeps insertion order, so the first matching entry is the oldest bound
            // thrall. With a cap of 3 and 3 bound, one is dismissed, leaving 2, and the spawn
            // brings the count back to 3.
            while (count(p) >= cap) {
                Thrall oldest = null;
                for (Thrall th : thralls.values()) {
                    if (th.owner.equals(p.getUniqueId()) && !th.legion) { oldest = th; break; }
                }
                // When the cap is 0 or below and no bound thrall remains, count stays at or above
                // the cap, so this break is what ends the loop.
                if (oldest == null) break;
                dismiss(oldest, false);
            }
        }

        World w = at.getWorld();
        // The spawn point is offset randomly by up to 0.6 on each horizontal axis and raised 1.2
        // blocks.
        Location loc = at.clone().add(ThreadLocalRandom.current().nextDouble(-0.6, 0.6), 1.2,
                ThreadLocalRandom.current().nextDouble(-0.6, 0.6));
        double health = t.flat(Skill.SOULBOUND, "thrall-health", 10.0);
        double dmg = t.flat(Skill.SOULBOUND, "thrall-damage", 4.0);
        // With the defaults, a legionnaire deals 4.0 × 1.5 = 6.0 damage.
        if (legion) dmg *= t.flat(Skill.LEGION, "damage-multiplier", 1.5);
        // dmg is reassigned above, so the spawn lambda needs this final copy.
        final double fdmg = dmg;

        // Bukkit runs this consumer before the vex is added to the world, so its name, tag, health
        // and damage are all in place when it appears.
        Vex v = w.spawn(loc, Vex.class, x -> {
            x.customName(Component.text(legion ? "Hollow Legionnaire" : "Thrall",
                    TextColor.color(0xC9B37E)));
            // A non-persistent vex is not saved with its chunk.
            x.setPersistent(false);
            // The owner's UUID under the imp key is how the targeting code recognises this vex as
            // a thrall.
            x.getPersistentDataContainer().set(plugin.targeting().impKey(),
                    PersistentDataType.STRING, p.getUniqueId().toString());
            AttributeInstance hp = x.getAttribute(Attribute.MAX_HEALTH);
            if (hp != null) hp.setBaseValue(health);
            // Max health is raised first because Bukkit rejects a health value above the maximum.
            x.setHealth(health);
            AttributeInstance ad = x.getAttribute(Attribute.ATTACK_DAMAGE);
            if (ad != null) ad.setBaseValue(fdmg);
        });

        // A positive lifeSeconds is used as given. Zero or less falls back to the Soulbound
        // thrall-seconds for the current tier, which is what kill-bound summons request by passing
        // 0.
        double life = lifeSeconds > 0 ? lifeSeconds
                : t.val(Skill.SOULBOUND, "thrall-seconds", d.tier(Skill.SOULBOUND));
        Thrall th = new Thrall(v.getUniqueId(), p.getUniqueId(), legion,
                System.currentTimeMillis() + (long) (life * 1000));
        thralls.put(v.getUniqueId(), th);

        w.spawnParticle(Particle.SOUL, loc, 14, 0.3, 0.4, 0.3, 0.03);
        w.playSound(loc, Sound.ENTITY_VEX_AMBIENT, 0.8f, 0.6f);
        return v;
    }

    private void dismiss(Thrall th, boolean quiet) {
        // The entry is dropped even when the vex is unloaded or invalid. The entity itself is
        // removed only if it is loaded and valid.
        thralls.remove(th.id);
        Entity e = Bukkit.getEntity(th.id);
        if (e != null && e.isValid()) {
            if (!quiet) e.getWorld().spawnParticle(Particle.SMOKE, e.getLocation(), 12, 0.3, 0.3, 0.3, 0.02);
            e.remove();
        }
    }

    // ---- events ------------------------------------------------------------------------------

    /** Removes a vex quietly, dropping it from the tracked thralls when it is one. */
    public void consume(Vex v) {
        Thrall th = thralls.get(v.getUniqueId());
        // A vex that is not tracked is still removed.
        if (th != null) dismiss(th, true);
        else if (v.isValid()) v.remove();
    }

    public void onThrallDied(Vex v) {
        // Removing the entry first means the tick never dismisses or bursts this thrall.
        Thrall th = thralls.remove(v.getUniqueId());
        if (th == null) return;
        Player owner = Bukkit.getPlayer(th.owner);
        Session s = owner == null ? null : plugin.forms().peek(owner);
        // A re-raise needs a legion thrall that has not been reborn yet, an owner who is still
        // live Hollow, and a legion that has not ended.
        if (th.legion && !th.reborn && live(s) && s.legionUntil > System.currentTimeMillis()) {
            // tier 3 re-raises a legionnaire once, for the rest of the legion
            if (plugin.store().get(owner).tier(Skill.LEGION) < 3) return;
            // The replacement lives for at least 2 s. If the legion ends in 800 ms, it still gets
            // 2000 ms.
            long left = Math.max(2000, s.legionUntil - System.currentTimeMillis());
            // The replacement is a legion summon, so it evicts nothing. summon can return null,
            // which this code handles.
            Vex again = summon(owner, v.getLocation(), true, left / 1000.0);
            Thrall nt = again == null ? null : thralls.get(again.getUniqueId());
            // The new entry is flagged reborn so it cannot rise again. It does not take over the
            // burst flag of the thrall that died.
            if (nt != null) nt.reborn = true;
        }
    }

    public void markBurst(Vex v) {
        Thrall th = thralls.get(v.getUniqueId());
        // A vex that is not tracked is ignored.
        if (th != null) th.burst = true;
    }

    public void mark(LivingEntity e, double seconds) {
        // A new mark replaces any earlier one, so marking again resets the expiry to now plus the
        // new seconds rather than extending it.
        marked.put(e.getUniqueId(), System.currentTimeMillis() + (long) (seconds * 1000));
        e.getWorld().spawnParticle(Particle.SOUL, e.getLocation().add(0, e.getHeight() + 0.4, 0),
                8, 0.2, 0.2, 0.2, 0.02);
    }

    public void focus(Player p, LivingEntity target) {
        focus.put(p.getUniqueId(), target.getUniqueId());
        // The focus is stored for later ticks and also applied straight away to every valid vex of
        // the owner, legion thralls included.
        for (Vex v : thrallsOf(p)) v.setTarget(target);
    }

    public void onDeath(LivingEntity victim, Player killer) {
        // Any existing mark is removed on every death, before the filters below run.
        boolean wasMarked = marked.remove(victim.getUniqueId()) != null;
        // Only Enemy victims count, and thralls themselves never do.
        if (!(victim instanceof Enemy) || plugin.targeting().isImp(victim)) return;
        Player who = killer;
        boolean byThrall = false;
        if (who == null) {
            // no player killer: credit the owner of the thrall that dealt the last blow
            if (!(victim.getLastDamageCause() instanceof EntityDamageByEntityEvent be)) return;
            Player owner = ownerOf(be.getDamager());
            if (owner == null) return;
            who = owner;
            byThrall = true;
        }
        Session s = plugin.forms().peek(who);
        if (!live(s)) return;
        Tuning t = plugin.tuning();
        PlayerData d = plugin.store().get(who);

        if (!byThrall) {
            // A minimum of 1 keeps the modulo defined. With per = 3, every third player kill binds
            // a thrall.
            int per = Math.max(1, (int) t.flat(Skill.SOULBOUND, "kills-per-thrall", 1.0));
            s.hollowPlayerKills++;
            if (s.hollowPlayerKills % per == 0) summon(who, victim.getLocation(), false, 0);
        } else {
            // With the default of 2, every second thrall kill gives 1 frenzy.
            int per = Math.max(1, (int) plugin.getConfig()
                    .getDouble("frenzy.hollow-sources.thrall-kills-per-frenzy", 2));
            s.hollowThrallKills++;
            if (s.hollowThrallKills % per == 0) plugin.skills().addFrenzy(who, 1);
        }

        // The marked-kill bonus applies to both player kills and thrall kills.
        if (wasMarked) {
            int gain = plugin.getConfig().getInt("frenzy.hollow-sources.marked-kill", 1);
            if (gain > 0) plugin.skills().addFrenzy(who, gain);
            // Bone Spear tier 2 branch 2: marked kills bind a thrall
            if (d.tier(Skill.BONE_SPEAR) >= 2 && d.choice(Skill.BONE_SPEAR) == 2)
                summon(who, victim.getLocation(), false, 0);
        }
    }

    // ---- ticking ----------------------------------------------------------------------------

    private void tick() {
        long now = System.currentTimeMillis();
        // Expired marks are pruned first, so the weighting and particles below see only live
        // marks.
        marked.values().removeIf(until -> until <= now);
        Tuning t = plugin.tuning();
        double aggro = t.flat(Skill.SOULBOUND, "aggro-radius", 8.0);
        double leash = t.flat(Skill.SOULBOUND, "leash-radius", 10.0);

        Iterator<Thrall> it = thralls.values().iterator();
        // dismiss removes entries from the map, so they are collected here and dismissed after the
        // loop to keep the iterator valid.
        List<Thrall> done = new ArrayList<>();
        while (it.hasNext()) {
            Thrall th = it.next();
            Player owner = Bukkit.getPlayer(th.owner);
            Entity ent = Bukkit.getEntity(th.id);
            Session s = owner == null ? null : plugin.forms().peek(owner);
            if (!(ent instanceof Vex v) || !v.isValid() || !live(s)
                    || owner.isDead() || !owner.getWorld().equals(v.getWorld())) {
                done.add(th);
                continue;
            }
            // Expiry is checked after validity. Both cases are dismissed, but only an expired
            // thrall can burst below.
            if (now >= th.expiresAt) { done.add(th); continue; }

            // focus: owner's explicit focus, else the nearest target — weighted 4x toward marks
            LivingEntity pick = null;
            UUID fid = focus.get(owner.getUniqueId());
            // An explicit focus holds only while the target is alive, still a valid target, and
            // within 30 blocks of the owner (compared squared, against 900).
            if (fid != null && Bukkit.getEntity(fid) instanceof LivingEntity f && f.isValid()
                    && !f.isDead() && plugin.targeting().isTarget(owner, f)
                    && f.getLocation().distanceSquared(owner.getLocation()) < 30 * 30) {
                pick = f;
            } else {
                double best = Double.MAX_VALUE;
                for (LivingEntity c : v.getWorld().getNearbyLivingEntities(v.getLocation(), 16)) {
                    if (!plugin.targeting().isTarget(owner, c)) continue;
                    // Dividing a squared distance by 4 halves the real distance. A marked mob 6
                    // blocks away scores 9, which beats an unmarked mob 4 blocks away at 16.
                    double dist = c.getLocation().distanceSquared(v.getLocation())
                            / (isMarked(c) ? 4.0 : 1.0);
                    if (dist < best) { best = dist; pick = c; }
                }
            }
            // A null pick clears any earlier target.
            v.setTarget(pick);
            // leash: without a target, follow the owner — too far and it teleports, past the leash it flies back
            if (pick == null) {
                double dist = v.getLocation().distance(owner.getLocation());
                // A vex more than 32 blocks away teleports 1.5 above the owner. Between the leash
                // and 32 blocks it gets a velocity of 0.45 toward that point.
                if (dist > 32) v.teleport(owner.getLocation().add(0, 1.5, 0));
                else if (dist > leash) {
                    Vector toward = owner.getLocation().add(0, 1.5, 0).toVector()
                            .subtract(v.getLocation().toVector());
                    v.setVelocity(toward.normalize().multiply(0.45));
                }
            }
            // pull up to three hostile mobs targeting the owner onto the thrall
            if (aggro > 0) {
                int pulled = 0;
                for (LivingEntity c : v.getWorld().getNearbyLivingEntities(v.getLocation(), aggro)) {
                    // At most 3 mobs are pulled per thrall on each tick.
                    if (pulled >= 3) break;
                    if (!(c instanceof Mob m) || !(c instanceof Enemy) || plugin.targeting().isImp(c))
                        continue;
                    // Only hostile mobs whose current target is the owner are switched onto this
                    // vex.
                    if (owner.equals(m.getTarget())) { m.setTarget(v); pulled++; }
                }
            }
        }
        for (Thrall th : done) {
            Entity ent = Bukkit.getEntity(th.id);
            // Only an expired thrall with a valid vex and an online owner bursts. Thralls dropped
            // for other reasons just vanish.
            if (th.burst && ent instanceof Vex v && v.isValid() && now >= th.expiresAt) {
                Player owner = Bukkit.getPlayer(th.owner);
                if (owner != null) legionBurst(owner, v.getLocation());
            }
            // Every collected entry is dismissed with smoke, whether or not it burst.
            dismiss(th, false);
        }

        // soul particle over marked mobs
        for (Map.Entry<UUID, Long> en : marked.entrySet()) {
            Entity e = Bukkit.getEntity(en.getKey());
            // Only marked mobs that are loaded and valid get the particle on each tick.
            if (e instanceof LivingEntity le && le.isValid())
                le.getWorld().spawnParticle(Particle.SOUL,
                        le.getLocation().add(0, le.getHeight() + 0.5, 0), 1, 0.1, 0.1, 0.1, 0.01);
        }
    }

    private void legionBurst(Player owner, Location at) {
        Tuning t = plugin.tuning();
        double radius = t.flat(Skill.LEGION, "burst-radius", 3.0);
        double dmg = t.flat(Skill.LEGION, "burst-damage", 4.0);
        World w = at.getWorld();
        w.spawnParticle(Particle.SOUL_FIRE_FLAME, at, 25, radius / 3, 0.4, radius / 3, 0.05);
        w.playSound(at, Sound.ENTITY_VEX_DEATH, 1.0f, 0.6f);
        // The burst damages every valid target within the radius and is credited to the owner as
        // Legion damage.
        for (LivingEntity e : w.getNearbyLivingEntities(at, radius)) {
            if (plugin.targeting().isTarget(owner, e)) plugin.skills().deal(owner, Skill.LEGION, e, dmg);
        }
    }

    // ---- lifecycle -----------------------------------------------------------------------------

    public void abort(Player p, Session s) {
        if (s != null) {
            // The legion timer and both kill counters are reset, so counting toward the next bound
            // thrall starts again from zero.
            s.legionUntil = 0;
            s.hollowThrallKills = 0;
            s.hollowPlayerKills = 0;
        }
        focus.remove(p.getUniqueId());
        // recall every thrall of this player
        List<Thrall> mine = new ArrayList<>();
        // Entries are collected first because dismiss changes the map.
        for (Thrall th : thralls.values()) if (th.owner.equals(p.getUniqueId())) mine.add(th);
        for (Thrall th : mine) dismiss(th, false);
    }

    public void clearAll() {
        // The values are copied for the same reason, and marks and focus are cleared as well.
        for (Thrall th : new ArrayList<>(thralls.values())) dismiss(th, true);
        marked.clear();
        focus.clear();
    }

    // ---- hud ---------------------------------------------------------------------------------

    public Component hudLine(Player p, Session s, long now) {
        if (!live(s)) return null;
        PlayerData d = plugin.store().get(p);
        int cap = cap(d);
        int n = count(p);
        Component line = Component.text("Thralls ", TextColor.color(0xC9B37E));
        // One slot is drawn per cap point and filled for each bound thrall. Legion thralls are not
        // counted, and bound thralls beyond the cap are not shown.
        for (int i = 0; i < cap; i++) {
            line = line.append(Component.text(i < n ? "◆ " : "◇ ",
                    i < n ? NamedTextColor.WHITE : NamedTextColor.DARK_GRAY));
        }
        if (s.legionUntil > now) {
            // The remaining legion time is rounded by %.0f, so 4600 ms shows as 5s.
            line = line.append(Component.text(String.format(Locale.ROOT, " LEGION %.0fs",
                    Math.max(0, (s.legionUntil - now) / 1000.0)), NamedTextColor.GOLD));
        }
        return line;
    }
}
