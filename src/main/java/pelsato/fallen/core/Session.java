package pelsato.fallen.core;

import java.util.EnumMap;

import pelsato.fallen.form.lycan.BleedManager;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.Skill;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * All runtime state for one online player.
 * Cooldowns are keyed by SKILL (not form).
 */
public final class Session {

    public boolean resumed;

    public Form form = Form.HUMAN;
    /** Form effects are currently applied to this player. */
    public boolean effectsApplied;
    /** Lock notice already sent — suppress repeats. */
    public boolean lockNotified;
    /** Skill boss bar. */
    public BossBar bar;
    /** Form-choice screen already shown this session. */
    public boolean choiceShown;
    /** Earliest epoch-ms the player may change form again. */
    public long switchReadyAt;
    /** Skill-selection mode toggle. */
    public boolean skillMode;
    /** Epoch-ms the player last toggled skill mode. */
    public long toggleAt;
    public boolean inputCombo;

    /** Per-pane last-rendered signature. */
    public final String[] paneSig = new String[5];

    /** Global cooldown end (epoch ms). */
    public long globalCdEnd;

    public Skill lastCast;
    /** XP changed since last save. */
    public boolean xpModified;
    /** Epoch-ms of the last disk write. */
    public long lastDiskSaveMs;
    public long lastHeldMs;
    public int heldBurst;
    public Component actionText;
    public long actionUntil;
    public int frenzy;
    public long frenzyAt;
    public Form frenzyForm = Form.HUMAN;
    public long bloodMoonUntil;
    public long bloodMoonMaxUntil;

    /** Epoch-ms of the last player hit. */
    public long lastHit;
    /** The last two swing times (epoch ms). */
    public long lastSwing, prevSwing;
    public boolean fullChargeHit;
    public boolean bleedHeal;
    public int rendCount;
    public boolean bmStrike;
    public double rendDamage;

    // ---- lifesteal "feast wave" tracking ----
    public long feastWindowAt;   // window start
    public double feastHealed;   // healing received in the current window

    /** Saved hotbar contents. */
    public ItemStack[] savedHotbar;
    public BleedManager.Saved rendSaved;
    public int rendCountBefore;
    public double gorge;
    public long gorgeAt;
    public long gorgeFadeAt;
    public long backstabUntil;
    /** Shadowcloak active until epoch-ms. */
    public long cloakUntil;
    public boolean cloakSurvivesDamage;
    public boolean cloakBackstab;
    public long eclipseUntil;
    public long shadowstepKillUntil;
    public boolean backstabHit;
    public long orbReadyAt;
    /** Winter Storm active until ms. */
    public long stormUntil;
    public long rootUntil;
    public double grudge;
    public long grudgeAt;
    public long grudgeFrenzyAt;
    /** Raw damage and its armor-adjusted value of the last hit taken. */
    public double lastRawDamage;
    public double lastArmoredDamage;
    public double grudgeFrenzyFraction;
    public double wallAbsorbed;
    public long wallUntil;
    /** Guardian Wall: wall center and its facing normal. */
    public Location wallCenter;
    public Vector wallNormal;
    public double wallHalfWidth;
    public long reckoningUntil;
    public long reckoningMaxUntil;
    public int reckoningStacks;
    public int reckoningTier;
    public int reckoningChoice;
    /** Hollow Legion active until ms. */
    public long legionUntil;
    public int hollowThrallKills;
    public int hollowPlayerKills;
    public long blightUntil;
    public int blightTier;
    public int blightChoice;
    public double blightRadius;
    public int bloodMoonKills;
    public long exhaustedUntil;
    public long channelUntil;
    public double channelDamageTaken;
    public boolean channelKilled;
    public long hexChargeUntil;
    public double hexChargeDamage;
    /** Ember Step window (until ms) + its center. */
    public long emberStepUntil;
    public Location emberStepCenter;

    /** Records a melee swing, keeping the previous one as well. */
    public void noteSwing(long now) {
        // a swing within 60ms of a hit belongs to that hit
        if (now - lastHit <= 60L) return;
        prevSwing = lastSwing;
        lastSwing = now;
    }
    /** Marks a damage hit and returns the swing time it is judged against.
     *  A swing less than 60ms before the hit counts as the same swing, so the
     *  previous one is the reference. */
    public long hitReference(long now) {
        // A swing strictly less than 60ms before the hit counts as the hit's own swing, so the
        // reference is the swing before it. Example: lastSwing=1000, prevSwing=400, hit at 1040
        // gives 400; a hit at 1100 gives 1000.
        boolean swingFirst = now - lastSwing < 60;
        long ref = swingFirst ? prevSwing : lastSwing;
        lastHit = now;
        // A hit with no swing just before it is recorded as a swing, so the next hit measures from
        // this one.
        if (!swingFirst) {
            prevSwing = lastSwing;
            lastSwing = now;
        }
        return ref;
    }
    /**
     * Grant full charge for the next hit by pushing both swing times 10s back.
     */
    public void grantFullCharge(long now) {
        // Both are set because hitReference may return either one; whichever it picks, the
        // reference is 10s old.
        lastSwing = now - 10_000L;
        prevSwing = now - 10_000L;
    }

    // ---- per-skill cooldowns (charges / timers / holds) ----

    public static final class Cd {
        public int charges = -1; // -1 = not yet initialized
        public long rechargeEndMs;
        public long lastCdMs;
        public boolean held;
        public boolean wasEmpty;
    }

    /**
     * Keyed by skill only, so two forms' skills never share a cooldown entry.
     */
    private final EnumMap<Skill, Cd> cds = new EnumMap<>(Skill.class);

    public Cd cd(Skill s) {
        // Created on first access and kept, so callers change this same Cd object in place.
        return cds.computeIfAbsent(s, k -> new Cd());
    }

    public void resetCd(Skill s) {
        // The next cd() call creates a fresh Cd with charges back at -1, so charges are
        // initialized again.
        cds.remove(s);
    }
}
