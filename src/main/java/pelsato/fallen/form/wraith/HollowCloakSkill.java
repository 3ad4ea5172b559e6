/*
 * Hollow Cloak cast: it converts the tuned duration to ticks and hands it to
 * WraithManager.startCloak. Along with it go a survival flag from tier 3 and, for Branch A, a
 * speed duration equal to the cloak's length. It then grants a full charge. Without a session the
 * cast does nothing.
 */
package pelsato.fallen.form.wraith;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.FrenzyTicket;

import org.bukkit.entity.Player;

/** Starts the wraith cloak for the tuned duration. From tier 3 the cloak survives;
 * Branch A grants speed for the cloak's length. */
public final class HollowCloakSkill implements ActiveSkill {

    private static final Skill SK = Skill.HOLLOW_CLOAK;
    private final FallenPlugin plugin;
    private final WraithManager wraith;

    public HollowCloakSkill(FallenPlugin plugin, WraithManager wraith) {
        this.plugin = plugin;
        this.wraith = wraith;
    }

    @Override
    public void cast(Player p, PlayerData d, int tier, int choice, FrenzyTicket ticket) {
        Session s = plugin.forms().peek(p);
        if (s == null) return;
        Tuning t = plugin.tuning();

        // Seconds convert at 20 ticks each, so 4 seconds gives 80 ticks.
        int ticks = (int) (t.val(SK, "duration-seconds", tier) * 20.0);
        boolean survives = tier >= 3;
        // 0 is passed as the speed duration outside Branch A.
        int speed = (tier >= 2 && choice == 1) ? ticks : 0;
        wraith.startCloak(p, s, ticks, survives, speed);
        plugin.skills().grantFullCharge(p);
    }
}
