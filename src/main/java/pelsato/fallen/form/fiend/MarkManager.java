/*
 * Keeps at most one mark per entity UUID, each with an absolute expiry time and a damage bonus.
 * bonus() and markedIn() read it, and onDeath passes a spreading mark on to nearby targets.
 * start() must be called once so that tick() runs every 10 ticks; it drops expired marks and marks
 * on missing entities and draws a particle above each live one.
 */
package pelsato.fallen.form.fiend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.model.Skill;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * The marks Hexbolt leaves behind: a short-lived tag carrying a damage bonus,
 * read through {@link #bonus}. A spreading mark passes to nearby unmarked
 * targets when its bearer dies.
 */
public final class MarkManager {

    private final FallenPlugin plugin;
    /**
     * durationMs is kept so a spread copy gets the full original duration, not just the time that
     * was left.
     */
    private record Mark(long expiresAt, double bonus, boolean spread, long durationMs) {}
    private final Map<UUID, Mark> marks = new HashMap<>();

    public MarkManager(FallenPlugin plugin) { this.plugin = plugin; }

    public void start() {
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 10L, 10L);
    }

    /** Mark a target, replacing any existing mark. */
    public void mark(LivingEntity e, long durationMs, double bonus, boolean spread) {
        // Replacing means a later, weaker or shorter mark overwrites a stronger one.
        marks.put(e.getUniqueId(), new Mark(System.currentTimeMillis() + durationMs, bonus, spread, durationMs));
    }

    public double bonus(Entity e) {
        Mark m = marks.get(e.getUniqueId());
        // The expiry is checked here because tick() only purges every 10 ticks, so an expired
        // entry can stay in the map for up to half a second.
        return (m == null || System.currentTimeMillis() > m.expiresAt) ? 0.0 : m.bonus;
    }

    /** Live marked mobs within a horizontal radius. */
    public List<LivingEntity> markedIn(World w, Location c, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        // Searches a box that reaches 4 blocks vertically, then trims its corners to a horizontal
        // circle of the given radius.
        for (LivingEntity e : w.getNearbyLivingEntities(c, radius, 4, radius)) {
            // Horizontal distance check within the search box.
            double dx = e.getLocation().getX() - c.getX(), dz = e.getLocation().getZ() - c.getZ();
            if (dx * dx + dz * dz > radius * radius) continue;
            if (bonus(e) > 0) out.add(e);
        }
        return out;
    }

    /** Called on death: a live spreading mark passes to nearby unmarked targets. */
    public void onDeath(LivingEntity victim, Player killer) {
        // Removing first drops the dead entity's mark even when it does not spread.
        Mark m = marks.remove(victim.getUniqueId());
        if (m == null || !m.spread || System.currentTimeMillis() > m.expiresAt) return;
        double r = plugin.tuning().flat(Skill.HEXBOLT, "spread-radius", 6);
        for (LivingEntity e : victim.getWorld().getNearbyLivingEntities(victim.getLocation(), r)) {
            if (e.equals(victim) || !plugin.targeting().isTarget(killer, e)) continue;
            // Already-marked targets are skipped so spreading never overwrites a mark; new copies
            // spread too, so a chain of deaths can keep passing it on.
            if (bonus(e) > 0) continue;
            mark(e, m.durationMs, m.bonus, true);
            e.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME,
                    e.getLocation().add(0, 1.0, 0), 12, 0.3, 0.5, 0.3, 0.02);
        }
    }

    private void tick() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Mark>> it = marks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Mark> en = it.next();
            Entity e = Bukkit.getEntity(en.getKey());
            if (e == null || !e.isValid() || now > en.getValue().expiresAt) { it.remove(); continue; }
            e.getWorld().spawnParticle(Particle.ANGRY_VILLAGER,
                    e.getLocation().add(0, e.getHeight() + 0.4, 0), 1, 0.1, 0.1, 0.1, 0);
        }
    }
}
