/*
 * Reads skill settings under skills.<id>.<key>. val takes either a per-tier list or a single
 * number, flat reads one number with a default, and maxCharges builds on val.
 */
package pelsato.fallen.core;

import java.util.List;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.model.Skill;

/** Reads per-tier scaled values from the config. Index = tier, clamped to the list. */
public final class Tuning {

    private final FallenPlugin plugin;

    public Tuning(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    public double val(Skill s, String key, int tier) {
        String path = "skills." + s.id() + "." + key;
        List<Double> list = plugin.getConfig().getDoubleList(path);
        if (list.isEmpty()) return plugin.getConfig().getDouble(path, 0);
        // With three entries, tier 5 reads index 2 and tier -1 reads index 0.
        int idx = Math.min(Math.max(tier, 0), list.size() - 1);
        return list.get(idx);
    }

    public double flat(Skill s, String key, double def) {
        return plugin.getConfig().getDouble("skills." + s.id() + "." + key, def);
    }

    public int maxCharges(Skill s, int tier) {
        // An unset value (0) or anything below 1 after truncation still yields one charge.
        return Math.max(1, (int) val(s, "max-charges", tier));
    }
}
