package pelsato.fallen.form.frostling;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import pelsato.fallen.FallenPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Visual + control helpers shared by the Frostling skills.
 */
public final class FrostEffects {

    /**
     * Both dust colours use size 1.2. Fang and ring alternate them point by point.
     */
    static final Particle.DustOptions WHITE = new Particle.DustOptions(Color.WHITE, 1.2F);
    static final Particle.DustOptions BLUE = new Particle.DustOptions(Color.fromRGB(80, 170, 255), 1.2F);

    private final FallenPlugin plugin;
    /**
     * Holds only mobs that this class switched to unaware. A UUID stays in the set until the task
     * scheduled in freeze() runs.
     */
    private final Set<UUID> unaware = new HashSet<>(); // mobs whose AI is currently paused by freeze()

    public FrostEffects(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    /** Slowness via potion effect. A stronger, longer-lasting slowness already on the target is kept. */
    public void slow(LivingEntity e, int ticks, int amplifier) {
        PotionEffect cur = e.getPotionEffect(PotionEffectType.SLOWNESS);
        // A slowness is kept only if its amplifier is strictly higher and it lasts at least as
        // long. An equal amplifier is replaced, which refreshes its duration.
        if (cur != null && cur.getAmplifier() > amplifier && cur.getDuration() >= ticks) return; // keep the stronger one
        e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, amplifier, false, true, false));
    }

    /** Freeze: heavy slowness + forced Frozen status + pause a mob's AI so it stops fighting. */
    public void freeze(LivingEntity e, int ticks) {
        // Zero or negative ticks do nothing, so callers can pass 0 to mean "no freeze". The Frozen
        // status is set to ticks + 40, is never lowered, and is capped at the entity maximum. For
        // example, 20 ticks gives 60.
        if (ticks <= 0) return;
        e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, 6, false, true, false)); // amp 6 ≈ no movement
        // Build up visible Frozen status for the freeze window
        e.setFreezeTicks(Math.min(e.getMaxFreezeTicks(), Math.max(e.getFreezeTicks(), ticks + 40)));
        World w = e.getWorld();
        w.spawnParticle(Particle.SNOWFLAKE, e.getLocation().add(0, e.getHeight() / 2, 0), 12, 0.3, 0.4, 0.3, 0.02);
        if (e instanceof Mob m && !bossLike(m)) {
            // A mob that is already unaware is left alone and is never re-enabled here.
            // Re-freezing a paused mob does not extend the pause; the first scheduled task wakes
            // it.
            if (m.isAware() && unaware.add(m.getUniqueId())) {
                m.setAware(false);
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    unaware.remove(m.getUniqueId());
                    // A dead or unloaded mob is not touched again.
                    if (m.isValid()) m.setAware(true);
                }, ticks);
            }
        }
    }

    /** Never hard-freeze bosses (config stagger.immune-max-health). */
    private boolean bossLike(LivingEntity e) {
        AttributeInstance max = e.getAttribute(Attribute.MAX_HEALTH);
        // An entity with no max-health attribute never counts as boss-like.
        return max != null && max.getValue() >= plugin.getConfig().getDouble("stagger.immune-max-health", 100.0);
    }

    /** Snap an XZ location to the nearest ground instead of dropping the fang into a pit. */
    public static Location ground(Location l) {
        Block b = l.getBlock();
        // walk up to the surface if we started below ground, walk down onto the floor if we started in the air
        for (int i = 0; i < 2 && !b.isPassable(); i++) b = b.getRelative(0, 1, 0);
        for (int i = 0; i < 4 && b.getRelative(0, -1, 0).isPassable() && b.getY() > l.getWorld().getMinHeight(); i++)
            b = b.getRelative(0, -1, 0);
        return new Location(l.getWorld(), l.getX(), b.getY(), l.getZ());
    }

    /** A blue-white ice fang rising from y .. ~1.5 blocks — the Ice Dust visual. */
    public static void fang(Location base) {
        World w = base.getWorld();
        Particle.DustOptions hi = WHITE, lo = BLUE;
        for (double h = 0; h <= 1.5; h += 0.3) {
            // The radius tapers from 0.55 at the base to 0 at 1.5 blocks, giving a cone.
            double r = 0.55 * (1.0 - h / 1.5);
            // Six points per layer below 1.2, then one point at the tip.
            int pts = h < 1.2 ? 6 : 1;
            for (int i = 0; i < pts; i++) {
                double a = (Math.PI * 2 * i / pts) + h; // spiral twist up the spire
                Location at = base.clone().add(Math.cos(a) * r, h, Math.sin(a) * r);
                w.spawnParticle(Particle.DUST, at, 1, 0, 0, 0, 0, (i % 2 == 0 ? hi : lo));
            }
        }
        w.spawnParticle(Particle.SNOWFLAKE, base.clone().add(0, 1.5, 0), 3, 0.1, 0.1, 0.1, 0.01);
    }

    /** A dust ring at the given radius, y blocks above c. */
    public static void ring(Location c, double radius, int points, double y) {
        World w = c.getWorld();
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2 * i / points;
            Location at = c.clone().add(Math.cos(a) * radius, y, Math.sin(a) * radius);
            w.spawnParticle(Particle.DUST, at, 1, 0, 0, 0, 0, (i % 2 == 0 ? WHITE : BLUE));
            // A snowflake at every third point.
            if (i % 3 == 0) w.spawnParticle(Particle.SNOWFLAKE, at, 1, 0.05, 0.05, 0.05, 0.01);
        }
    }
}
