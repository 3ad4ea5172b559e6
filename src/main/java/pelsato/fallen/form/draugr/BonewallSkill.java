/*
 * Casts the bone wall. Width and duration scale with tier, the branch comes from tier and choice,
 * and the centre is placed ahead of the player's horizontal facing. The result goes to
 * DraugrManager.startWall, followed by a full charge grant. Nothing happens without a form
 * session.
 */
package pelsato.fallen.form.draugr;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.FrenzyTicket;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/** Костяная стена перед игроком. Ветка 1: шире и толкает сильнее; ветка 2: осколки. */
public final class BonewallSkill implements ActiveSkill {

    private static final Skill SK = Skill.BONEWALL;

    private final FallenPlugin plugin;
    private final DraugrManager draugr;

    public BonewallSkill(FallenPlugin plugin, DraugrManager draugr) {
        this.plugin = plugin;
        this.draugr = draugr;
    }

    @Override
    public void cast(Player p, PlayerData d, int tier, int choice, FrenzyTicket ticket) {
        Session s = plugin.forms().peek(p);
        if (s == null) return;
        Tuning t = plugin.tuning();
        // Branches unlock only from tier 2. Choice 1 is wide and choice 2 is shards; any other
        // choice gets neither.
        boolean wide = tier >= 2 && choice == 1;
        boolean shards = tier >= 2 && choice == 2;
        // Half-width, for example width 4 gives 2, and branch 1 at the default 1.5 multiplier
        // gives 3.
        double half = t.val(SK, "width", tier) / 2.0;
        double push = t.flat(SK, "push-strength", 0.35);
        if (wide) {                                   // ветка 1: шире и толкает крепче
            half *= t.flat(SK, "branch-a-width-mult", 1.5);
            // The branch push replaces the base value of 0.35 rather than scaling it.
            push = t.flat(SK, "branch-a-push-strength", 0.8);
        }
        // Seconds to ticks at 20 per second, truncated, so 3.5 s gives 70 ticks.
        int ticks = (int) (t.val(SK, "duration-seconds", tier) * 20.0);
        // направление взгляда по горизонтали
        Vector dir = p.getLocation().getDirection().setY(0);
        // Looking straight up or down leaves an almost zero vector that cannot be normalised, so
        // +Z is used instead.
        if (dir.lengthSquared() < 1e-4) dir = new Vector(0, 0, 1);
        dir.normalize();
        // The clone keeps dir a unit vector for startWall. The default distance is 2.5 blocks
        // ahead.
        Location center = p.getLocation().add(dir.clone().multiply(t.flat(SK, "distance", 2.5)));
        draugr.startWall(p, s, center, dir, half, ticks, shards, push);
        // Granted only after the wall has started.
        plugin.skills().grantFullCharge(p);
    }
}
