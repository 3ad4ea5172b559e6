package pelsato.fallen.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;

import org.bukkit.entity.Player;

/**
 * Form unlocks. Per-form tiers set what an unlock costs in essence; the player
 * pays from the essence of owned forms, current form first, biggest balances
 * next. Forms a player already invested in count as owned. With
 * unlock.enabled=false nothing is locked.
 */
public final class UnlockService {

    public enum Result { OK, ALREADY, NOT_ENOUGH, DISABLED, NOT_A_FORM }

    public record Outcome(Result result, int cost, int have, Map<String, Integer> spent) {}

    private final FallenPlugin plugin;

    public UnlockService(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("unlock.enabled", true);
    }

    /** forms listed in unlock.free need no unlock */
    public boolean isFree(Form f) {
        return plugin.getConfig().getStringList("unlock.free").contains(f.id());
    }

    public int tier(Form f) {
        return plugin.getConfig().getInt("unlock.tiers." + f.id(), 2);
    }

    /** essence price of unlocking this form */
    public int cost(Form f) {
        List<Integer> costs = plugin.getConfig().getIntegerList("unlock.tier-costs");
        if (costs.isEmpty()) costs = List.of(40, 90, 160);
        return UnlockRules.costForTier(costs, tier(f));
    }

    /** whether this player may become this form: unlocked, free, or used before
     *  (which records the unlock) */
    public boolean owns(PlayerData d, Form f) {
        // Non-monsters, a disabled unlock system and free forms count as owned without being
        // recorded in d.unlocked.
        if (!f.isMonster() || !enabled() || isFree(f)) return true;
        // A null set is replaced here, so even a plain ownership check can change d.
        if (d.unlocked == null) d.unlocked = new HashSet<>();
        if (d.unlocked.contains(f.id())) return true;
        // owns() writes to the data: the first time past use is seen it is recorded as an unlock,
        // and later checks hit the set directly.
        if (usedBefore(d, f)) {
            d.unlocked.add(f.id());
            return true;
        }
        return false;
    }

    /** a form counts as used if it is the current form, the night form (when
     *  forms aren't permanent), holds essence, or has any skill tier */
    private boolean usedBefore(PlayerData d, Form f) {

        // With permanent forms the night form is not counted as use.
        boolean nightFormCounts = !plugin.forms().permanent();
        if (f.id().equals(d.form)
                || (nightFormCounts && f.id().equals(d.nightForm))
                || d.essence(f) > 0) return true;
        for (Skill s : Skill.forForm(f)) if (d.tier(s) > 0) return true;
        return false;
    }

    /** records every monster form the player already invested in as owned */
    public void grandfather(Player p) {
        PlayerData d = plugin.store().get(p);
        // The result is ignored; the call is made only for owns() recording past use.
        for (Form f : Form.monsters()) owns(d, f); // usedBefore → owns() records the unlock
        plugin.store().save(p);
    }

    /** unlock without paying */
    public void grant(PlayerData d, Form f) {
        if (!f.isMonster()) return;
        if (d.unlocked == null) d.unlocked = new HashSet<>();
        d.unlocked.add(f.id());
    }

    /** owned monster forms */
    public List<Form> owned(PlayerData d) {
        List<Form> out = new ArrayList<>();
        for (Form f : Form.monsters()) if (owns(d, f)) out.add(f);
        return out;
    }

    /** total spendable essence across owned monsters */
    public int spendable(PlayerData d) {
        int sum = 0;
        for (Form o : Form.monsters()) if (owns(d, o)) sum += Math.max(0, d.essence(o));
        return sum;
    }

    /**
     * Debit `cost` per UnlockRules.plan — current form first, then biggest
     * balances (owned forms only).
     * @return the spent map (id → points) or null if the bank can't cover it
     */
    public Map<String, Integer> charge(PlayerData d, int cost) {
        Map<String, Integer> balances = new LinkedHashMap<>();
        for (Form o : Form.monsters())
            if (owns(d, o) && d.essence(o) > 0) balances.put(o.id(), d.essence(o));
        Map<String, Integer> plan = UnlockRules.plan(cost, d.form, balances);
        if (plan == null) return null;
        for (Map.Entry<String, Integer> e : plan.entrySet())
            d.addEssence(Form.byId(e.getKey()), -e.getValue());
        return plan;
    }

    /** Pay essence (current form first, then biggest balances) and unlock. Owned → ALREADY. */
    public Outcome unlock(Player p, Form f) {
        PlayerData d = plugin.store().get(p);
        if (!f.isMonster()) return new Outcome(Result.NOT_A_FORM, 0, 0, Map.of());
        if (!enabled()) return new Outcome(Result.DISABLED, 0, 0, Map.of());
        // An owned form reports zero cost and an empty spend map.
        if (owns(d, f)) return new Outcome(Result.ALREADY, 0, 0, Map.of());
        int cost = cost(f);
        Map<String, Integer> balances = new LinkedHashMap<>();
        for (Form o : Form.monsters())
            if (o != f && owns(d, o) && d.essence(o) > 0)
                balances.put(o.id(), d.essence(o));
        // The current form is the preferred payer; if it isn't among the balances, order is by
        // size alone.
        Map<String, Integer> plan = UnlockRules.plan(cost, d.form, balances);
        if (plan == null)
            return new Outcome(Result.NOT_ENOUGH, cost, UnlockRules.total(balances), Map.of());
        for (Map.Entry<String, Integer> e : plan.entrySet())
            d.addEssence(Form.byId(e.getKey()), -e.getValue());
        // The unlock is granted only after the full plan has been debited.
        grant(d, f);
        plugin.store().save(p);
        p.saveData();
        // have is the bank total before the debit.
        return new Outcome(Result.OK, cost, UnlockRules.total(balances), plan);
    }
}
