/*
 * Buys skill tiers with the essence of the skill's own form and refunds them on respec. buy checks
 * the tier range, the current tier, the buying order and the tier-2 choice before it charges. It
 * then stores the tier and choice, resets the skill's session cooldown, refreshes passives and
 * saves. respec refunds every bought tier at its current cost, then clears all tiers, choices and
 * session cooldowns.
 */
package pelsato.fallen.core;

import java.util.List;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;

import org.bukkit.entity.Player;

/**
 * Spends a form's essence into skill tiers and choice branches. Tiers are
 * bought in order; tier 2 of an active skill needs a choice (1/2).
 */
public final class UpgradeService {

    private final FallenPlugin plugin;

    public enum Result { OK, ALREADY_OWNED, NEED_PREVIOUS, NEED_CHOICE, NOT_ENOUGH, INVALID }

    public UpgradeService(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    /** cost to buy `tier` (1..3) of a skill */
    public int cost(Skill s, int tier) {
        List<Integer> list = plugin.getConfig().getIntegerList(
                s.isPassive() ? "upgrades.passive-costs" : "upgrades.costs");
        if (list.isEmpty()) return 10 * tier;
        // Without a list, tier t costs 10×t; otherwise tier t reads index t-1, clamped to the last
        // entry.
        return list.get(Math.min(Math.max(tier - 1, 0), list.size() - 1));
    }

    public Result buy(Player p, Skill s, int tier, int choice) {
        if (tier < 1 || tier > 3) return Result.INVALID;
        PlayerData d = plugin.store().get(p);
        int cur = d.tier(s);
        if (cur >= tier) return Result.ALREADY_OWNED;
        // Tiers are bought in order: a player at tier 0 asking for tier 2 gets NEED_PREVIOUS.
        if (cur != tier - 1) return Result.NEED_PREVIOUS;
        if (tier == 2 && s.isActive() && choice != 1 && choice != 2) return Result.NEED_CHOICE;

        Form f = s.form();
        int cost = cost(s, tier);
        if (d.essence(f) < cost) return Result.NOT_ENOUGH;

        d.addEssence(f, -cost);
        d.setTier(s, tier);
        if (tier == 2 && s.isActive()) d.setChoice(s, choice);

        Session sess = plugin.forms().peek(p);
        // Dropping the entry makes the next cd call create a fresh Cd with charges -1.
        if (sess != null && !sess.cd(s).held) sess.resetCd(s); // held cooldowns are left alone
        plugin.forms().refreshPassives(p);
        plugin.store().save(p);
        plugin.milestones().grant(p, "tier_1");
        return Result.OK;
    }

    /** Respec: refund every spent point and clear all tiers/choices. */
    public void respec(Player p) {
        PlayerData d = plugin.store().get(p);
        for (Skill s : Skill.values()) {
            int t = d.tier(s);
            // Refunds tiers 1..t at today's cost, e.g. tier 2 with no cost list returns 10+20.
            for (int i = 1; i <= t; i++) d.addEssence(s.form(), cost(s, i));
        }
        d.tiers.clear();
        d.choices.clear();
        Session sess = plugin.forms().peek(p);
        if (sess != null) for (Skill s : Skill.values()) sess.resetCd(s);
        plugin.forms().refreshPassives(p);
        plugin.store().save(p);
    }
}
