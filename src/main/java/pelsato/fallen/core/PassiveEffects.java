/*
 * Keeps each player's attribute modifiers, potion effects and mob glow in step with their form,
 * skill tiers and the Blood Moon. apply and remove swap transient attribute modifiers identified
 * by plugin-namespaced keys, and every add first strips the same key, so each key holds at most
 * one modifier per attribute. tick is meant to be called periodically per player: it enforces the
 * wraith light slowness, the frostling snow cleanse, ghoul immunities, lycan gorge decay, fire
 * slowness and night vision. Lycan overhealing fills a gorge of absorption hearts tracked in the
 * player's Session, which gorgeTick drains and clearGorge ends. UUID sets record which effects and
 * glows this class applied, so clearing them takes back only its own.
 */
package pelsato.fallen.core;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Persistent effect management: form movement penalties,
 * health penalties, form scale changes, per-skill passives,
 * Blood Moon buff, and lycan glow.
 */
public final class PassiveEffects {

    private final FallenPlugin plugin;
    /**
     * Each key marks one kind of modifier. healthKey is shared by the FIEND and HOLLOW penalties
     * because apply sets only one form at a time.
     */
    private final NamespacedKey speedKey, healthKey, scaleKey, bmScaleKey, bmAttackKey, bmKnockbackKey, sneakKey, gorgeKey;
    /**
     * These hold player UUIDs of slowness and night vision this class granted. A clear step only
     * removes effects listed here.
     */
    private final Set<UUID> lightSlowed = new HashSet<>();
    /**
     * This holds entity UUIDs, not player UUIDs. It lists mobs this class made glow, so mobs
     * glowing for other reasons are never switched off here.
     */
    private final Set<UUID> glowed = new HashSet<>();
    private final Set<UUID> nightVision = new HashSet<>();

    public PassiveEffects(FallenPlugin plugin) {
        this.plugin = plugin;
        this.speedKey        = new NamespacedKey(plugin, "form_speed");
        this.healthKey       = new NamespacedKey(plugin, "form_health");
        this.scaleKey        = new NamespacedKey(plugin, "form_scale");
        this.bmScaleKey      = new NamespacedKey(plugin, "blood_moon_scale");
        this.bmAttackKey     = new NamespacedKey(plugin, "blood_moon_attack_speed");
        this.bmKnockbackKey  = new NamespacedKey(plugin, "blood_moon_knockback");
        this.sneakKey        = new NamespacedKey(plugin, "form_sneak_speed");
        this.gorgeKey        = new NamespacedKey(plugin, "gorge_max_absorption");
    }

    /** Replaces any previous form modifiers with those of {@code form} at the player's tiers. */
    public void apply(Player p, Form form, PlayerData d) {
        // Clearing first stops the previous form's modifiers, light slowness and night vision from
        // surviving a form change.
        removeForm(p);
        Tuning t = plugin.tuning();
        switch (form) {
            // The three-argument addMod uses ADD_SCALAR, which adds amount × base. A speed value
            // of 0.1 therefore adds 10% of base movement speed.
            case LYCAN   -> addMod(p, Attribute.MOVEMENT_SPEED, speedKey,
                    t.val(Skill.PACK_INSTINCT, "speed", d.tier(Skill.PACK_INSTINCT)));
            // The amount is negated under ADD_SCALAR, so a penalty of 0.2 removes 20% of base max
            // health. HOLLOW below instead subtracts a flat number of health points.
            case FIEND   -> addMod(p, Attribute.MAX_HEALTH, healthKey,
                    -t.val(Skill.SOUL_SIPHON, "health-penalty", d.tier(Skill.SOUL_SIPHON)));
            case WRAITH  -> {
                double sneak = t.val(Skill.VEILWALK, "sneak-speed-bonus", d.tier(Skill.VEILWALK));
                if (sneak > 0) addMod(p, Attribute.SNEAKING_SPEED, sneakKey, sneak, AttributeModifier.Operation.ADD_NUMBER);
            }
            case HOLLOW -> {
                double pen = t.val(Skill.SOULBOUND, "health-penalty", d.tier(Skill.SOULBOUND));
                if (pen > 0) addMod(p, Attribute.MAX_HEALTH, healthKey, -pen, AttributeModifier.Operation.ADD_NUMBER);
            }
            default -> {}
        }
        // The configured value is an absolute factor, so it is turned into an ADD_SCALAR offset.
        // For example, 1.3 becomes 0.3, which is +30% of base scale. A missing value or 1.0 adds
        // nothing.
        double scale = plugin.getConfig().getDouble("forms.scale." + form.id(), 1.0);
        if (scale != 1.0) addMod(p, Attribute.SCALE, scaleKey, scale - 1.0);
    }

    /**
     * removeForm also drops the gorge absorption ceiling. The Session gorge counter is only zeroed
     * by clearGorge.
     */
    public void remove(Player p) {
        removeForm(p);
        removeBloodMoon(p);
    }

    /** Blood Moon buff - layered on top of whatever the form gives. */
    public void applyBloodMoon(Player p) {
        // These keys are separate from the form keys, so the Blood Moon scale stacks with the form
        // scale instead of replacing it. With the defaults this gives +15% of base scale, +40% of
        // base attack speed and +1.0 flat knockback resistance. Calling this again replaces the
        // modifiers rather than stacking them.
        Tuning t = plugin.tuning();
        addMod(p, Attribute.SCALE, bmScaleKey,
                t.flat(Skill.BLOOD_MOON, "scale-bonus", 0.15), AttributeModifier.Operation.ADD_SCALAR);
        addMod(p, Attribute.ATTACK_SPEED, bmAttackKey,
                t.flat(Skill.BLOOD_MOON, "attack-speed-bonus", 0.4), AttributeModifier.Operation.ADD_SCALAR);
        addMod(p, Attribute.KNOCKBACK_RESISTANCE, bmKnockbackKey,
                t.flat(Skill.BLOOD_MOON, "knockback-resistance", 1.0), AttributeModifier.Operation.ADD_NUMBER);
    }

    /**
     * Only the Blood Moon keys are touched; form modifiers stay in place.
     */
    public void removeBloodMoon(Player p) {
        removeMod(p, Attribute.SCALE, bmScaleKey);
        removeMod(p, Attribute.ATTACK_SPEED, bmAttackKey);
        removeMod(p, Attribute.KNOCKBACK_RESISTANCE, bmKnockbackKey);
    }

    /**
     * The light slowness and night vision are only removed if the tracking sets say this class
     * applied them.
     */
    private void removeForm(Player p) {
        removeMod(p, Attribute.MOVEMENT_SPEED, speedKey);
        removeMod(p, Attribute.MAX_HEALTH, healthKey);
        removeMod(p, Attribute.SCALE, scaleKey);
        removeMod(p, Attribute.SNEAKING_SPEED, sneakKey);
        removeMod(p, Attribute.MAX_ABSORPTION, gorgeKey);
        clearLightSlow(p);
        if (nightVision.remove(p.getUniqueId())) p.removePotionEffect(PotionEffectType.NIGHT_VISION);
    }

    private void addMod(Player p, Attribute attr, NamespacedKey key, double amount) {
        addMod(p, attr, key, amount, AttributeModifier.Operation.ADD_SCALAR);
    }

    /**
     * Players lacking the attribute are skipped silently. Removing before adding keeps a single
     * modifier under each key. Transient modifiers are not saved with the player, so apply must
     * run again after a rejoin.
     */
    private void addMod(Player p, Attribute attr, NamespacedKey key, double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = p.getAttribute(attr);
        if (inst == null) return;
        removeMod(p, attr, key);
        inst.addTransientModifier(new AttributeModifier(key, amount, op));
    }

    /**
     * Modifiers are matched by key alone, whatever their amount or operation. The loop walks a
     * copy so removeModifier does not change the collection being iterated.
     */
    private void removeMod(Player p, Attribute attr, NamespacedKey key) {
        AttributeInstance inst = p.getAttribute(attr);
        if (inst == null) return;
        for (AttributeModifier m : new HashSet<>(inst.getModifiers())) {
            if (m.getKey().equals(key)) inst.removeModifier(m);
        }
    }

    // --- Per skill passives ------------------------------------------------

    /** Negative potion effects a snow-protected frostling sheds. */
    private static final Set<PotionEffectType> NEGATIVE = Set.of(
            PotionEffectType.SLOWNESS, PotionEffectType.MINING_FATIGUE, PotionEffectType.NAUSEA,
            PotionEffectType.BLINDNESS, PotionEffectType.HUNGER, PotionEffectType.WEAKNESS,
            PotionEffectType.POISON, PotionEffectType.WITHER, PotionEffectType.LEVITATION,
            PotionEffectType.DARKNESS, PotionEffectType.UNLUCK, PotionEffectType.INFESTED,
            PotionEffectType.OOZING, PotionEffectType.WEAVING, PotionEffectType.BAD_OMEN);

    /** Set while {@link #bypassCleanse} runs its action. */
    private boolean bypassCleanse;

    /** Runs the action with the snow cleanse of {@link #cleanseBlocks} suspended. */
    public void bypassCleanse(Runnable action) {
        // The finally block clears the flag even if the action throws, so cleansing is never left
        // switched off.
        bypassCleanse = true;
        try { action.run(); } finally { bypassCleanse = false; }
    }

    /** True if this player should be sheltered from snow right now. */
    public boolean snowProtected(Player p) {
        // Only a frostling whose form effects are applied can qualify. An active storm window in
        // the session counts as snow on its own. Otherwise the world needs a storm, the block
        // temperature must be at or below the threshold, and, if configured, the sky must be open
        // above the eyes. Example: a player stands on ground at y=63 with the eye block at 65; 63
        // < 65, so they are protected. A roof at y=68 gives 68 ≥ 65, so they are not.
        Session s = plugin.forms().peek(p);
        if (s == null || !s.effectsApplied || s.form != Form.FROSTLING) return false;
        FileConfiguration cfg = plugin.getConfig();
        if (cfg.getBoolean("frostborn.storm-counts-as-snow", true)
                && s.stormUntil > System.currentTimeMillis()) return true;
        Location loc = p.getLocation();
        World w = loc.getWorld();
        if (!w.hasStorm()) return false;
        if (loc.getBlock().getTemperature() > cfg.getDouble("frostborn.max-snow-temperature", 0.15)) return false;
        if (!cfg.getBoolean("frostborn.require-open-sky", true)) return true;
        return w.getHighestBlockYAt(loc, HeightMap.MOTION_BLOCKING) < p.getEyeLocation().getBlockY();
    }

    /** True if the potion should be stripped before it starts. */
    public boolean cleanseBlocks(Player p, PotionEffectType type) {
        if (ghoulBlocks(p, type)) return true;      // ghoul immunity applies even during a bypass
        if (bypassCleanse) return false;            // snow cleanse suspended
        // Only effect types in NEGATIVE are refused, and only while snowProtected holds at the
        // moment the effect starts.
        return NEGATIVE.contains(type) && snowProtected(p);
    }

    /** Ghouls are immune to poison, wither and hunger. */
    private boolean ghoulBlocks(Player p, PotionEffectType type) {
        // Returning early for any other type avoids the session lookup. For a ghoul, poison and
        // wither are always refused, while hunger is refused unless rotten-flesh hunger is
        // enabled.
        if (!PotionEffectType.POISON.equals(type) && !PotionEffectType.WITHER.equals(type)
                && !PotionEffectType.HUNGER.equals(type)) return false;
        Session s = plugin.forms().peek(p);
        if (s == null || !s.effectsApplied || s.form != Form.GHOUL) return false;
        // Hunger is let through when rotten-flesh hunger is enabled.
        return !PotionEffectType.HUNGER.equals(type)
                || !plugin.getConfig().getBoolean("skills.contagion.rotten-flesh-hunger", false);
    }

    /** May a ghoul eat {@code m}? Checks the configured allowed-food list. */
    public boolean ghoulMayConsume(Material m) {
        // Names are resolved on every call. An empty or missing list allows no food, and names
        // that do not resolve to a material never match a real material.
        for (String name : plugin.getConfig().getStringList("skills.contagion.allowed-food")) {
            Material allowed = Material.matchMaterial(name);
            if (allowed == m) return true;
        }
        return false;
    }

    /** Frostborn fire damage multiplier, never below 1. */
    public double fireVulnerability() {
        // The clamp means a configured 0.5 still yields 1.0, so fire never does less than normal
        // damage.
        return Math.max(1.0, plugin.getConfig()
                .getDouble("skills.frostborn.fire-damage-multiplier", 1.5));
    }

    /** Frostborn: a frostblade strike slows what it hits. A negative amplifier opts out. */
    public void frostbladeHit(Player p, LivingEntity victim) {
        // The tuned values are truncated to an int, and seconds become ticks at 20 per second, so
        // 2.5 s gives 50 ticks. A stronger existing slowness is left alone; an equal amplifier is
        // refreshed to the new duration.
        PlayerData d = plugin.store().get(p);
        int tier = d.tier(Skill.FROSTBORN);
        int amp = (int) plugin.tuning().val(Skill.FROSTBORN, "weapon-slow-amplifier", tier);
        if (amp < 0) return;
        int ticks = (int) (plugin.tuning().val(Skill.FROSTBORN, "weapon-slow-seconds", tier) * 20);
        PotionEffect cur = victim.getPotionEffect(PotionEffectType.SLOWNESS);
        if (cur != null && cur.getAmplifier() > amp) return;
        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, amp, false, true, false));
    }

    /** Lycan claws: every hit applies a bleed. */
    public void clawsHit(Player p, LivingEntity victim) {
        // Seconds are rounded to ticks. For example, a 3 s bleed with a 1 s interval passes 60
        // total ticks with a pulse every 20 ticks, each pulse dealing the flat 0.25 damage by
        // default.
        PlayerData d = plugin.store().get(p);
        double secs = plugin.tuning().val(Skill.PACK_INSTINCT, "weapon-bleed-seconds", d.tier(Skill.PACK_INSTINCT));
        double perPulse = plugin.tuning().flat(Skill.PACK_INSTINCT, "weapon-bleed-damage", 0.25);
        double every = plugin.tuning().flat(Skill.PACK_INSTINCT, "weapon-bleed-interval-seconds", 1.0);
        plugin.skills().bleed().apply(p, victim, (int) Math.round(secs * 20),
                perPulse, (int) Math.round(every * 20));
    }

    /** Lycan: 0 at full health, 1 at the low-health threshold; a Blood Moon raises the floor. */
    public double ferocity(Player p, Session s) {
        // The missing fraction is divided by (1 − low). With max 20, health 10 and low 0.25, that
        // is 0.5 / 0.75 ≈ 0.67; at health 5 it reaches 1. low is clamped to 0..0.95, so the
        // divisor is never below 0.05. Health above max would go negative and is clamped to 0.
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        if (max == null || max.getValue() <= 0) return 0;
        double missing = 1.0 - p.getHealth() / max.getValue();
        double low = Math.min(0.95, Math.max(0.0,
                plugin.getConfig().getDouble("skills.pack_instinct.bleed-heal-low-health", 0.25)));
        double f = missing / (1.0 - low);
        if (s != null && plugin.skills().bloodMoon().active(s)) {
            f = Math.max(f, plugin.tuning().flat(Skill.BLOOD_MOON, "ferocity-floor", 0.5));
        }
        return Math.max(0, Math.min(1, f));
    }

    /**
     * Lycan: bleed heal amount. The heal <em>swells</em> as the
     * lycan's health falls, limited by the configured cap.
     */
    public double bleedHeal(Player p, Session s) {
        // The heal interpolates between min and max by ferocity. For example, 1 + (3 − 1) × 0.67 ≈
        // 2.33, which is under the cap of 4. A cap of zero or less disables the cap, and the
        // result is never negative.
        FileConfiguration cfg = plugin.getConfig();
        double min = cfg.getDouble("skills.pack_instinct.bleed-heal-min", 1.0);
        double max = cfg.getDouble("skills.pack_instinct.bleed-heal-max", 3.0);
        double cap = cfg.getDouble("skills.pack_instinct.bleed-heal-cap", 4.0);
        double heal = min + (max - min) * ferocity(p, s);
        return Math.max(0, cap > 0 ? Math.min(heal, cap) : heal);
    }

    /** Gorge ceiling: the configured one, or the Blood Moon's. */
    private double gorgeCap(Session s) {
        // The returned value is the most absorption the gorge may hold: 10 during a Blood Moon and
        // 6 otherwise, by default.
        if (plugin.skills().bloodMoon().active(s)) {
            return plugin.tuning().flat(Skill.BLOOD_MOON, "blood-moon-gorge-cap", 10.0);
        }
        return plugin.getConfig().getDouble("skills.pack_instinct.gorge-cap", 6.0);
    }

    /**
     * Pour {@code amount} HP: health first, then the overflow into the
     * lycan's gorge as absorption hearts. Returns the total HP
     * actually gained - health <em>and</em> gorge.
     */
    public double healGorge(Player p, Session s, double amount) {
        // Example: max 20, health 18, amount 5, an empty gorge and cap 6. Health takes 2, and the
        // 3 overflow goes to absorption, so the method returns 5. If the gorge already held 5,
        // only 1 more would fit and it would return 3. Overflow is discarded for any non-lycan.
        if (amount <= 0) return 0;
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        if (max == null) return 0;

        // Clamping to zero handles health already above max, so that case never lowers health.
        double toHealth = Math.max(0, Math.min(max.getValue() - p.getHealth(), amount));
        if (toHealth > 0) p.setHealth(p.getHealth() + toHealth);

        double over = amount - toHealth;
        double added = 0;
        if (over > 0 && s != null && s.form == Form.LYCAN) {
            double cap = gorgeCap(s);
            double abs = p.getAbsorptionAmount();
            s.gorge = Math.min(s.gorge, abs);   // absorption may have been spent
            // cap − gorge is negative when the ceiling fell, for example a Blood Moon gorge of 8
            // after the cap drops to 6. The else branch zeroes it so nothing is subtracted.
            added = Math.min(over, cap - s.gorge);
            if (added > 0) {
                s.gorge += added;
                // The ceiling is raised by the cap before absorption is set, so the new absorption
                // value fits under the attribute. Re-adding under the same key replaces the
                // ceiling instead of stacking it.
                addMod(p, Attribute.MAX_ABSORPTION, gorgeKey, cap, AttributeModifier.Operation.ADD_NUMBER);
                p.setAbsorptionAmount(abs + added);
                // This timestamp restarts the fade grace period that gorgeTick measures from.
                s.gorgeAt = System.currentTimeMillis();
            } else {
                added = 0;
            }
        }
        return toHealth + added;
    }

    /**
     * Gorge decay - starts a grace period after the last gorge or hit,
     * and pauses during a Blood Moon.
     */
    private void gorgeTick(Player p, Session s) {
        // Example with a 5 s grace and a rate of 2/s: if the last gorge was at 0 ms, start is
        // 5000. A tick at 6000 whose previous stamp was 5500 gets dt = 0.5 and drops 1.0. Stamping
        // gorgeFadeAt every tick makes each tick charge only its own interval, and the max with
        // start keeps grace time from being charged.
        if (s == null || s.gorge <= 0) return;
        long now = System.currentTimeMillis();
        double abs = p.getAbsorptionAmount();
        s.gorge = Math.min(s.gorge, abs);   // absorption may have been spent

        // Residue of 0.01 or less counts as empty, which also takes away the raised absorption
        // ceiling.
        if (s.gorge <= 0.01) {
            s.gorge = 0;
            removeMod(p, Attribute.MAX_ABSORPTION, gorgeKey);
            return;
        }
        // No fade during a Blood Moon
        if (plugin.skills().bloodMoon().active(s)) { s.gorgeFadeAt = now; return; }

        long grace = (long) (plugin.getConfig()
                .getDouble("skills.pack_instinct.gorge-fade-seconds", 5.0) * 1000L);
        long start = Math.max(s.gorgeAt, s.lastHit) + grace;   // gorging OR a hit resets it
        if (now > start) {
            double rate = plugin.getConfig().getDouble("skills.pack_instinct.gorge-fade-rate", 2.0);
            double dt = (now - Math.max(start, s.gorgeFadeAt)) / 1000.0;
            double drop = Math.min(s.gorge, Math.max(0, dt * rate));
            // drop never exceeds gorge, and gorge never exceeds abs, so only the gorge share of
            // the absorption is taken.
            p.setAbsorptionAmount(Math.max(0, abs - drop));
            s.gorge -= drop;
            if (s.gorge <= 0.01) { s.gorge = 0; removeMod(p, Attribute.MAX_ABSORPTION, gorgeKey); }
        }
        s.gorgeFadeAt = now;
    }

    /** The gorge ends, and its hearts go with it. */
    public void clearGorge(Player p, Session s) {
        // Only the gorge's share of absorption is removed; absorption from other sources stays.
        if (s == null) return;
        if (s.gorge > 0) p.setAbsorptionAmount(Math.max(0, p.getAbsorptionAmount() - s.gorge));
        removeMod(p, Attribute.MAX_ABSORPTION, gorgeKey);
        s.gorge = 0;
        s.gorgeAt = s.gorgeFadeAt = 0;
    }

    /** Lycans slowed while on fire. */
    private final Set<UUID> fireSlowed = new HashSet<>();

    /**
     * Called on each lycan tick while burning, this refreshes a short slowness with an icon, and
     * records it so clearFireSlow can take it back.
     */
    public void fireSlow(Player p) {
        int amp = plugin.getConfig().getInt("skills.pack_instinct.fire-slow-amplifier", 0);
        int ticks = plugin.getConfig().getInt("skills.pack_instinct.fire-slow-ticks", 30);
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, amp, false, true, true));
        fireSlowed.add(p.getUniqueId());
    }

    /**
     * Slowness is removed only if this class applied it and the current effect has the configured
     * amplifier and no longer than the configured duration. A longer or different slowness from
     * elsewhere survives.
     */
    private void clearFireSlow(Player p) {
        if (!fireSlowed.remove(p.getUniqueId())) return;
        PotionEffect cur = p.getPotionEffect(PotionEffectType.SLOWNESS);
        int amp = plugin.getConfig().getInt("skills.pack_instinct.fire-slow-amplifier", 0);
        if (cur != null && cur.getAmplifier() == amp
                && cur.getDuration() <= plugin.getConfig().getInt("skills.pack_instinct.fire-slow-ticks", 30)) {
            p.removePotionEffect(PotionEffectType.SLOWNESS);
        }
    }

    /**
     * The tuned value is truncated to a whole light level.
     */
    private int lightThreshold(PlayerData d) {
        return (int) plugin.tuning().val(Skill.VEILWALK, "light-threshold", d.tier(Skill.VEILWALK));
    }

    /** Wraith: slowed in bright light. */
    private void lightSlow(Player p) {
        int amp = plugin.getConfig().getInt("skills.veilwalk.light-slow-amplifier", 0);
        int ticks = plugin.getConfig().getInt("skills.veilwalk.light-slow-ticks", 40);
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, amp, false, true, true));
        lightSlowed.add(p.getUniqueId());
    }

    /**
     * This uses the same matching rule as clearFireSlow, keyed on the veilwalk amplifier and
     * duration.
     */
    private void clearLightSlow(Player p) {
        if (!lightSlowed.remove(p.getUniqueId())) return;
        PotionEffect cur = p.getPotionEffect(PotionEffectType.SLOWNESS);
        int amp = plugin.getConfig().getInt("skills.veilwalk.light-slow-amplifier", 0);
        if (cur != null && cur.getAmplifier() == amp
                && cur.getDuration() <= plugin.getConfig().getInt("skills.veilwalk.light-slow-ticks", 40)) {
            p.removePotionEffect(PotionEffectType.SLOWNESS);
        }
    }

    /** Light level of the block at eye height. */
    private int lightAt(Player p) {
        // The result is the block's 0–15 light level at eye height.
        return p.getEyeLocation().getBlock().getLightLevel();
    }

    /** Periodic per-form effects. */
    public void tick(Player p, Form form, PlayerData d) {
        if (form == Form.WRAITH) {
            // Light at or above the threshold re-applies the short slowness on each tick; darker
            // light lifts it. dropTargets is then called on every wraith tick with the configured
            // radius.
            if (lightAt(p) >= lightThreshold(d)) lightSlow(p); else clearLightSlow(p);
            plugin.skills().wraith().dropTargets(
                    p, plugin.getConfig().getDouble("skills.veilwalk.drop-scan-radius", 40.0), false);
        }
        if (form == Form.FROSTLING && snowProtected(p)) {
            Session s = plugin.forms().peek(p);
            // While rooted, slowness is kept so the root is not cleansed away. Every other listed
            // effect already on the player is stripped.
            boolean rooted = s != null && s.rootUntil > System.currentTimeMillis();
            for (PotionEffectType t : NEGATIVE) {
                // Slowness stays while rooted.
                if (rooted && t == PotionEffectType.SLOWNESS) continue;
                if (!p.hasPotionEffect(t)) continue;
                p.removePotionEffect(t);
            }
        }
        if (form == Form.GHOUL) {
            for (PotionEffectType type : new PotionEffectType[]{
                    PotionEffectType.POISON, PotionEffectType.WITHER, PotionEffectType.HUNGER}) {
                // Effects that began before ghoulBlocks could refuse them are removed here,
                // subject to the same hunger rule.
                if (ghoulBlocks(p, type) && p.hasPotionEffect(type)) p.removePotionEffect(type);
            }
        }
        if (form == Form.LYCAN) {
            // Night vision lasts 600 ticks (30 s) without particles or icon and is refreshed each
            // tick, so it never lapses while ticking continues.
            gorgeTick(p, plugin.forms().peek(p));
            if (p.getFireTicks() > 0) fireSlow(p); else clearFireSlow(p);
            // Tracked so removeForm can take it back.
            p.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 600, 0, false, false, false));
            nightVision.add(p.getUniqueId());
        }
    }

    /** Pack Instinct claw tuning at the player's tier. */
    public double clawBonus(PlayerData d) {
        return plugin.tuning().val(Skill.PACK_INSTINCT, "claw-bonus", d.tier(Skill.PACK_INSTINCT));
    }

    public double clawFloor(PlayerData d) {
        return plugin.tuning().val(Skill.PACK_INSTINCT, "claw-floor", d.tier(Skill.PACK_INSTINCT));
    }

    /** Lycan senses: hostile mobs near a lycan glow; those no longer near stop glowing. */
    public void updateGlow(Collection<Player> lycans) {
        // desired collects the non-imp enemies within any lycan's tiered radius. Only mobs that
        // are not already glowing are switched on and tracked. With the config toggle off, desired
        // stays empty, so every tracked glow is cleared.
        Set<UUID> desired = new HashSet<>();
        if (plugin.getConfig().getBoolean("skills.pack_instinct.glow", true)) {
            for (Player p : lycans) {
                PlayerData d = plugin.store().get(p);
                double r = plugin.tuning().val(Skill.PACK_INSTINCT, "glow-radius", d.tier(Skill.PACK_INSTINCT));
                for (LivingEntity e : p.getWorld().getNearbyLivingEntities(p.getLocation(), r)) {
                    if (!(e instanceof Enemy) || plugin.targeting().isImp(e)) continue;
                    desired.add(e.getUniqueId());
                    if (!e.isGlowing() && !glowed.contains(e.getUniqueId())) {
                        e.setGlowing(true);
                        glowed.add(e.getUniqueId());
                    }
                }
            }
        }
        Iterator<UUID> it = glowed.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            if (desired.contains(id)) continue;
            // An entity that cannot be found is still dropped from tracking, so the set does not
            // keep stale UUIDs.
            Entity e = Bukkit.getEntity(id);
            if (e != null) e.setGlowing(false);
            it.remove();
        }
    }

    /**
     * This turns off every glow this class set, whatever the range, and forgets them all.
     */
    public void clearGlow() {
        for (UUID id : glowed) {
            Entity e = Bukkit.getEntity(id);
            if (e != null) e.setGlowing(false);
        }
        glowed.clear();
    }
}
