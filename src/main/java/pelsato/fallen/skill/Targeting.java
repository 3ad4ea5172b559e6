/*
 * Decides which entities abilities may hit and which players count as allies, using entity type
 * checks, plugin-owned persistent-data markers and config. Imps and essence-less mobs are
 * recognised by keys namespaced to the plugin. isTarget rejects players, non-living, dead or
 * invalid entities and imps before it accepts enemies. Armour stands pass only if they are
 * training dummies, and other types pass only if config lists them. isAlly prefers an external
 * ally provider and otherwise falls back to scoreboard teams or to treating everyone as an ally.
 */
package pelsato.fallen.skill;

import java.util.List;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.api.AllyProvider;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scoreboard.Team;

/** Target predicate: what abilities may hit (hostiles only, imps never). */
public final class Targeting {

    private final FallenPlugin plugin;
    /**
     * Imps are marked with a STRING entry under this key; isImp checks only that the entry exists.
     */
    private final NamespacedKey impKey;
    private final NamespacedKey noEssenceKey;

    public Targeting(FallenPlugin plugin) {
        this.plugin = plugin;
        this.impKey = new NamespacedKey(plugin, "imp");
        this.noEssenceKey = new NamespacedKey(plugin, "no_essence");
    }

    public NamespacedKey impKey() { return impKey; }
    /** Flag for mobs that yield no Essence. */
    public NamespacedKey noEssenceKey() { return noEssenceKey; }

    public boolean isImp(Entity e) {
        return e.getPersistentDataContainer().has(impKey, PersistentDataType.STRING);
    }

    public boolean noEssence(Entity e) {
        return e.getPersistentDataContainer().has(noEssenceKey, PersistentDataType.BYTE);
    }

    /**
     * Order: self always counts, a registered provider decides alone, and then
     * skills.howl.ally-fallback "team" means same scoreboard team; any other value, including the
     * default "all", makes everyone an ally.
     */
    public boolean isAlly(Player caster, Player other) {
        if (caster.equals(other)) return true;
        AllyProvider allies = plugin.api().allies();
        if (allies != null) return allies.isAlly(caster, other);
        if ("team".equalsIgnoreCase(plugin.getConfig().getString("skills.howl.ally-fallback", "all"))) {
            Team t = caster.getScoreboard().getEntryTeam(caster.getName());
            return t != null && t.hasEntry(other.getName());
        }
        return true;
    }

    /** Hostiles and (config-listed) neutrals only — no players, passives, or imps. */
    public boolean isTarget(Player caster, Entity e) {
        // Players are never targets, whatever their team or ally status.
        if (e == null || e.equals(caster) || e instanceof Player) return false;
        if (!(e instanceof LivingEntity) || e.isDead() || !e.isValid()) return false;
        if (isImp(e)) return false;
        // An armour stand only counts as a target if it's one of our training dummies.
        if (e instanceof ArmorStand) return plugin.dummies().isDummy(e);
        if (e instanceof Enemy) return true;
        List<String> extra = plugin.getConfig().getStringList("targeting.extra-types");
        // Entries are compared with the bare key without namespace, so config must list
        // "iron_golem", not "minecraft:iron_golem".
        return extra.contains(e.getType().getKey().getKey());
    }
}
