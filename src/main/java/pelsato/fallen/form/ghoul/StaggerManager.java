package pelsato.fallen.form.ghoul;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.model.Skill;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Global poise meter: damaging hits add poise to the entity, whoever deals them — it is a
 * property of the entity, not the attacker. When the meter reaches the threshold the entity
 * is staggered (takes extra damage) and then briefly poise-immune. Entities at or above the
 * configured max health are immune to the meter itself.
 *
 * <p>Configured under {@code stagger:} in config.yml. Also hosts floating-text feedback
 * (damage numbers).
 */
public final class StaggerManager {

    /**
     * Per-entity meter; all times are epoch milliseconds.
     */
    private static final class Poise {
        double value;
        long lastGain;
        long staggerUntil;
        long immuneUntil;
        UUID by;   // last attacker
    }

    private final FallenPlugin plugin;
    /**
     * Keyed by target UUID; tick() drops finished and invalid entries.
     */
    private final Map<UUID, Poise> poise = new HashMap<>();

    public StaggerManager(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Runs every 10 ticks, so decay and the stagger marker update every half second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 10L, 10L);
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("stagger.enabled", true);
    }

    /** Fractional extra damage an entity currently takes from everything (e.g. 0.30 = +30%). */
    public double bonus(Entity e) {
        // Only the stagger window adds damage; the immunity after it does not.
        Poise p = poise.get(e.getUniqueId());
        return (p != null && System.currentTimeMillis() < p.staggerUntil)
                ? plugin.getConfig().getDouble("stagger.damage-bonus", 0.30)
                : 0.0;
    }

    public boolean isStaggered(Entity e) {
        return bonus(e) > 0;
    }

    /** Account a damaging hit dealt to {@code target} by {@code attacker} (pays frenzy on break). */
    public void hit(Player attacker, LivingEntity target, double amount) {
        if (!enabled() || amount <= 0) return;
        if (!plugin.targeting().isTarget(attacker, target)) return;
        FileConfiguration cfg = plugin.getConfig();
        AttributeInstance mh = target.getAttribute(Attribute.MAX_HEALTH);
        // Entities with max health at or above the limit (default 100) never build poise.
        if (mh != null && mh.getValue() >= cfg.getDouble("stagger.immune-max-health", 100.0)) return;

        long now = System.currentTimeMillis();
        Poise p = poise.computeIfAbsent(target.getUniqueId(), k -> new Poise());
        // Hits during stagger or immunity are ignored and do not refresh lastGain.
        if (now < p.staggerUntil || now < p.immuneUntil) return;   // poise-immune

        p.by = attacker.getUniqueId();
        // The threshold is at least 1. Poise is capped there, so overflow is lost: with 4 of 5
        // poise, a 3-damage hit breaks and the extra 2 vanishes.
        double threshold = Math.max(1.0, cfg.getDouble("stagger.threshold", 5.0));
        p.value = Math.min(threshold, p.value + amount);
        p.lastGain = now;

        World w = target.getWorld();
        Location top = target.getLocation().add(0, target.getHeight() + 0.2, 0);
        if (p.value >= threshold) {
            breakPoise(attacker, target, p, now);
        } else if (p.value >= threshold * 0.6) {
            w.spawnParticle(Particle.CRIT, top, 4, 0.2, 0.1, 0.2, 0.05);
        }
    }

    private void breakPoise(Player attacker, LivingEntity target, Poise p, long now) {
        FileConfiguration cfg = plugin.getConfig();
        double secs = cfg.getDouble("stagger.seconds", 1.5);
        p.value = 0;
        p.staggerUntil = now + (long) (secs * 1000);
        // Immunity starts when the stagger ends: with the defaults, 1.5 s of stagger then 4 s
        // immune, 5.5 s in all.
        p.immuneUntil = p.staggerUntil + (long) (cfg.getDouble("stagger.immune-seconds", 4.0) * 1000);

        // 1.5 s → 30 ticks. Amplifiers are zero-based, so 6 is Slowness VII and 3 is Weakness IV.
        int ticks = (int) (secs * 20);
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, 6, false, false, false));
        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, ticks, 3, false, false, false));

        World w = target.getWorld();
        Location c = target.getLocation().add(0, target.getHeight() * 0.6, 0);
        w.playSound(c, Sound.ITEM_SHIELD_BREAK, 1.0f, 1.1f);
        w.spawnParticle(Particle.CRIT, c, 30, 0.4, 0.4, 0.4, 0.3);
        w.spawnParticle(Particle.DUST, c, 20, 0.4, 0.4, 0.4, 0,
                new Particle.DustOptions(Color.fromRGB(255, 200, 60), 1.4f));
        attacker.playSound(attacker.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.9f);
        floatText(attacker, c.clone().add(0, 0.6, 0), Component.text("STAGGER", NamedTextColor.GOLD), 20);

        // Frenzy goes to the attacker whose hit broke the poise.
        int fz = cfg.getInt("stagger.frenzy", 1);
        if (fz > 0) plugin.skills().addFrenzy(attacker, fz);
    }

    // ---- skills as poise ----

    /** Poise a skill deals, configured per skill id. */
    public double skillPoise(Skill sk) {
        // Skills without their own entry deal 2.0 poise.
        return plugin.getConfig().getDouble("stagger.skill-poise." + sk.id(), 2.0);
    }

    // ---- shared feedback ----

    /** Floating text visible only to the viewer that rises for {@code lifeTicks}; decoration, not mechanics. */
    public void floatText(Player viewer, Location at, Component text, int lifeTicks) {
        // This switch also hides the STAGGER label, not just damage numbers.
        if (!plugin.getConfig().getBoolean("feedback.damage-numbers", true)) return;
        TextDisplay td = at.getWorld().spawn(at, TextDisplay.class, d -> {
            // Hidden from everyone and shown only to the viewer below; it is not saved with the
            // chunk.
            d.setVisibleByDefault(false);
            d.setPersistent(false);
            d.text(text);
            d.setBillboard(Display.Billboard.CENTER);
            d.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            d.setShadowed(true);
            d.setViewRange(0.4f);
        });
        viewer.showEntity(plugin, td);
        new BukkitRunnable() {
            int t = 0;
            @Override public void run() {
                // Removed after lifeTicks or once invalid; it rises 0.04 blocks per tick, e.g. 0.8
                // blocks over 20 ticks.
                if (!td.isValid() || ++t > lifeTicks) { td.remove(); cancel(); return; }
                td.teleport(td.getLocation().add(0, 0.04, 0));
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /** Damage number near a hit target, visible only to the viewer. */
    public void damageNumber(Player viewer, LivingEntity target, double dmg, TextColor color, boolean big) {
        if (dmg <= 0) return;
        // Jitter of up to ±0.3 blocks keeps numbers from quick hits apart.
        Location at = target.getLocation().add(0, target.getHeight() + 0.3, 0)
                .add((Math.random() - 0.5) * 0.6, 0, (Math.random() - 0.5) * 0.6);
        // 10 and above shows whole numbers (12.46 → "12"), below one decimal (3.46 → "3.5");
        // Locale.ROOT keeps the dot as separator.
        String s = String.format(Locale.ROOT, dmg >= 10 ? "%.0f" : "%.1f", dmg);
        Component c = Component.text(s, color);
        floatText(viewer, at, big ? c.decorate(TextDecoration.BOLD) : c, big ? 18 : 14);
    }

    // ---- meter upkeep + stagger marker ----

    private void tick() {
        long now = System.currentTimeMillis();
        long decay = (long) (plugin.getConfig().getDouble("stagger.decay-seconds", 3.0) * 1000);
        Iterator<Map.Entry<UUID, Poise>> it = poise.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Poise> en = it.next();
            Poise p = en.getValue();
            Entity e = Bukkit.getEntity(en.getKey());
            // Drops entries whose entity is unloaded, dead or removed.
            if (e == null || !e.isValid()) { it.remove(); continue; }
            // Decay is checked only outside the stagger window; a decay of 0 turns it off.
            if (now < p.staggerUntil) {
                // crits above the head while staggered
                e.getWorld().spawnParticle(Particle.CRIT,
                        e.getLocation().add(0, e.getHeight() + 0.3, 0), 3, 0.2, 0.05, 0.2, 0.02);
            } else if (p.value > 0 && decay > 0 && now - p.lastGain > decay) {
                p.value = 0;   // meter resets after decay-seconds without gain
            }
            // An entry is kept until its meter is empty and both timers have passed, so immunity
            // stays in force until it ends.
            if (p.value <= 0 && now >= p.immuneUntil && now >= p.staggerUntil) it.remove();
        }
    }
}
