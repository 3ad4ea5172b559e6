package pelsato.fallen.skill;

import java.util.EnumMap;
import java.util.Locale;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.api.RestrictionProvider;
import pelsato.fallen.api.SkillCastEvent;
import pelsato.fallen.core.Msg;
import pelsato.fallen.core.Session;
import pelsato.fallen.form.FormModule;
import pelsato.fallen.form.draugr.DraugrManager;
import pelsato.fallen.form.draugr.DraugrModule;
import pelsato.fallen.form.fiend.CataclysmSkill;
import pelsato.fallen.form.fiend.FiendModule;
import pelsato.fallen.form.fiend.HexboltSkill;
import pelsato.fallen.form.fiend.InfernalOrb;
import pelsato.fallen.form.frostling.FrostlingModule;
import pelsato.fallen.form.ghoul.GhoulModule;
import pelsato.fallen.form.ghoul.VenomManager;
import pelsato.fallen.form.hollow.HollowManager;
import pelsato.fallen.form.hollow.HollowModule;
import pelsato.fallen.form.lycan.BleedManager;
import pelsato.fallen.form.lycan.BloodMoonSkill;
import pelsato.fallen.form.lycan.HowlSkill;
import pelsato.fallen.form.lycan.LycanModule;
import pelsato.fallen.form.wraith.WraithManager;
import pelsato.fallen.form.wraith.WraithModule;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public final class SkillManager {

    private final FallenPlugin plugin;

    private final EnumMap<Skill, ActiveSkill> executors = new EnumMap<>(Skill.class);

    private boolean dealing;

    private final EnumMap<Form, FormModule> modules = new EnumMap<>(Form.class);
    private LycanModule lycan;
    private FiendModule fiend;
    private WraithModule wraith;
    private DraugrModule draugr;
    private HollowModule hollow;
    private GhoulModule ghoul;

    public SkillManager(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    //  Lifecycle

    public void start() {
        lycan = new LycanModule(plugin);
        fiend = new FiendModule(plugin);
        wraith = new WraithModule(plugin);
        draugr = new DraugrModule(plugin);
        hollow = new HollowModule(plugin);
        ghoul = new GhoulModule(plugin);
        // Each module registers its skills into executors while starting; FrostlingModule has no
        // field of its own and is reached only through modules.
        for (FormModule m : new FormModule[]{lycan, fiend, new FrostlingModule(plugin),
                wraith, draugr, hollow, ghoul}) {
            modules.put(m.form(), m);
            m.start(executors);
        }
        // Starts after a 10-tick delay and repeats every 4 ticks, five times a second at 20 ticks
        // per second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::hud, 10L, 4L);
    }

    //  Services (delegated to module instances)

    /**
     * True while this manager is applying damage on a caster's behalf.
     */
    public boolean isDealing() {
        return dealing;
    }

    /**
     * The service getters read module fields set in start(), so they need start() to have run.
     */
    public BloodMoonSkill bloodMoon() {
        return lycan.bloodMoon();
    }

    public HowlSkill howl() {
        return lycan.howl();
    }

    public CataclysmSkill cataclysm() {
        return fiend.cataclysm();
    }

    public HexboltSkill hexbolt() {
        return fiend.hexbolt();
    }

    public InfernalOrb orb() {
        return fiend.orb();
    }

    public BleedManager bleed() {
        return lycan.bleed();
    }

    public WraithManager wraith() {
        return wraith.manager();
    }

    public DraugrManager draugr() {
        return draugr.manager();
    }

    public HollowManager hollow() {
        return hollow.manager();
    }

    public VenomManager venom() {
        return ghoul.venom();
    }

    public FormModule module(Form f) {
        return modules.get(f);
    }

    private FormModule mod(Form f) {
        return modules.get(f);
    }

    public boolean isUltimate(Skill sk) {
        return plugin.getConfig().getBoolean("skills." + sk.id() + ".ultimate", false);
    }

    /**
     * Deal skill damage on behalf of {@code caster}. See {@link #dealing}.
     */
    public void deal(Player caster, Skill skill, LivingEntity target, double amount) {
        touch(caster, skill, target);
        // A howl mark raises the damage the target takes.
        amount *= howl().markMultiplier(caster, target);
        // The flag is up only during the synchronous damage call, so listeners reacting to this
        // hit can tell it came from a skill; the finally clears it even if damage throws.
        dealing = true;
        try {
            target.damage(amount, caster);
        } finally {
            dealing = false;
        }
        // Only non-passive skill hits on a tracked target show damage numbers and stagger.
        if (plugin.targeting().isTarget(caster, target) && !skill.isPassive()) {
            plugin.stagger().damageNumber(caster, target, amount, NamedTextColor.GOLD, true);
            // Hits below stagger.skill-min-damage (default 3.0) still show a number but add no
            // poise damage.
            if (amount >= plugin.getConfig().getDouble("stagger.skill-min-damage", 3.0)) {
                plugin.stagger().hit(caster, target, plugin.stagger().skillPoise(skill));
            }
        }
    }

    public void touch(Player caster, Skill skill, Entity target) {
        if (plugin.dummies().isDummy(target)) {
            plugin.dummies().notifyHit(caster, skill);
        }
    }

    // Skill mode

    private boolean usable(Player p, Session s) {
        // A cast, toggle or HUD pass needs an applied monster form on a living player who is not a
        // spectator.
        return s != null && s.effectsApplied && s.form.isMonster()
                && !p.isDead() && p.getGameMode() != GameMode.SPECTATOR;
    }

    /**
     * Toggle skill mode, rate-limited by {@code controls.toggle-cooldown-ms}.
     */
    public void toggleSkillMode(Player p) {
        Session s = plugin.forms().peek(p);
        if (!usable(p, s)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - s.toggleAt < plugin.getConfig().getLong("controls.toggle-cooldown-ms", 400L)) {
            return;
        }
        s.toggleAt = now;
        plugin.hotbar().toggle(p, s);
    }

    public void exitSkillMode(Player p, Session s) {
        plugin.hotbar().exit(p, s, true);
    }

    // Casting

    /**
     * @return true when an add-on restricts casting for this player. Asked once per cast attempt.
     */
    private boolean isRestricted(Player p) {
        RestrictionProvider rp = plugin.api().restrictions();
        // With no provider installed, casting is never restricted.
        return rp != null && rp.isCastingRestricted(p);
    }

    /**
     * Readiness of a skill slot.
     */
    public enum State {READY, COOLDOWN, LOCKED}

    /**
     * Full status of one skill: the readiness state, the recharge timer, a short reason note, and
     * the ultimate flag. {@link #signature()} buckets the countdown to whole seconds so callers can
     * detect display-relevant change without flickering every tick.
     */
    public record SlotStatus(State state, double remaining, String note, boolean ultimate) {
        String signature() {
            // The countdown is rounded up to whole seconds, so 2.3 s and 2.9 s give the same
            // signature.
            return state + "|" + (int) Math.ceil(remaining) + "|" + note + "|" + ultimate;
        }
    }

    /**
     * Derive the status of {@code sk} for the player's current session: charges, the recharge
     * countdown, and a short reason note, with the session's {@link FormModule} free to override
     * it. Refreshes the charge bookkeeping in {@link #refresh} as a side effect.
     */
    public SlotStatus slotStatus(Player p, Session s, PlayerData d, Skill sk, long now) {
        if (sk == null) {
            return new SlotStatus(State.LOCKED, 0, "Nothing here", false);
        }
        boolean ult = isUltimate(sk);
        int tier = d.tier(sk);
        int max = plugin.tuning().maxCharges(sk, tier);
        Session.Cd cd = s.cd(sk);
        refresh(cd, max, cooldownMs(s, sk, tier, now), now);

        // A skill with a charge back is ready to cast: if it was spent to zero, ping the rising
        // edge so the player notices the recharge.
        if (cd.charges > 0 && !cd.held) {
            if (cd.wasEmpty) {
                cd.wasEmpty = false;
                if (plugin.getConfig().getBoolean("feedback.ready-ping", true)) {
                    p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.35f,
                            ult ? 1.9f : 1.5f);
                }
            }
        } else {
            cd.wasEmpty = true;
        }

        // Form-specific override takes priority; the fallbacks below cover the rest.
        FormModule fm = mod(s.form);
        if (fm != null) {
            // A non-null status from the module replaces every fallback below, including the
            // recharge and Frenzy checks.
            SlotStatus override = fm.slotStatus(sk, s, cd, now, ult);
            if (override != null) {
                return override;
            }
        }

        // A held skill has zero charges but reports as active rather than recharging, as in tryCast.
        if (cd.held) {
            return new SlotStatus(State.COOLDOWN, 0, "Active", ult);
        }
        // Recharge is checked before the Frenzy gate, so an empty ultimate shows its countdown
        // rather than "Needs full Frenzy".
        if (cd.charges <= 0) {
            double rem = Math.max(0, (cd.rechargeEndMs - now) / 1000.0);
            return new SlotStatus(State.COOLDOWN, rem,
                    String.format(Locale.ROOT, "Recharging %.0fs", Math.ceil(rem)), ult);
        }
        if (ult && frenzyNow(s, now) < frenzyMax()) {
            return new SlotStatus(State.LOCKED, 0, "Needs full Frenzy", true);
        }
        String note = max > 1 ? "Ready x" + cd.charges : "Ready";
        // While Ember Step is active, the slot advertises the recast.
        if (sk == Skill.HELLCIRCLE && s.emberStepUntil > now) {
            note = "Recast: Ember Step";
        }
        return new SlotStatus(State.READY, 0, note, ult);
    }

    public void tryCast(Player p, int slot) {
        Session s = plugin.forms().session(p);
        if (!usable(p, s)) {
            return;
        }
        PlayerData d = plugin.store().get(p);
        long now = System.currentTimeMillis();

        Skill sk = Skill.active(s.form, slot);
        if (sk == null) {
            p.sendActionBar(plugin.msg().raw("skill-empty"));
            return;
        }

        // Order matters: restriction and the empty slot give feedback, the global cooldown drops
        // spam silently, and only then may a channel or the module consume the press.
        if (isRestricted(p)) {
            p.sendActionBar(plugin.msg().raw("skill-restricted"));
            return;
        }

        if (now < s.globalCdEnd) {
            return; // input spam filter — silent.
        }
        // A channeled cast must finish before anything else happens.
        if (s.channelUntil > now || s.hexChargeUntil > now) {
            p.sendActionBar(plugin.msg().raw("skill-channeling"));
            return;
        }

        // The form module may consume the press first.
        FormModule castMod = mod(s.form);
        if (castMod != null && castMod.preCast(p, s, sk, now)) {
            return;
        }

        int tier = d.tier(sk);

        // Ultimate gate: needs full Frenzy.
        if (isUltimate(sk) && frenzyNow(s, now) < frenzyMax()) {
            p.sendActionBar(plugin.msg().raw("skill-needs-frenzy"));
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
            return;
        }

        int max = plugin.tuning().maxCharges(sk, tier);
        long cdMs = cooldownMs(s, sk, tier, now);
        Session.Cd cd = s.cd(sk);
        refresh(cd, max, cdMs, now);
        if (cd.charges <= 0) {
            // A held skill has zero charges but reports as active rather than recharging.
            if (cd.held) {
                p.sendActionBar(plugin.msg().raw("skill-active", Msg.t("skill", sk.display())));
                return;
            }
            double rem = Math.max(0, (cd.rechargeEndMs - now) / 1000.0);
            p.sendActionBar(plugin.msg().raw("skill-recharging", Msg.t("skill", sk.display()),
                    Msg.t("time", String.format(Locale.ROOT, "%.1f", rem))));
            return;
        }

        // The event fires before anything is spent, so a cancelled cast costs neither a charge nor
        // the global cooldown.
        SkillCastEvent ev = new SkillCastEvent(p, sk, tier);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) {
            return;
        }

        // A charge is spent immediately. If the pool was full, the recharge timer starts now;
        // with charges still banked it is already running (FIFO), anchored by refresh().
        cd.charges--;
        // After refresh() an end time of 0 means the pool was full, so only the first spend from a
        // full pool starts a timer.
        if (cd.rechargeEndMs == 0L) {
            cd.rechargeEndMs = now + cdMs;
        }
        // xpCooldown divides by this to draw the recharge progress of the last cast skill.
        cd.lastCdMs = cdMs;
        s.globalCdEnd = now + plugin.getConfig().getLong("controls.global-cooldown-ms", 250L);
        s.lastCast = sk;

        // Frenzy is handed to the skill through a ticket holding the current value.
        FrenzyTicket ticket = new FrenzyTicket(this, p, frenzyNow(s, now));
        // Every active skill reachable from a slot must have been registered in executors by some
        // module's start().
        executors.get(sk).cast(p, d, tier, d.choice(sk), ticket);

        plugin.milestones().grant(p, "use_skill_" + slot);

        // Refresh immediately so the timer shows without waiting for the 4-tick HUD.
        if (s.skillMode) {
            plugin.hotbar().refresh(p, s, now);
        }
    }

    private long cooldownMs(Session s, Skill sk, int tier, long now) {
        // Configured seconds times the module multiplier, truncated to milliseconds. Example: 8.5
        // s times 0.8 gives 6800 ms.
        double v = plugin.tuning().val(sk, "cooldown", tier);
        FormModule fm = s != null ? mod(s.form) : null;
        if (fm != null) {
            v *= fm.cooldownMultiplier(s, sk, now);
        }
        return (long) (v * 1000);
    }

    /**
     * Enter a held (channel/hold) state: the skill is unavailable until {@link #releaseHold}.
     */
    public void holdCooldown(Player p, Skill sk) {
        Session s = plugin.forms().peek(p);
        if (s == null) {
            return;
        }
        Session.Cd cd = s.cd(sk);
        cd.held = true;
        cd.charges = 0;
        // Keeps the slot empty with an end time far in the future; the value is well below
        // Long.MAX_VALUE, so adding a cooldown to it cannot overflow.
        cd.rechargeEndMs = Long.MAX_VALUE / 4;
    }

    /**
     * Release a held skill: leave it empty and start the recharge timer.
     */
    public void releaseHold(Player p, Session s, Skill sk) {
        if (s == null) {
            return;
        }
        Session.Cd cd = s.cd(sk);
        if (!cd.held) {
            return;
        }
        long now = System.currentTimeMillis();
        int tier = plugin.store().get(p).tier(sk);
        long cdMs = cooldownMs(s, sk, tier, now);
        cd.held = false;
        cd.charges = 0;
        cd.rechargeEndMs = now + cdMs;
        cd.lastCdMs = cdMs;
    }

    /**
     * Drop transient root/Ember Step/exhaustion state; every module aborts its own states too.
     */
    public void endTransientStates(Player p, Session s) {
        if (s == null) {
            return;
        }
        // Gorge is cleared first, then every module aborts its own states, then the shared session
        // timers are zeroed.
        plugin.passives().clearGorge(p, s);
        for (FormModule m : modules.values()) {
            m.abort(p, s);
        }
        s.rootUntil = 0;
        s.emberStepUntil = 0;
        s.emberStepCenter = null;
        s.exhaustedUntil = 0;
    }

    /**
     * Recharge one skill's pool. Charges refill FIFO with one timer running against the head
     * charge: a spend anchors a fresh timer if none runs, completions roll onto the next charge
     * seamlessly, and a full pool never holds leftover time.
     */
    private void refresh(Session.Cd cd, int max, long cdMs, long now) {
        // A held skill is frozen: only releaseHold may restart its timer, so no recharge is
        // counted while the hold lasts.
        if (cd.held) {
            return;
        }
        // A negative count is treated as an unfilled pool and set straight to full with no timer
        // running.
        if (cd.charges < 0) {
            cd.charges = max;
            cd.rechargeEndMs = 0L;
            return;
        }
        if (cd.charges > max) {
            cd.charges = max;
        }
        // Each finished timer adds one charge and the next timer starts at the previous end, not
        // at now, so time past the end carries over. Example: max 3, cdMs 5000, charges 0, end
        // 1000, now 7000 gives charges 1 with end 6000, then charges 2 with end 11000.
        while (cd.charges < max && cd.rechargeEndMs > 0L && now >= cd.rechargeEndMs) {
            cd.charges++;
            cd.rechargeEndMs = cd.charges < max ? cd.rechargeEndMs + cdMs : 0L;
        }
        if (cd.charges >= max) {
            cd.rechargeEndMs = 0L;
        } else if (cd.rechargeEndMs == 0L) {
            cd.rechargeEndMs = now + cdMs; // a spend happened directly on the count
        }
    }

    // Frenzy

    /**
     * Frenzy cap, the "full Frenzy" amount the ultimate gate, the primed cue and the aura measure
     * against. At least 1.
     */
    public int frenzyMax() {
        // Clamped to 1 so the ultimate gate always needs at least one point of Frenzy, even if the
        // config sets 0 or a negative value.
        return Math.max(1, plugin.getConfig().getInt("frenzy.max", 6));
    }

    /** Current Frenzy, lazily reset after decay or a form change. */
    private int frenzyNow(Session s, long now) {
        if (s.frenzy <= 0) {
            return 0;
        }
        long decay = (long) (plugin.getConfig().getDouble("frenzy.decay-seconds", 6.0) * 1000);
        // The reset is written back to the session, so Frenzy from a previous form never carries
        // over. A decay of 0 or less turns decay off; the default 6.0 seconds gives 6000 ms.
        if (s.frenzyForm != s.form || (decay > 0 && now - s.frenzyAt > decay)) {
            s.frenzy = 0;
        }
        return s.frenzy;
    }

    public int frenzy(Player p) {
        Session s = plugin.forms().peek(p);
        return s == null ? 0 : frenzyNow(s, System.currentTimeMillis());
    }

    /**
     * Add Frenzy to a running session; lights the ultimate at the configured max.
     */
    public void addFrenzy(Player p, int n) {
        Session s = plugin.forms().peek(p);
        if (s == null || n <= 0 || !s.effectsApplied || !s.form.isMonster()) {
            return;
        }
        long now = System.currentTimeMillis();
        // The owning module may scale or refuse the gain.
        FormModule fm = mod(s.form);
        if (fm != null) {
            n = fm.frenzyGain(s, n, now);
            if (n <= 0) {
                return;
            }
        }
        // The current value is read through frenzyNow so decayed Frenzy is dropped before the gain
        // is added.
        int cur = frenzyNow(s, now);
        int max = frenzyMax();
        s.frenzy = Math.min(max, cur + n);
        s.frenzyAt = now;
        s.frenzyForm = s.form;
        // Priming fires only on the crossing from below max to max, so further gains while full
        // stay silent.
        if (cur < max && s.frenzy >= max) {
            primed(p, s);
        }
    }

    /**
     * Frenzy just reached full: a sound and particle burst, plus a hint naming the ultimate's
     * button when the form has one. Fires on the threshold crossing so it never repeats while full.
     */
    private void primed(Player p, Session s) {
        Location loc = p.getLocation();
        World w = p.getWorld();
        w.playSound(loc, primeSound(s.form), 0.7f, 1.6f);
        Location chest = loc.clone().add(0, 1.0, 0);
        w.spawnParticle(Particle.CRIT, chest, 30, 0.5, 0.7, 0.5, 0.3);
        w.spawnParticle(accentParticle(s.form), chest, 20, 0.4, 0.6, 0.4, 0.05);
        if (!hasUltimate(s.form)) {
            return;
        }
        Component line = plugin.msg().raw("primed", Msg.t("button", ultimateKeyLabel(s.form)));
        flash(s, line, 2500);
        p.sendActionBar(line);
    }

    private static Sound primeSound(Form f) {
        return switch (f) {
            case LYCAN -> Sound.ENTITY_WOLF_GROWL;
            case FROSTLING -> Sound.BLOCK_AMETHYST_BLOCK_CHIME;
            case WRAITH -> Sound.ENTITY_PHANTOM_AMBIENT;
            case DRAUGR -> Sound.ENTITY_WITHER_SKELETON_AMBIENT;
            case HOLLOW -> Sound.ENTITY_VEX_AMBIENT;
            case GHOUL -> Sound.ENTITY_ZOMBIE_AMBIENT;
            default -> Sound.ENTITY_EVOKER_CAST_SPELL;
        };
    }

    private static Particle accentParticle(Form f) {
        return switch (f) {
            case LYCAN -> Particle.FLAME;
            case FROSTLING -> Particle.SNOWFLAKE;
            case WRAITH -> Particle.SQUID_INK;
            case DRAUGR -> Particle.SOUL;
            case HOLLOW -> Particle.SCULK_SOUL;
            case GHOUL -> Particle.HAPPY_VILLAGER;
            default -> Particle.SOUL_FIRE_FLAME;
        };
    }

    /**
     * Spend {@code n} Frenzy and flash the release.
     */
    public void spendFrenzy(Player p, int n) {
        Session s = plugin.forms().peek(p);
        if (s == null || n <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        int cur = frenzyNow(s, now);
        // Spending clamps at 0 and leaves frenzyAt alone, so the decay clock still runs from the
        // last gain.
        s.frenzy = Math.max(0, cur - n);
        flash(s, Component.text("Frenzy x" + n + " unleashed", NamedTextColor.DARK_RED), 1500);
    }

    /**
     * Full-refill every skill's charges.
     */
    public void grantFullCharge(Player p) {
        Session s = plugin.forms().peek(p);
        if (s == null) {
            return;
        }
        s.grantFullCharge(System.currentTimeMillis());
    }

    /**
     * Whether the target carries a lycan bleed.
     */
    public boolean isBleeding(Entity target) {
        return target instanceof LivingEntity le && lycan.bleed().isBleeding(le);
    }

    public void clawBleed(Player p, Entity target) {
        if (!(target instanceof LivingEntity le)) {
            return;
        }
        var cfg = plugin.getConfig();
        // Pulses are clamped to at least 1, so the length passed is never zero; the default 2
        // gives 40.
        int pulses = Math.max(1, cfg.getInt("frenzy.thresholds.lycan-bleed.pulses", 2));
        double dmg = cfg.getDouble("frenzy.thresholds.lycan-bleed.damage", 1.0);
        lycan.bleed().apply(p, le, pulses * 20, dmg, 20);
    }

    /**
     * Damage attributed to a caster without the dummy notice, mark multiplier or stagger of
     * {@link #deal}.
     */
    public void dealQuiet(Player caster, LivingEntity target, double amount) {
        dealing = true;
        try {
            target.damage(amount, caster);
        } finally {
            dealing = false;
        }
    }

    // Chain reactions (cooldown refunds)

    /**
     * Set a transient action-bar message for {@code ms} milliseconds; the HUD shows it instead of
     * the module's line while it runs.
     */
    public void flash(Session s, Component text, long ms) {
        s.actionText = text;
        s.actionUntil = System.currentTimeMillis() + ms;
    }

    /**
     * Fraction (0 to 1) of the vanilla attack cooldown period elapsed since the session's hit
     * reference, scaled by the player's attack speed.
     */
    public double chargeScale(Player p, Session s) {
        long now = System.currentTimeMillis();
        long ref = s.hitReference(now);
        AttributeInstance sp = p.getAttribute(Attribute.ATTACK_SPEED);
        double speed = sp == null ? 4.0 : Math.max(0.1, sp.getValue());
        // A null attribute falls back to speed 4.0, and speed is floored at 0.1 so the period
        // stays finite. Example: speed 4 gives 5 ticks; 150 ms elapsed is 3 ticks, plus a half
        // tick gives 3.5 / 5 = 0.7.
        double period = 20.0 / speed; // in ticks
        double ticks = (now - ref) / 50.0;
        return Math.max(0, Math.min(1.0, (ticks + 0.5) / period));
    }

    /**
     * Knock time off a skill's recharging charge. No-op when no charge is recharging.
     */
    public boolean reduceCooldown(Player p, Skill sk, double seconds) {
        Session s = plugin.forms().peek(p);
        if (s == null || seconds <= 0) {
            return false;
        }
        PlayerData d = plugin.store().get(p);
        int tier = d.tier(sk);
        int max = plugin.tuning().maxCharges(sk, tier);
        long now = System.currentTimeMillis();
        long cdMs = cooldownMs(s, sk, tier, now);
        Session.Cd cd = s.cd(sk);
        if (cd.held) {
            return false;
        }
        refresh(cd, max, cdMs, now);
        if (cd.charges >= max) {
            return false; // nothing recharging
        }
        // The first refresh brings the timer up to date, so the cut applies to the charge now
        // recharging. Example: max 2, charges 0, cdMs 10000, end now+3000, 8 seconds off gives end
        // now-5000; the second refresh lands one charge and sets the next end to now+5000.
        cd.rechargeEndMs -= (long) (seconds * 1000);
        refresh(cd, max, cdMs, now); // a deep refund may land whole charges
        return true;
    }

    /**
     * Return a spent charge, unless the skill is held or its pool is already full.
     */
    public boolean refundCharge(Player p, Skill sk) {
        Session s = plugin.forms().peek(p);
        if (s == null) {
            return false;
        }
        PlayerData d = plugin.store().get(p);
        int tier = d.tier(sk);
        int max = plugin.tuning().maxCharges(sk, tier);
        long now = System.currentTimeMillis();
        long cdMs = cooldownMs(s, sk, tier, now);
        Session.Cd cd = s.cd(sk);
        if (cd.held) {
            return false;
        }
        refresh(cd, max, cdMs, now);
        if (cd.charges >= max) {
            return false;
        }
        // A refunded charge leaves a running timer untouched; the timer is cleared only when this
        // refill fills the pool.
        cd.charges++;
        if (cd.charges >= max) {
            cd.rechargeEndMs = 0L;
        }
        return true;
    }

    /**
     * Hit-chain: a connected hit knocks time off every ACTIVE skill's cooldown, scaled by the
     * form module. Tunable: {@code hit-chain.<form>.<skill>-seconds}.
     */
    public void onHit(Player p, Session s) {
        var cfg = plugin.getConfig();
        if (!cfg.getBoolean("hit-chain.enabled", true)) {
            return;
        }
        String root = "hit-chain." + s.form.id() + ".";
        FormModule fm = mod(s.form);
        // Configured seconds default to 0, so skills without a hit-chain entry are not reduced.
        double mult = fm != null ? fm.hitChainMultiplier(s, System.currentTimeMillis()) : 1.0;
        for (Skill sk : Skill.forForm(s.form)) {
            if (!sk.isActive()) {
                continue;
            }
            double sec = cfg.getDouble(root + sk.id() + "-seconds", 0.0) * mult;
            if (sec > 0) {
                reduceCooldown(p, sk, sec);
            }
        }
    }

    /**
     * Kill-chain: killing an enemy (imps excepted) knocks time off every ACTIVE skill's cooldown
     * and grants Frenzy. Tunable: {@code kill-chain.<form>.<skill>-seconds} and
     * {@code kill-chain.frenzy}. {@code wasMarked} is passed on to the form module.
     */
    public void onKill(Player killer, LivingEntity victim, boolean wasMarked) {
        Session s = plugin.forms().peek(killer);
        if (s == null || !s.effectsApplied || !s.form.isMonster()
                || !(victim instanceof Enemy) || plugin.targeting().isImp(victim)) {
            return;
        }
        var now = System.currentTimeMillis();
        FormModule fm = mod(s.form);
        if (fm != null) {
            // onKillPre and the channel flag run even when kill-chain is disabled.
            fm.onKillPre(killer, s, now);
        }
        // A kill landing inside a channel is recorded on the session.
        if (s.channelUntil > now) {
            s.channelKilled = true;
        }
        var cfg = plugin.getConfig();
        if (!cfg.getBoolean("kill-chain.enabled", true)) {
            return;
        }
        boolean chained = false;
        String root = "kill-chain." + s.form.id() + ".";
        for (Skill sk : Skill.forForm(s.form)) {
            if (!sk.isActive()) {
                continue;
            }
            double sec = cfg.getDouble(root + sk.id() + "-seconds", 0.0);
            if (sec > 0 && reduceCooldown(killer, sk, sec)) {
                chained = true;
            }
        }
        // Frenzy is granted after the cooldown cuts, so priming may play alongside the chain
        // feedback.
        addFrenzy(killer, cfg.getInt("kill-chain.frenzy", 1));
        if (fm != null && fm.onKillPost(killer, s, now, wasMarked)) {
            chained = true;
        }
        if (chained) {
            // The "Kill chain" flash does not replace a flash still running; the sound plays
            // either way.
            if (s.actionText == null || System.currentTimeMillis() >= s.actionUntil) {
                flash(s, Component.text("Kill chain", NamedTextColor.GOLD), 1500);
            }
            killer.playSound(killer.getLocation(), Sound.ENTITY_ARROW_HIT_PLAYER, 0.6f, 1.8f);
        }
    }

    // HUD

    /**
     * Periodic HUD: aura, hotbar or charge bookkeeping, action bar, and the XP-bar cooldown.
     */
    private void hud() {
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Session s = plugin.forms().peek(p);
            if (s == null) {
                continue;
            }
            // A session that is no longer usable leaves skill mode, so the hotbar and the real XP
            // bar are restored.
            if (!usable(p, s)) {
                if (s.skillMode || s.xpModified) {
                    exitSkillMode(p, s);
                }
                continue;
            }

            aura(p, s, now);

            PlayerData d = plugin.store().get(p);
            if (s.skillMode) {
                plugin.hotbar().refresh(p, s, now);
            } else {
                // Tick the charge/recharge bookkeeping so cooldowns advance outside skill mode.
                for (int slot = 1; slot <= HotbarManager.SKILL_SLOTS; slot++) {
                    Skill sk = Skill.active(s.form, slot);
                    if (sk != null) {
                        slotStatus(p, s, d, sk, now);
                    }
                }
            }

            // A live passing flash always shows.
            if (s.actionText != null && now < s.actionUntil) {
                p.sendActionBar(s.actionText);
            } else {
                // No flash running: the owning module picks this tick's line — null leaves the
                // bar untouched.
                FormModule fm = mod(s.form);
                Component line = fm != null ? fm.hudLine(p, s, now) : null;
                if (line != null) {
                    p.sendActionBar(line);
                }
            }

            xpCooldown(p, s, now);
        }
    }

    /**
     * In skill mode the XP bar shows the last cast skill's recharge progress while it has no
     * charges; afterwards the real experience is sent back once.
     */
    private void xpCooldown(Player p, Session s, long now) {
        if (!s.skillMode || !plugin.getConfig().getBoolean("controls.xp-bar-cooldown", true)
                || s.lastCast == null) {
            return;
        }
        Session.Cd cd = s.cd(s.lastCast);
        if (cd.charges == 0 && cd.lastCdMs > 0) {
            // Progress is clamped to 0..0.999 so the bar never reads full while the skill is
            // empty. Example: lastCdMs 10000 with 2500 ms left gives 0.75.
            float prog = 1.0f - (float) Math.max(0, cd.rechargeEndMs - now) / (float) cd.lastCdMs;
            p.sendExperienceChange(Math.max(0f, Math.min(0.999f, prog)), 0);
            s.xpModified = true;
        } else if (s.xpModified) {
            p.sendExperienceChange(p.getExp(), p.getLevel());
            s.xpModified = false;
        }
    }

    /**
     * Frenzy aura: dust in the form's color, denser with more Frenzy, plus accent particles at
     * full Frenzy. The form module may suppress it.
     */
    private void aura(Player p, Session s, long now) {
        if (!plugin.getConfig().getBoolean("feedback.frenzy-aura", true)) {
            return;
        }
        int fz = frenzyNow(s, now); // already lazily expired
        if (fz <= 0) {
            return;
        }
        FormModule fm = mod(s.form);
        if (fm != null && fm.auraSuppressed(s, now)) {
            return;
        }
        Location chest = p.getLocation().add(0, 1.0, 0);
        World w = p.getWorld();
        // Two dust particles per Frenzy point, so density grows with Frenzy.
        w.spawnParticle(Particle.DUST, chest, fz * 2, 0.45, 0.7, 0.45, 0,
                new Particle.DustOptions(auraColor(s.form), 1.0f));
        if (fz >= frenzyMax()) {
            w.spawnParticle(accentParticle(s.form), chest, 3, 0.35, 0.6, 0.35, 0.01);
        }
    }

    private static Color auraColor(Form f) {
        return switch (f) {
            case LYCAN -> Color.fromRGB(190, 20, 20);
            case FROSTLING -> Color.fromRGB(120, 200, 255);
            case WRAITH -> Color.fromRGB(40, 20, 70);
            case DRAUGR -> Color.fromRGB(70, 140, 140);
            case HOLLOW -> Color.fromRGB(201, 179, 126);
            case GHOUL -> Color.fromRGB(127, 160, 42);
            default -> Color.fromRGB(130, 30, 190); // fiend and any other form
        };
    }

    // 'Primed' hint language

    private boolean hasUltimate(Form f) {
        for (int slot = 1; slot <= HotbarManager.SKILL_SLOTS; slot++) {
            Skill sk = Skill.active(f, slot);
            if (sk != null && isUltimate(sk)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The slot number where the form keeps its ultimate, "3" if none — so the primed hint points
     * to the right button.
     */
    private String ultimateKeyLabel(Form f) {
        for (int slot = 1; slot <= HotbarManager.SKILL_SLOTS; slot++) {
            Skill sk = Skill.active(f, slot);
            if (sk != null && isUltimate(sk)) {
                return String.valueOf(slot);
            }
        }
        // Fallback used only if no slot holds an ultimate; primed() checks hasUltimate before
        // asking.
        return "3";
    }

    /**
     * True when the session has an applied monster form, whose HUD this manager renders.
     */
    public boolean hudShowing(Session s) {
        // Same form checks as usable(), without the player's death or game mode.
        return s != null && s.effectsApplied && s.form.isMonster();
    }
}
