package pelsato.fallen.core;

import java.util.List;

/**
 * Pure form-switch decisions: the first pick is free; after that a cooldown
 * and, for paid targets, an essence fee.
 */
public final class SwitchRules {

    private SwitchRules() {}

    public enum Decision {
        /** already that form — nothing to do */
        SAME,
        /** first-ever pick — free */
        FIRST_FREE,
        /** still cooling down after an earlier switch */
        COOLDOWN,
        /** zero-cost target */
        FREE,
        /** can't afford the essence fee */
        NOT_ENOUGH,
        /** pay the fee */
        PAY
    }

    /** essence fee for a given tier */
    public static int costForTier(List<Integer> costByTier, int tier) {
        return UnlockRules.costForTier(costByTier, tier);
    }

    public static Decision decide(boolean sameForm, boolean firstChoice,
                                  boolean cooling, int cost, int spendable) {
        // Order matters: same form wins over a free first pick, and the first pick skips both
        // cooldown and fee. Cooldown is checked before the fee, so a cooling player who also can't
        // pay sees COOLDOWN.
        if (sameForm) return Decision.SAME;
        if (firstChoice) return Decision.FIRST_FREE;
        if (cooling) return Decision.COOLDOWN;
        // A zero-cost target is FREE even with no spendable essence.
        if (cost <= 0) return Decision.FREE;
        if (spendable < cost) return Decision.NOT_ENOUGH;
        return Decision.PAY;
    }
}
