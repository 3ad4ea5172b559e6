package pelsato.fallen.form.ghoul;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.form.frostling.FrostEffects;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.Skill;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * The Contagion engine: Venom stacks on enemies, with one shared ticker that owns every pulse, expiry and
 * refresh, plus the plague clouds and rot fields. Damage-over-time is dealt by direct health math so the
 * damage cooldown can never swallow it.
 */
public final class VenomManager {

    static final Color GREEN = Color.fromRGB(0x7F, 0xA0, 0x2A);
    static final Color ROT = Color.fromRGB(0x4E, 0x69, 0x18);
    static final Particle.DustOptions VENOM_DUST = new Particle.DustOptions(GREEN, 1.1f);
    static final Particle.DustOptions ROT_DUST = new Particle.DustOptions(ROT, 1.3f);
    private static final TextColor HUD_GREEN = TextColor.color(0x7F, 0xA0, 0x2A);

    private final FallenPlugin plugin;
    /** Live venom records keyed by target uuid. */
    private final Map<UUID, Venom> records = new HashMap<>();
    /** Live ground fields (plague clouds and rot fields alike). */
    private final List<Field> fields = new ArrayList<>();
    /** Per-ghoul rot fields, oldest first, so the field cap evicts the oldest. */
    private final Map<UUID, Deque<Field>> rotFields = new HashMap<>();
    private BukkitTask task;
    /** The engine's own beat; every timestamp below is measured in ticks of this counter. */
    private long tick;
    /** Virulence gained per tick while Blight is active; re-read from tuning every tick. */
    private int blightVirulence = 2;

    public VenomManager(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    private boolean isGhoul(Player p) {
        Session s = plugin.forms().peek(p);
        // A Ghoul session whose effects are not yet applied does not count.
        return s != null && s.effectsApplied && s.form == Form.GHOUL;
    }

    private double tuned(Player p, String key) {
        return plugin.tuning().val(Skill.CONTAGION, key, plugin.store().get(p).tier(Skill.CONTAGION));
    }

    private void ensureTask() {
        if (task == null) {
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::run, 1L, 1L);
        }
    }

    /** Health-direct heal, capped at max health. */
    private void heal(Player p, double amount) {
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        // Dead players and non-positive amounts are never healed.
        if (max == null || amount <= 0 || p.isDead()) {
            return;
        }
        p.setHealth(Math.min(max.getValue(), p.getHealth() + amount));
    }

    /**
     * Shared slowness writer. Skips only when a stronger slow is already running for at least as long.
     */
    public static void slow(LivingEntity e, int ticks, int amplifier) {
        PotionEffect cur = e.getPotionEffect(PotionEffectType.SLOWNESS);
        // The existing effect is kept only when it is strictly stronger and lasts at least as
        // long. An equal amplifier is always rewritten, which refreshes its duration.
        if (cur != null && cur.getAmplifier() > amplifier && cur.getDuration() >= ticks) {
            return;
        }
        e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, amplifier, false, true, false));
    }

    /** Weakness writer; same never-clobber-a-stronger-debuff rule as slow. */
    private static void weaken(LivingEntity e, int ticks, int amplifier) {
        PotionEffect cur = e.getPotionEffect(PotionEffectType.WEAKNESS);
        if (cur != null && cur.getAmplifier() > amplifier && cur.getDuration() >= ticks) {
            return;
        }
        e.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, ticks, amplifier, false, true, false));
    }

    // ------------------------------------------------------------------ stacks

    /** @return the target's venom stacks, 0 when clean. */
    public int stacksOf(Entity e) {
        Venom v = e == null ? null : records.get(e.getUniqueId());
        return v == null ? 0 : v.stacks;
    }

    public boolean isPoisoned(Entity e) {
        return stacksOf(e) > 0;
    }

    /** Stack cap for this source at this target: wider inside their own active Blight radius. */
    private int capFor(Player src, LivingEntity target) {
        int cap = (int) tuned(src, "stack-cap");
        Session s = plugin.forms().peek(src);
        // Only the tier-2+ branch-1 Blight widens the cap, and only for targets within its radius
        // in the same world. Max means it can never lower the cap.
        if (s != null && s.blightUntil > System.currentTimeMillis()
            && s.blightTier >= 2 && s.blightChoice == 1 && s.blightRadius > 0
            && target.getWorld().equals(src.getWorld())
            && target.getLocation().distanceSquared(src.getLocation()) <= s.blightRadius * s.blightRadius) {
            cap = Math.max(cap, (int) plugin.tuning().flat(Skill.BLIGHT,
                "branch-a-stack-cap", 20));
        }
        return cap;
    }

    /**
     * Adds venom stacks from `src` to `target`; anything that is not a valid target stacks nothing.
     *
     * @param via    the skill to record as touching the target; null when the caller records on its own.
     * @return the target's total stacks after the add, 0 when nothing was added
     */
    public int addStacks(Player src, LivingEntity target, int n, Skill via) {
        if (n <= 0 || src == null || target == null || !src.isOnline() || !isGhoul(src)) {
            return 0;
        }
        if (!plugin.targeting().isTarget(src, target)) {
            return 0;
        }
        if (via != null) {
            plugin.skills().touch(src, via, target);
        }
        // The cap is at least 1, so a zero or negative tuning still lets one stack land.
        int cap = Math.max(1, capFor(src, target));
        // Seconds are converted to ticks, so 4.5 s becomes 90; the minimum is 1 tick.
        int duration = Math.max(1, (int) Math.round(tuned(src, "venom-seconds") * 20));
        Venom v = records.get(target.getUniqueId());
        if (v == null) {
            v = new Venom(src, target);
            v.stacks = Math.min(cap, n);
            // The interval is computed after stacks are set, so the first pulse already uses the
            // new count.
            v.nextPulse = tick + intervalTicks(src, v);
            records.put(target.getUniqueId(), v);
        } else {
            // The latest stacker becomes the source.
            v.source = src;
            // Stacks already above the cap are kept and never trimmed, and an add can only raise
            // stacks up to max(cap, current). With cap 10, 8 stacks plus 5 gives 10; with 14
            // stacks left from the wider Blight cap, plus 3 stays 14.
            v.stacks = Math.min(Math.max(cap, v.stacks), v.stacks + n);
            // A faster interval for more stacks must be able to shorten the already-scheduled pulse.
            v.nextPulse = Math.min(v.nextPulse, tick + intervalTicks(src, v));
        }
        // Every add refreshes the expiry to the full duration, so active stacking keeps venom
        // alive indefinitely.
        v.expireTick = tick + duration;
        ensureTask();
        target.getWorld().spawnParticle(Particle.DUST,
            target.getLocation().add(0, target.getHeight() * 0.6, 0), 4, 0.2, 0.3, 0.2, 0, VENOM_DUST);
        return v.stacks;
    }

    /** Melee hook: lands the tuned Fang stacks on the struck entity. */
    public void fangHit(Player p, LivingEntity victim) {
        int n = (int) tuned(p, "fang-stacks");
        if (n <= 0) {
            return;
        }
        addStacks(p, victim, n, null);
        victim.getWorld().playSound(victim.getLocation(), Sound.ENTITY_SPIDER_HURT, 0.5f, 1.4f);
    }

    // ------------------------------------------------------------------ pulses

    /** Pulse interval at the venom's current stacks, scaled while its Blight window is open. */
    private int intervalTicks(Player src, Venom v) {
        // The interval is the base minus per-stack time, floored at the minimum. For example, 2.0
        // − 0.1 × 5 = 1.5 s, and Blight's 0.5 multiplier makes it 0.75 s, which is 15 ticks. The
        // result is never below 1 tick.
        double sec = Math.max(tuned(src, "pulse-min-seconds"),
            tuned(src, "pulse-base-seconds") - tuned(src, "pulse-per-stack") * v.stacks);
        if (tick < v.blightUntil) {
            sec *= plugin.tuning().flat(Skill.BLIGHT, "pulse-multiplier", 0.5);
        }
        return Math.max(1, (int) Math.round(sec * 20));
    }

    /** The slow ramp: +virulence-step per virulence-step-seconds of Venom life, capped. */
    private double virulenceBonus(Player src, Venom v) {
        // Virulence is counted in ticks, so the step length is too. The floor of 1 keeps a zero
        // step from dividing by zero. With a 2 s step (40 ticks), 130 virulence gives 3 steps; at
        // 0.1 per step that is +0.3, capped at virulence-max.
        double stepTicks = Math.max(1, tuned(src, "virulence-step-seconds") * 20.0);
        int steps = (int) Math.floor(v.virulence / stepTicks);
        return Math.min(tuned(src, "virulence-max"), steps * tuned(src, "virulence-step"));
    }

    /** The Contagion ticker; cancels itself once nothing is left to tick. */
    private void run() {
        tick++;
        // Values are rounded and floored at 1, so Blight always grows virulence at least as fast
        // as normal.
        blightVirulence = (int) Math.max(1, Math.round(
            plugin.tuning().flat(Skill.BLIGHT, "virulence-multiplier", 2.0)));
        if (!records.isEmpty()) {
            // The loop walks a copy because step removes records and passOn adds new ones while it
            // runs. Records created during this pass are first stepped on the next tick.
            for (Venom v : new ArrayList<>(records.values())) {
                step(v);
            }
        }
        if (!fields.isEmpty()) {
            for (Field f : new ArrayList<>(fields)) {
                stepField(f);
            }
        }
        // The ticker stops when idle; ensureTask restarts it on the next add or field.
        if (records.isEmpty() && fields.isEmpty() && task != null) {
            task.cancel();
            task = null;
        }
    }

    private void step(Venom v) {
        LivingEntity t = v.target;
        Player src = v.source;
        // The snapshot can hold a record that was removed or replaced earlier this tick, for
        // example by a finishing pulse's death hook or by abort; such stale records are skipped.
        if (records.get(t.getUniqueId()) != v) {
            return;
        }
        if (!t.isValid() || t.isDead() || !src.isOnline() || !isGhoul(src) || tick >= v.expireTick) {
            records.remove(t.getUniqueId());
            return;
        }
        // Virulence grows faster while the Blight window is open.
        v.virulence += tick < v.blightUntil ? blightVirulence : 1L;
        // Pestilence spread frontier: tainted targets keep passing the venom along once a second.
        if (v.spreadUntil > tick && tick >= v.spreadNext) {
            // The next pass is scheduled before passing on, one second later.
            v.spreadNext = tick + 20L;
            passOn(v);
        }
        if (tick >= v.nextPulse) {
            pulse(v);
        }
    }

    /** One damage pulse, dealt by direct health math so the damage cooldown cannot swallow it. */
    private void pulse(Venom v) {
        Player src = v.source;
        LivingEntity t = v.target;
        // The next pulse is scheduled before any early return, so dummies and finishing pulses
        // still advance the clock.
        v.nextPulse = tick + intervalTicks(src, v);
        double flat = v.stacks * tuned(src, "stack-damage");
        double pct = 0.0;
        AttributeInstance mh = t.getAttribute(Attribute.MAX_HEALTH);
        if (mh != null) {
            // The percent part is capped as an absolute amount. For example, 3 stacks × 0.01 × 40
            // max health = 1.2, unless percent-cap is lower.
            pct = Math.min(tuned(src, "percent-cap"),
                v.stacks * tuned(src, "percent-max-health") * mh.getValue());
        }
        // For example, 3 stacks at 0.5 gives 1.5 flat, the percent part adds 1.2, and a 0.3 bonus
        // gives 2.7 × 1.3 = 3.51.
        double dmg = (flat + pct) * (1.0 + virulenceBonus(src, v));
        double resist = tuned(src, "undead-resist");
        if (resist > 0 && plugin.getConfig().getStringList("skills.contagion.undead-types")
            .contains(t.getType().getKey().getKey())) {
            dmg *= Math.max(0.0, 1.0 - resist);
        }
        t.getWorld().spawnParticle(Particle.DUST, t.getLocation().add(0, t.getHeight() * 0.5, 0),
            3 + Math.min(6, v.stacks), 0.2, 0.3, 0.2, 0, VENOM_DUST);
        // Dummies keep their venom layer but never take damage.
        if (plugin.dummies().isDummy(t)) {
            return;
        }
        double hp = t.getHealth();
        if (hp - dmg <= 0) {
            // A finishing pulse goes through the skill damage path so the kill is attributed to the source.
            plugin.skills().dealQuiet(src, t, hp + 1000.0);
            // The record is dropped here only when the target really died. If the death hook
            // already ran, this removal finds nothing.
            if (t.isDead() || !t.isValid()) {
                records.remove(t.getUniqueId());
            }
            return;
        }
        t.setHealth(hp - dmg);
        // Feast healing happens only on non-lethal pulses; a finishing pulse returns above.
        if (v.stacks >= (int) tuned(src, "feast-min-stacks")) {
            feast(src, tuned(src, "feast-heal"));
        }
    }

    /** Pulse healing, limited by a per-second feast budget kept on the session. */
    private void feast(Player src, double amount) {
        Session s = plugin.forms().peek(src);
        if (s == null || amount <= 0) {
            return;
        }
        long ms = System.currentTimeMillis();
        // The budget uses a fixed wall-clock window that restarts once 1000 ms have passed since
        // it opened. With a max of 2 and a feast-heal of 0.75, the third pulse in a window heals
        // 0.5 and the fourth heals nothing.
        if (ms - s.feastWindowAt >= 1000L) {
            s.feastWindowAt = ms;
            s.feastHealed = 0.0;
        }
        double h = Math.min(amount, tuned(src, "feast-max-per-second") - s.feastHealed);
        if (h <= 0) {
            return;
        }
        s.feastHealed += h;
        heal(src, h);
    }

    // ------------------------------------------------------------------ death

    /**
     * The death hook: kill heals, Frenzy for a stacked kill, and past the threshold a rot field blooms.
     * Attribution reads the venom source, else the killer.
     */
    public void onDeath(LivingEntity victim, Player killer) {
        // The record is removed before the enemy filter, so non-enemy victims never leave a record
        // behind.
        Venom v = records.remove(victim.getUniqueId());
        // Enemy mobs only; imps never feed the Ghoul.
        if (!(victim instanceof Enemy) || plugin.targeting().isImp(victim)) {
            return;
        }
        // Credit goes to the venom's latest stacker, even when another player landed the kill.
        Player owner = v != null ? v.source : killer;
        if (owner == null || !owner.isOnline() || !isGhoul(owner)) {
            return;
        }
        Session s = plugin.forms().peek(owner);
        long ms = System.currentTimeMillis();
        // This uses the session's wall-clock Blight window, not the per-record tick window.
        boolean inBlight3 = s != null && s.blightUntil > ms && s.blightTier >= 3 && s.blightRadius > 0
            && victim.getWorld().equals(owner.getWorld())
            && victim.getLocation().distanceSquared(owner.getLocation()) <= s.blightRadius * s.blightRadius;
        // A venomed kill heals the source; Frenzy only when the source is also the killer.
        if (v != null && v.stacks > 0) {
            heal(owner, tuned(owner, "feast-kill-heal"));
            owner.getWorld().spawnParticle(Particle.HEART,
                owner.getLocation().add(0, 1.8, 0), 1, 0.3, 0.1, 0.3, 0);
            FileConfiguration cfg = plugin.getConfig();
            if (killer != null && killer.equals(owner)
                && v.stacks >= cfg.getInt("frenzy.ghoul-sources.stacked-kill-min-stacks", 5)) {
                int gain = cfg.getInt("frenzy.ghoul-sources.stacked-kill", 1);
                if (gain > 0) {
                    plugin.skills().addFrenzy(owner, gain);
                }
            }
        }
        if (inBlight3) {
            heal(owner, plugin.tuning().flat(Skill.BLIGHT, "kill-heal", 2.0));
        }
        // Rot field triggers: past the stack threshold, a carrier's death, or a kill inside a tier-3 Blight.
        boolean rot = v != null && (v.stacks >= (int) tuned(owner, "rot-min-stacks") || v.carrier);
        if (rot || inBlight3) {
            rotField(owner, victim.getLocation());
        }
    }

    // ------------------------------------------------------------------ fields

    /** A rot field in the owner's own list: at the cap, the owner's oldest is evicted. */
    private void rotField(Player owner, Location at) {
        int ticks = (int) Math.round(tuned(owner, "rot-field-seconds") * 20);
        int max = Math.max(1, (int) tuned(owner, "rot-field-max"));
        Deque<Field> mine = rotFields.computeIfAbsent(owner.getUniqueId(), k -> new ArrayDeque<>());
        // This is a loop rather than a single eviction, so a lowered rot-field-max trims several
        // old fields at once. Evicted fields leave the shared list too.
        while (mine.size() >= max) {
            Field old = mine.pollFirst();
            fields.remove(old);
        }
        Location center = FrostEffects.ground(at).add(0, 0.1, 0);
        Field f = new Field(owner, center, tuned(owner, "rot-field-radius"), tick + ticks, true, false);
        // The first stack lands half a second after placement; later ones come every 20 ticks.
        f.nextStack = tick + 10L;
        mine.addLast(f);
        fields.add(f);
        ensureTask();
        World w = center.getWorld();
        w.playSound(center, Sound.ENTITY_ZOMBIE_VILLAGER_CURE, 0.5f, 0.6f);
        w.spawnParticle(Particle.DUST, center.clone().add(0, 0.4, 0), 24, f.radius * 0.4, 0.3, f.radius * 0.4,
            0, ROT_DUST);
    }

    /** A plague cloud: stacks venom on targets inside once a second, optionally with Weakness. */
    public void field(Player owner, Location center, double radius, int ticks, boolean weakness) {
        if (owner == null || ticks <= 0) {
            return;
        }
        Field f = new Field(owner, center.clone(), radius, tick + ticks, false, weakness);
        f.nextStack = tick + 10L;
        fields.add(f);
        ensureTask();
    }

    private void removeField(Field f) {
        fields.remove(f);
        if (!f.rot) {
            return;
        }
        Deque<Field> mine = rotFields.get(f.owner.getUniqueId());
        if (mine == null) {
            return;
        }
        mine.remove(f);
        if (mine.isEmpty()) {
            rotFields.remove(f.owner.getUniqueId());
        }
    }

    private void stepField(Field f) {
        Player owner = f.owner;
        World w = f.center.getWorld();
        if (w == null || tick >= f.endTick || !owner.isOnline() || !isGhoul(owner)) {
            removeField(f);
            return;
        }
        // Outlines are drawn every 4 ticks, while expiry and stacking are still checked every
        // tick.
        if (tick % 4L == 0L) {
            drawField(f, w);
        }
        if (tick < f.nextStack) {
            return;
        }
        f.nextStack = tick + 20L;
        double r2 = f.radius * f.radius;
        // The box query is vertically limited to 2.5 blocks, and the check below narrows it to a
        // true circle on the horizontal plane.
        for (LivingEntity e : w.getNearbyLivingEntities(f.center, f.radius, 2.5, f.radius)) {
            double dx = e.getLocation().getX() - f.center.getX();
            double dz = e.getLocation().getZ() - f.center.getZ();
            if (dx * dx + dz * dz > r2 || !plugin.targeting().isTarget(owner, e)) {
                continue;
            }
            addStacks(owner, e, 1, null);
            if (f.weakness) {
                weaken(e, 40, 0);
            }
        }
    }

    private void drawField(Field f, World w) {
        int n = Math.max(12, (int) (f.radius * 5));
        double spin = tick * 0.04;
        Particle.DustOptions opt = f.rot ? ROT_DUST : VENOM_DUST;
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n + spin;
            w.spawnParticle(Particle.DUST,
                f.center.clone().add(Math.cos(a) * f.radius, 0.15, Math.sin(a) * f.radius),
                1, 0, 0, 0, 0, opt);
        }
        w.spawnParticle(Particle.DUST, f.center.clone().add(0, 0.4, 0), 4,
            f.radius * 0.4, 0.3, f.radius * 0.4, 0, opt);
    }

    // ------------------------------------------------------------------ pestilence

    /**
     * The spread itself: copies the origin's stacks (all of them, or half rounded up) plus a bonus onto
     * every targetable entity in the radius. Newly tainted targets inherit the origin's venom clock.
     *
     * @return how many targets were reached
     */
    public int pestilence(Player src, LivingEntity origin, double radius, boolean all, int bonus,
                          boolean carrier, int passTicks) {
        Venom o = records.get(origin.getUniqueId());
        if (o == null) {
            return 0;
        }
        // Half rounds up, so 5 gives 3 and 1 gives 1.
        int copy = all ? o.stacks : (o.stacks + 1) / 2;
        int reached = 0;
        Location from = origin.getEyeLocation();
        for (LivingEntity e : origin.getWorld().getNearbyLivingEntities(
                origin.getLocation(), radius)) {
            if (e.equals(origin) || !plugin.targeting().isTarget(src, e)) {
                continue;
            }
            // This must be read before addStacks, because addStacks creates the record.
            boolean fresh = !records.containsKey(e.getUniqueId());
            // Targets that gained nothing, for example because the source is no longer a Ghoul,
            // are not counted and get no spread state.
            if (addStacks(src, e, copy + Math.max(0, bonus), Skill.PESTILENCE) <= 0) {
                continue;
            }
            Venom t = records.get(e.getUniqueId());
            if (t == null) {
                continue;
            }
            if (fresh) {
                // The inherited clock, written once at tainting.
                t.expireTick = o.expireTick;
                // The next pulse is never earlier than the next tick, even when the origin's pulse
                // is already due.
                t.nextPulse = Math.max(tick + 1L, o.nextPulse);
            }
            if (carrier) {
                t.carrier = true;
            }
            if (passTicks > 0) {
                // For passTicks, the tainted target keeps passing the venom on.
                t.spreadUntil = tick + passTicks;
                t.spreadNext = tick + 20L;
            }
            line(from, e.getEyeLocation());
            reached++;
        }
        return reached;
    }

    /** Pestilence pass: one stack along to targets near an already-tainted one. */
    private void passOn(Venom v) {
        double r = plugin.tuning().flat(Skill.PESTILENCE, "pass-radius", 4.0);
        for (LivingEntity e : v.target.getWorld().getNearbyLivingEntities(v.target.getLocation(), r)) {
            if (e.equals(v.target) || !plugin.targeting().isTarget(v.source, e)) {
                continue;
            }
            addStacks(v.source, e, 1, null);
        }
    }

    private static void line(Location a, Location b) {
        Vector v = b.toVector().subtract(a.toVector());
        double len = v.length();
        // Very short lines draw nothing, which also keeps a zero-length vector from being
        // normalized.
        if (len < 0.1) {
            return;
        }
        v.normalize();
        // One particle every half block; a is cloned, never moved.
        for (double s = 0; s < len; s += 0.5) {
            a.getWorld().spawnParticle(Particle.DUST, a.clone().add(v.clone().multiply(s)),
                1, 0, 0, 0, 0, VENOM_DUST);
        }
    }

    // ------------------------------------------------------------------ blight hook

    /**
     * The Blight hook: optionally adds a stack, then opens a grace window on the target's venom record
     * from this source, which scales its pulse interval and speeds its virulence.
     */
    public void blightTouch(Player src, LivingEntity target, boolean addStack, int graceTicks) {
        if (addStack) {
            addStacks(src, target, 1, null);
        }
        Venom v = records.get(target.getUniqueId());
        // The grace window only opens on a record whose current source is this player; venom last
        // stacked by someone else is left alone.
        if (v == null || !v.source.equals(src)) {
            return;
        }
        v.blightUntil = tick + graceTicks;
        // As in addStacks, the shorter interval may pull the next pulse earlier but never pushes
        // it later.
        v.nextPulse = Math.min(v.nextPulse, tick + intervalTicks(src, v));
    }

    /** Drops one player's records and fields and clears their Blight state on the session. */
    public void abort(Player p, Session s) {
        // The ticker is not cancelled here; it stops itself once nothing is left.
        records.values().removeIf(v -> v.source.equals(p));
        fields.removeIf(f -> f.owner.equals(p));
        rotFields.remove(p.getUniqueId());
        if (s != null) {
            s.blightUntil = 0L;
            s.blightRadius = 0.0;
        }
    }

    // ------------------------------------------------------------------ hud

    /** HUD line: the live BLIGHT countdown, else the looked-at target's venom stacks. */
    public Component hudLine(Player p, Session s, long now) {
        if (s == null || !s.effectsApplied || s.form != Form.GHOUL) {
            return null;
        }
        if (s.blightUntil > now) {
            // Milliseconds are shown as tenths of a second; 2340 ms left shows "2.3s".
            double left = Math.max(0.0, (s.blightUntil - now) / 1000.0);
            return Component.text("BLIGHT ", HUD_GREEN)
                .append(Component.text(String.format(Locale.ROOT, "%.1fs", left), NamedTextColor.WHITE));
        }
        Entity looked = p.getTargetEntity(20);
        if (looked == null) {
            return null;
        }
        Venom v = records.get(looked.getUniqueId());
        if (v == null || v.stacks <= 0) {
            return null;
        }
        // The bonus is shown as a whole percent from the source's tuning, so 0.3 shows +30%.
        long bonus = Math.round(virulenceBonus(v.source, v) * 100);
        return Component.text("Venom x" + v.stacks, HUD_GREEN)
            .append(Component.text("  Virulence +" + bonus + "%", NamedTextColor.GRAY));
    }

    // ------------------------------------------------------------------ records

    private static final class Venom {
        /** Latest stacker: the kill credit, the virulence owner and the spread source. */
        Player source;
        final LivingEntity target;
        int stacks;
        long expireTick;
        long nextPulse;
        /** Venom life in ticks; grows by blightVirulence per tick inside the Blight window. */
        long virulence;
        /** Blight grace window end tick. */
        long blightUntil;
        /** Carrier mode: this target's death blooms rot regardless of stacks. */
        boolean carrier;
        /** Spread frontier: the target passes the venom along once a second until here. */
        long spreadUntil;
        long spreadNext;

        Venom(Player source, LivingEntity target) {
            this.source = source;
            this.target = target;
        }
    }

    private static final class Field {
        final Player owner;
        final Location center;
        final double radius;
        final long endTick;
        final boolean rot;
        final boolean weakness;
        long nextStack;

        Field(Player owner, Location center, double radius, long endTick, boolean rot, boolean weakness) {
            this.owner = owner;
            this.center = center;
            this.radius = radius;
            this.endTick = endTick;
            this.rot = rot;
            this.weakness = weakness;
        }
    }
}
