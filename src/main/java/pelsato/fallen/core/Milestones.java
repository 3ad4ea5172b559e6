/*
 * Grants a milestone once per player: a positive configured reward is credited to a form's essence
 * pool and the lifetime total, then a message, a sound and a save follow.
 */
package pelsato.fallen.core;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/** One-time rewards for milestones. Bonus essence lands in the active form's pool, else the preferred
 *  monster form's, else the lycan pool. */
public final class Milestones {
    private final FallenPlugin plugin;

    public Milestones(FallenPlugin plugin) { this.plugin = plugin; }

    public void grant(Player p, String id) {
        PlayerData d = plugin.store().get(p);
        // Set.add returns false for an id already held, so a repeated grant does nothing at all,
        // not even the message.
        if (!d.milestones.add(id)) return;
        // A missing key yields 0, so no essence is added, yet the milestone is recorded and
        // announced.
        int reward = plugin.getConfig().getInt("milestones." + id, 0);
        if (reward > 0) {
            // isActive already checks that a session exists, so peek is not null here.
            Form bucket = plugin.forms().isActive(p) ? plugin.forms().peek(p).form
                    : d.preferred() != null && d.preferred().isMonster() ? d.preferred() : Form.LYCAN;
            d.addEssence(bucket, reward);
            d.lifetimeEssence += reward;
        }
        String name = plugin.getConfig().getString("milestone-names." + id, id);
        p.sendMessage(plugin.msg().raw("milestone", Msg.t("name", name), Msg.n("reward", reward)));
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.4f);
        plugin.store().save(p);
    }
}
