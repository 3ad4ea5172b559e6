/*
 * Decides and carries out form switches. decide passes SwitchRules.decide four inputs: whether the
 * target is the session's current form, whether switchReadyAt is still ahead, the tier fee, and
 * the player's spendable essence across owned monsters. The caller then uses pay and
 * startCooldown; the switchReadyAt that startCooldown sets is what the next decide and secondsLeft
 * read.
 */
package pelsato.fallen.core;

import java.util.List;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;

/**
 * Form switching: a cooldown after each switch and, for monsters, an essence
 * fee paid from owned monsters (see UnlockService#charge).
 */
public final class SwitchService {

    private final FallenPlugin plugin;

    public SwitchService(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    public int cost(Form target) {
        if (!target.isMonster()) return 0;
        List<Integer> costs = plugin.getConfig().getIntegerList("switch.cost-by-tier");
        // With no configured list, a monster at the default unlock tier 2 costs 10.
        if (costs.isEmpty()) costs = List.of(5, 10, 15);
        return SwitchRules.costForTier(costs, plugin.unlocks().tier(target));
    }

    public long cooldownMs() {
        // A negative setting is clamped to 0; the default of 30 seconds gives 30000 ms.
        return Math.max(0, plugin.getConfig().getLong("switch.cooldown-seconds", 30)) * 1000L;
    }

    public SwitchRules.Decision decide(Session s, PlayerData d, Form target, boolean firstChoice, long now) {
        return SwitchRules.decide(target == s.form, firstChoice, now < s.switchReadyAt,
                cost(target), plugin.unlocks().spendable(d));
    }

    /** charge the essence fee — false if it couldn't be paid */
    public boolean pay(PlayerData d, int cost) {
        return cost <= 0 || plugin.unlocks().charge(d, cost) != null;
    }

    public void startCooldown(Session s, long now) {
        s.switchReadyAt = now + cooldownMs();
    }

    public int secondsLeft(Session s, long now) {
        // Rounds up, so 1500 ms left shows as 2, and once the ready time has passed it shows 0.
        return (int) Math.max(0, Math.ceil((s.switchReadyAt - now) / 1000.0));
    }
}
