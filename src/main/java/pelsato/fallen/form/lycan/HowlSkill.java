package pelsato.fallen.form.lycan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.api.BannerZoneProvider;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.FrenzyTicket;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Howl — "The pack answers." AoE buff to allied players; consumes frenzy stacks to
 * heal the caster and nearby allies. Pulls weak mobs onto the caster, optionally
 * slows and weakens enemies, and at tier 3 reveals and marks enemies.
 */
public final class HowlSkill implements ActiveSkill {

    private final FallenPlugin plugin;

    /** Hunter's Howl — a target marked by a specific Lycan. */
    private final Map<UUID, Mark> marks = new HashMap<>();

    /**
     * until is wall-clock millis. Marks are keyed by target, so a later mark from any caster
     * replaces the earlier one.
     */
    private record Mark(UUID caster, long until) {}

    public HowlSkill(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    /** Damage multiplier while this caster's own Howl mark is live on the target.
     *  Expired marks are dropped as seen. */
    public double markMultiplier(Player caster, Entity target) {
        // Fast path that skips the lookup when no marks are live.
        if (marks.isEmpty()) return 1.0;
        Mark m = marks.get(target.getUniqueId());
        if (m == null) return 1.0;
        // Also drops the mark once the target is no longer valid, even when the asking caster is
        // not the marker.
        if (m.until() <= System.currentTimeMillis() || !target.isValid()) {
            marks.remove(target.getUniqueId());            // expired or gone — drop quietly
            return 1.0;
        }
        if (!m.caster().equals(caster.getUniqueId())) return 1.0; // only the marking caster benefits
        // A negative mark-bonus is clamped to 0, so the result is never below 1.0. The default of
        // 0.15 gives 1.15.
        return 1.0 + Math.max(0, plugin.tuning().flat(Skill.HOWL, "mark-bonus", 0.15));
    }

    /** Drops every mark placed by the given caster. */
    public void clearMarks(Player caster) {
        // removeIf on the values view removes the whole map entries.
        marks.values().removeIf(m -> m.caster().equals(caster.getUniqueId()));
    }

    private void mark(Player caster, LivingEntity e, int ticks) {
        // One tick is 50 ms, so 160 ticks expire 8000 ms from now. Any existing mark on this
        // target is overwritten.
        marks.put(e.getUniqueId(), new Mark(caster.getUniqueId(),
                System.currentTimeMillis() + ticks * 50L));
    }

    @Override
    public void cast(Player p, PlayerData d, int tier, int choice, FrenzyTicket ticket) {
        Tuning t = plugin.tuning();
        // Stacks are read before commit. The heal below uses this captured count.
        int frenzy = ticket.stacks();
        ticket.commit();

        double radius = t.val(Skill.HOWL, "radius", tier);
        // Seconds become ticks: 8 s is 160 ticks.
        int buff = (int) (t.flat(Skill.HOWL, "buff-seconds", 8) * 20);
        double weak = t.flat(Skill.HOWL, "weak-mob-max-health", 30);

        World w = p.getWorld();
        Location c = p.getLocation();
        w.playSound(c, Sound.ENTITY_WOLF_GROWL, 1.5f, 0.7f);
        for (int i = 0; i < 48; i++) {
            // 48 ring points spaced 7.5 degrees apart.
            double a = Math.PI * 2 * i / 48;
            w.spawnParticle(Particle.CLOUD, c.clone().add(Math.cos(a) * radius, 0.3, Math.sin(a) * radius),
                    1, 0, 0, 0, 0);
        }

        // Buff allied players in radius.
        for (Player ally : w.getNearbyPlayers(c, radius)) {
            if (ally.getGameMode() == GameMode.SPECTATOR) continue;
            // The caster is always buffed, whether or not it counts as its own ally.
            if (!ally.equals(p) && !plugin.targeting().isAlly(p, ally)) continue;
            ally.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, buff, 0, false, true, true));
            // The choice only matters from tier 2. Amplifier 1 is Speed II.
            if (tier >= 2 && choice == 1) { // Speed Howl
                ally.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, buff, 1, false, true, true));
            } else if (tier >= 2 && choice == 2) { // Strength howl
                ally.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, buff, 0, false, true, true));
            }
        }

        // Consume stacks: heal the caster and allied players.
        if (frenzy > 0) {
            Session s = plugin.forms().peek(p);
            double lo = t.flat(Skill.HOWL, "heal-per-frenzy-min", 1);
            double hi = t.flat(Skill.HOWL, "heal-per-frenzy-max", 2);
            // Heal per consumed stack scales between min and max by Ferocity.
            double heal = frenzy * (lo + (hi - lo) * plugin.passives().ferocity(p, s));
            // Hearts appear only when healGorge reports a positive amount. The count is capped at
            // 6.
            if (plugin.passives().healGorge(p, s, heal) > 0)
                w.spawnParticle(Particle.HEART, p.getLocation().add(0, 1.8, 0), Math.min(6, frenzy), 0.4, 0.2, 0.4, 0);
            // Allies in the radius get the configured share of the caster's heal.
            double share = t.flat(Skill.HOWL, "ally-heal-share", 0.5);
            if (share > 0) {
                for (Player ally : w.getNearbyPlayers(c, radius)) {
                    if (ally.equals(p) || ally.isDead() || ally.getGameMode() == GameMode.SPECTATOR
                            || !plugin.targeting().isAlly(p, ally)) continue;
                    AttributeInstance am = ally.getAttribute(Attribute.MAX_HEALTH);
                    if (am == null) continue;
                    // Clamped to missing health so setHealth never passes max. With max 20, health
                    // 18 and a share of 3, give is 2.
                    double give = Math.min(am.getValue() - ally.getHealth(), heal * share);
                    if (give <= 0) continue;
                    ally.setHealth(ally.getHealth() + give);
                    w.spawnParticle(Particle.HEART, ally.getLocation().add(0, 1.8, 0), 3, 0.3, 0.2, 0.3, 0);
                }
            }
        }

        // Cow enemies: slowness and weakness when cow-seconds is positive.
        double cow = t.val(Skill.HOWL, "cow-seconds", tier);
        if (cow > 0) {
            // Seconds become ticks: 2.5 s is 50 ticks.
            int ct = (int) (cow * 20);
            for (LivingEntity e : w.getNearbyLivingEntities(c, radius)) {
                if (!(e instanceof Enemy) || !plugin.targeting().isTarget(p, e)) continue;
                // Amplifier 1 is Slowness II. The effect icon is hidden.
                e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ct, 1, false, true, false));
                e.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, ct, 0, false, true, false));
            }
        }

        // Touch everything in range; weak hostile mobs turn on the caster.
        for (LivingEntity e : w.getNearbyLivingEntities(c, radius)) {
            // touch runs for every living entity in radius, before and apart from the targeting
            // filter.
            plugin.skills().touch(p, Skill.HOWL, e);
            if (e instanceof Mob m && e instanceof Enemy
                    && plugin.targeting().isTarget(p, e)) {
                AttributeInstance max =
                        m.getAttribute(Attribute.MAX_HEALTH);
                // The weak test uses max health, not current health. The default cap is 30.
                if (max != null && max.getValue() <= weak) m.setTarget(p);
            }
        }

        // Hunter's Howl — tier 3: targets in the wider reveal radius glow and are marked
        // by this caster. Expired marks are swept once per cast.
        if (tier >= 3) {
            long now = System.currentTimeMillis();
            // Sweeping here keeps marks on targets never queried again from piling up.
            marks.values().removeIf(m -> m.until() <= now);
            // With radius 6 and the default multiplier 2.0, reveal covers 12.
            double reveal = radius * t.flat(Skill.HOWL, "reveal-multiplier", 2.0);
            int ticks = (int) (t.flat(Skill.HOWL, "reveal-seconds", 8) * 20);
            for (LivingEntity e : w.getNearbyLivingEntities(c, reveal)) {
                if (!plugin.targeting().isTarget(p, e)) continue;
                glow(e, ticks);
                mark(p, e, ticks);
            }
            // Enemies capturing one of the caster's banners glow and are marked too.
            BannerZoneProvider bz = plugin.api().bannerZones();
            // The provider may be null. Banner capturers skip the isTarget check.
            if (bz != null)
                for (LivingEntity e : bz.capturingEnemies(p)) {
                    glow(e, ticks);
                    mark(p, e, ticks);
                }
        }
    }

    /** Vanilla glowing used by the tier-3 reveal. */
    private void glow(LivingEntity e, int ticks) {
        // No ambient flag, no particles and no icon, so only the outline shows.
        e.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, ticks, 0, false, false, false));
    }
}
