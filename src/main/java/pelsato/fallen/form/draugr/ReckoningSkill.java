/*
 * Commits the Frenzy ticket, turns the level's configured duration from seconds into ticks, and
 * hands it with level, branch and stack count to the Draugr manager to open the reckoning window,
 * then grants full charge.
 */
package pelsato.fallen.form.draugr;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.FrenzyTicket;

import org.bukkit.entity.Player;

/** Reckoning — starts a timed reckoning window through the Draugr manager. */
public final class ReckoningSkill implements ActiveSkill {
    private static final Skill SK = Skill.RECKONING;
    private final FallenPlugin plugin;
    private final DraugrManager draugr;

    public ReckoningSkill(FallenPlugin plugin, DraugrManager draugr) { this.plugin = plugin; this.draugr = draugr; }

    @Override
    public void cast(Player p, PlayerData d, int level, int branch, FrenzyTicket ticket) {
        Session s = plugin.forms().peek(p);
        if (s == null) return;
        ticket.commit();
        // Seconds become ticks at 20 per second and the cast truncates, so 6.0 s gives 120 ticks.
        int ticks = (int) (plugin.tuning().val(SK, "duration-seconds", level) * 20);
        draugr.startReckoning(p, s, ticks, level, branch, ticket.stacks());
        plugin.skills().grantFullCharge(p);
    }
}
