package pelsato.fallen.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure unlock economy. Essence balances across forms form one bank: the
 * preferred form's balance is spent first, then the remaining balances in
 * descending size.
 */
public final class UnlockRules {

    private UnlockRules() {}

    /** the global bank: total spendable = sum of positive balances */
    public static int total(Map<String, Integer> balances) {
        int n = 0;
        // Negative balances are skipped, so they don't reduce the bank.
        for (int v : balances.values()) if (v > 0) n += v;
        return n;
    }

    /** essence cost by tier (tiers below 1 use the first entry, above the list the last) */
    public static int costForTier(List<Integer> costByTier, int tier) {
        if (costByTier.isEmpty()) return 0;
        // Tier 1 uses index 0, and tiers 0 or below also use index 0. Tier 5 on three entries uses
        // the last, and a negative configured cost becomes 0.
        int i = Math.max(1, tier) - 1;
        return Math.max(0, costByTier.get(Math.min(i, costByTier.size() - 1)));
    }

    /**
     * The charge plan, or null when the bank can't cover the cost.
     *  - balances: id → held essence
     *  - preferred: the id charged FIRST. Remainder drains in descending balance order.
     * Plan sums to `cost` exactly. Cost 0 → empty plan.
     */
    public static Map<String, Integer> plan(int cost, String preferred, Map<String, Integer> balances) {
        // A negative cost or too small a bank gives null, never a partial plan.
        if (cost < 0 || total(balances) < cost) return null;
        List<String> order = new ArrayList<>(balances.keySet());
        // Preferred id first, then larger balances, then id order so ties give the same plan every
        // time. Example: cost 12 with a=5 (preferred), b=4, c=9 takes a=5 then c=7.
        order.sort(Comparator.<String>comparingInt(id -> id.equals(preferred) ? 0 : 1)
                .thenComparingInt(id -> -balances.getOrDefault(id, 0))
                .thenComparing(Comparator.naturalOrder()));
        Map<String, Integer> taken = new LinkedHashMap<>();
        int left = cost;
        for (String id : order) {
            if (left <= 0) break;
            // Non-positive balances contribute nothing and never appear in the plan.
            int take = Math.min(left, Math.max(0, balances.getOrDefault(id, 0)));
            if (take > 0) {
                taken.put(id, take);
                left -= take;
            }
        }
        return taken;
    }
}
