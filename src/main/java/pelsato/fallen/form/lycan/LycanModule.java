/*
 * Builds the Lycan skills into the shared skill map and keeps references to Howl, Bleed and Blood
 * Moon for the form hooks. Every hook compares Session timestamps (bloodMoonUntil, exhaustedUntil)
 * against the supplied now to decide whether Blood Moon or Exhausted is in effect. start must run
 * before abort, because the fields stay null until then.
 */
package pelsato.fallen.form.lycan;

import java.util.Locale;
import java.util.Map;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.form.FormModule;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.SkillManager;

import org.bukkit.entity.Player;

/**
 * The Lycan's form logic — Blood Moon's frenzy and cooldown boosts, its kill hook,
 * its slot-status override, Howl mark cleanup — plus the construction of
 * Pounce/Howl/Bleed/BloodMoon.
 */
public final class LycanModule implements FormModule {

    private final FallenPlugin plugin;
    /**
     * Built in start but never put into the skill map; it is reachable only through bleed().
     */
    private BleedManager bleed;
    private BloodMoonSkill bloodMoon;
    private HowlSkill howl;

    public LycanModule(FallenPlugin plugin) { this.plugin = plugin; }

    public BleedManager bleed() { return bleed; }
    public BloodMoonSkill bloodMoon() { return bloodMoon; }
    public HowlSkill howl() { return howl; }

    @Override public Form form() { return Form.LYCAN; }

    @Override
    public void start(Map<Skill, ActiveSkill> skills) {
        skills.put(Skill.POUNCE, new PounceSkill(plugin));
        // Kept in a field so abort can drop this caster's Howl marks.
        howl = new HowlSkill(plugin);
        skills.put(Skill.HOWL, howl);
        bleed = new BleedManager(plugin);
        bloodMoon = new BloodMoonSkill(plugin);
        skills.put(Skill.BLOOD_MOON, bloodMoon);
    }

    @Override
    public void abort(Player p, Session s) {
        bloodMoon.end(p, s, false);
        howl.clearMarks(p);           // caster gone — drop any live marks
    }

    @Override
    public void onKillPre(Player killer, Session s, long now) {
        if (s.bloodMoonUntil > now) bloodMoon.onKill(killer, s);
    }

    @Override
    public double cooldownMultiplier(Session s, Skill sk, long now) {
        return (sk == Skill.POUNCE && s.bloodMoonUntil > now)
                ? plugin.tuning().flat(Skill.BLOOD_MOON, "pounce-cooldown-multiplier", 0.5) : 1.0;
    }

    @Override
    public double hitChainMultiplier(Session s, long now) {
        return s.bloodMoonUntil > now ? plugin.getConfig().getDouble("hit-chain.blood-moon-multiplier", 1.0) : 1.0;
    }

    @Override
    public int frenzyGain(Session s, int n, long now) {
        // Exhausted is checked first, so it zeroes gain even during Blood Moon.
        if (s.exhaustedUntil > now) return 0; // NO frenzy accrual while Exhausted
        // With multiplier 2.0, n=3 gives 6; with 0.2, n=1 rounds to 0 and is raised to 1.
        if (s.bloodMoonUntil > now)
            n = Math.max(1, (int) Math.round(n * plugin.tuning().flat(Skill.BLOOD_MOON, "frenzy-gain-multiplier", 2.0)));
        return n;
    }

    @Override
    public SkillManager.SlotStatus slotStatus(Skill sk, Session s, Session.Cd cd, long now, boolean ult) {
        // While Blood Moon is held, the slot shows its remaining active time, clamped at 0; 4200
        // ms left reads "Active 4s". Any other case returns null.
        if (cd.held && sk == Skill.BLOOD_MOON) {
            double left = Math.max(0, (s.bloodMoonUntil - now) / 1000.0);
            return new SkillManager.SlotStatus(SkillManager.State.COOLDOWN, left,
                    String.format(Locale.ROOT, "Active %.0fs", left), ult);
        }
        return null;
    }
}
