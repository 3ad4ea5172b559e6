/*
 * Supplies the fiend form's skills and hooks into casting, slot display, aborts and kills. start
 * builds the hexbolt, hellcircle and cataclysm skills and registers them in the shared map, plus
 * an orb; the other methods use these fields, so start must run first. preCast turns a hellcircle
 * cast into an ember step while the window is open. onKillPost can refund a hexbolt charge after a
 * marked kill.
 */
package pelsato.fallen.form.fiend;

import java.util.Map;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.form.FormModule;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.SkillManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

public final class FiendModule implements FormModule {
    private final FallenPlugin plugin;
    private HexboltSkill hexbolt;
    private HellcircleSkill hellcircle;
    private CataclysmSkill cataclysm;
    private InfernalOrb orb;

    public FiendModule(FallenPlugin plugin) { this.plugin = plugin; }

    public CataclysmSkill cataclysm() { return cataclysm; }
    public InfernalOrb orb() { return orb; }
    public HexboltSkill hexbolt() { return hexbolt; }

    @Override public Form form() { return Form.FIEND; }

    /**
     * The orb is built here but is not put into the skill map; it is reached only through orb().
     */
    @Override
    public void start(Map<Skill, ActiveSkill> skills) {
        hexbolt = new HexboltSkill(plugin);
        skills.put(Skill.HEXBOLT, hexbolt);
        hellcircle = new HellcircleSkill(plugin);
        orb = new InfernalOrb(plugin);
        cataclysm = new CataclysmSkill(plugin);
        skills.put(Skill.HELLCIRCLE, hellcircle);
        skills.put(Skill.CATACLYSM, cataclysm);
    }

    @Override
    public void abort(Player p, Session s) {
        cataclysm.abort(p, s);
        hexbolt.abort(p, s);
    }

    @Override
    public boolean preCast(Player p, Session s, Skill sk, long now) {
        // emberStepUntil is opened by a tier-3 HellcircleSkill cast. This branch returns true
        // whether or not the step succeeds, but the global cooldown (250 ms by default) is set
        // only when it does.
        if (sk == Skill.HELLCIRCLE && s.emberStepUntil > now) {
            if (hellcircle.emberStep(p, s)) {
                s.globalCdEnd = now + plugin.getConfig().getLong("controls.global-cooldown-ms", 250);
            }
            return true;
        }
        return false;
    }

    @Override
    public SkillManager.SlotStatus slotStatus(Skill sk, Session s, Session.Cd cd, long now, boolean ult) {
        // While a channel or charge runs, the slot shows COOLDOWN at full progress with a label;
        // null means this module adds no override.
        if (sk == Skill.CATACLYSM && s.channelUntil > now)
            return new SkillManager.SlotStatus(SkillManager.State.COOLDOWN, 1.0, "Channeling", ult);
        if (sk == Skill.HEXBOLT && s.hexChargeUntil > now)
            return new SkillManager.SlotStatus(SkillManager.State.COOLDOWN, 1.0, "Charging", ult);
        return null;
    }

    @Override
    public boolean onKillPost(Player killer, Session s, long now, boolean wasMarked) {
        // The key includes the form id. A refund needs a marked kill, the setting on (true by
        // default) and refundCharge succeeding.
        String root = "kill-chain." + s.form.id() + ".";
        if (wasMarked && plugin.getConfig().getBoolean(root + "hexbolt-refund-on-marked-kill", true)
            && plugin.skills().refundCharge(killer, Skill.HEXBOLT)) {
            plugin.skills().flash(s, Component.text("Marked kill: Hexfire refunded", NamedTextColor.LIGHT_PURPLE), 1800);
            return true;
        }
        return false;
    }
}
