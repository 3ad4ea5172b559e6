/*
 * Wires the Wraith form in: start builds one WraithManager, gives that same instance to the three
 * Wraith skills it registers, then starts its cloak tick loop. The manager field stays null until
 * start runs, so abort and manager depend on that order.
 */
package pelsato.fallen.form.wraith;

import java.util.Map;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.form.FormModule;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/** The Wraith form: registers its skills and suppresses the aura while cloaked. */
public final class WraithModule implements FormModule {

    private final FallenPlugin plugin;
    /**
     * Shared by all three skills and abort.
     */
    private WraithManager wraith;

    public WraithModule(FallenPlugin plugin) { this.plugin = plugin; }

    public WraithManager manager() { return wraith; }

    @Override public Form form() { return Form.WRAITH; }

    @Override
    public void start(Map<Skill, ActiveSkill> skills) {
        wraith = new WraithManager(plugin);
        skills.put(Skill.SHADOWSTEP, new ShadowstepSkill(plugin, wraith));
        skills.put(Skill.HOLLOW_CLOAK, new HollowCloakSkill(plugin, wraith));
        skills.put(Skill.ECLIPSE, new EclipseSkill(plugin, wraith));
        wraith.start();
    }

    @Override
    public void abort(Player p, Session s) { wraith.abort(p, s); }

    /**
     * Unlike WraithManager.cloaked, this ignores form and applied effects.
     */
    @Override
    public boolean auraSuppressed(Session s, long now) { return s.cloakUntil > now; }

    @Override
    public boolean onKillPost(Player killer, Session s, long now, boolean wasMarked) {
        // Only kills inside the Shadowstep kill window earn frenzy or a refund.
        if (s.shadowstepKillUntil <= now) return false;
        int gain = plugin.getConfig().getInt("frenzy.wraith-sources.shadowstep-kill", 1);
        if (gain > 0) plugin.skills().addFrenzy(killer, gain);
        // Needs Shadowstep tier 3 or above; if refundCharge fails, the window stays open for
        // another kill.
        if (plugin.store().get(killer).tier(Skill.SHADOWSTEP) >= 3
            && plugin.skills().refundCharge(killer, Skill.SHADOWSTEP)) {
            // Closing the window allows one refund per window.
            s.shadowstepKillUntil = 0;
            plugin.skills().flash(s, Component.text("Shadowstep refunded",
                NamedTextColor.GRAY), 1500L);
        }
        // Returns false in every case.
        return false;
    }
}
