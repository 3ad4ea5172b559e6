package pelsato.fallen.listener;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.form.FormModule;
import pelsato.fallen.form.lycan.BleedManager;
import pelsato.fallen.form.wraith.WraithManager;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vex;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

/**
 * Several handlers here see the same melee event. onMelee runs at HIGH and leaves per-swing flags
 * on the Session (bleedHeal, bmStrike, rendDamage, rendSaved, fullChargeHit, backstabHit). The
 * MONITOR handlers then read and clear them, so the flags are only meaningful between those two
 * priorities of one event.
 */
public final class CombatListener implements Listener {

    private final FallenPlugin plugin;

    public CombatListener(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Form melee effects: claw damage, Blood Moon rend, backstab, frenzy and stagger.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMelee(EntityDamageByEntityEvent e) {
        if (plugin.skills().isDealing()) return;    // our own damage never re-enters the form's melee
        if (!(e.getDamager() instanceof Player p)) return;
        if (e.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return; // only a direct melee swing counts

        Session s = plugin.forms().peek(p);
        if (s == null || !s.effectsApplied || !s.form.isMonster()) return;

        double charge = plugin.skills().chargeScale(p, s);
        // Claws only count for a Lycan. For any other form this stays false and the claw on-hit
        // below never fires.
        boolean holdingClaws = s.form == Form.LYCAN
                && plugin.hotbar().isClaws(p.getInventory().getItemInMainHand());

        if (s.form == Form.LYCAN) {
            PlayerData d = plugin.store().get(p);
            // The claw bonus scales with the swing's charge.
            double k = 0.2 + 0.8 * charge * charge;

            // Blood Moon multiplier on claw damage.
            double claw = plugin.skills().bloodMoon().clawMultiplier(s);

            // The config default is false, so held claws get only the multiplier. Setting it to
            // true also gives them the additive bonus and floor.
            if (holdingClaws && !plugin.getConfig().getBoolean(
                    "skills.pack_instinct.weapon-includes-claw-bonus", false)) {
                // Holding the claws: the weapon's own damage stands in for the claw bonus.
                e.setDamage(e.getDamage() * claw);
            } else {
                // Otherwise the claw bonus is added on top, with a floor, both scaled by charge.
                double withGear = e.getDamage() + plugin.passives().clawBonus(d) * k * claw;
                double floor = plugin.passives().clawFloor(d) * k * claw;
                // Low gear damage is lifted to at least the scaled floor. High gear damage keeps
                // the sum.
                e.setDamage(Math.max(withGear, floor));
            }
            // A howl mark on the target multiplies the hit.
            e.setDamage(e.getDamage() * plugin.skills().howl().markMultiplier(p, e.getEntity()));
        }

        // Claw damage and the howl multiplier above apply to any entity struck. Everything below
        // this line needs a valid target.
        boolean validTarget = plugin.targeting().isTarget(p, e.getEntity());

        // Bleed Harvest checks the bleed before Rend consumes it.
        double fullCharge = plugin.getConfig().getDouble("frenzy.full-charge", 0.9);
        // This is assigned on every melee swing, true or false, so a stale true from an earlier
        // swing is overwritten here.
        s.bleedHeal = s.form == Form.LYCAN && validTarget && charge >= fullCharge
                && plugin.skills().isBleeding(e.getEntity());

        // Blood Moon: every N-th full-charge hit consumes the target's bleed for a Rend, dealt after the hit.
        s.bmStrike = false;
        // These are reset on every swing so that a value from a previous swing is never burst or
        // restored by this one, nor shown as its feedback when that swing was cancelled.
        s.rendDamage = 0.0;
        s.rendSaved = null;
        s.fullChargeHit = false;
        s.backstabHit = false;
        if (s.form == Form.LYCAN && validTarget && charge >= fullCharge
                && plugin.skills().bloodMoon().active(s)
                && e.getEntity() instanceof LivingEntity struck) {
            s.bmStrike = true;
            // rendCountBefore is kept so that onRendSettled can roll the counter back if the hit
            // is cancelled after this point.
            s.rendCountBefore = s.rendCount;    // so a refused hit does not cost the counter its progress
            s.rendCount++;

            // The config value is truncated to int. 3.0 gives a Rend on every third full-charge
            // hit on a bleeding target; 2.9 would give every second.
            if (s.rendCount >= (int) plugin.tuning().flat(Skill.BLOOD_MOON, "rend-every", 3.0)) {
                BleedManager.Saved saved = plugin.skills().bleed().consume(p, struck);
                // When the drain is empty, rendCount stays at or above the threshold. The next
                // full-charge hit therefore tries to consume again without building up from zero.
                if (saved == null || saved.remaining() <= 0.0) {
                    // An empty drain is put back and does not reset the counter.
                    if (saved != null) {
                        plugin.skills().bleed().restore(saved);
                    }
                } else {
                    Tuning t = plugin.tuning();
                    s.rendCount = 0;
                    s.rendSaved = saved;
                    // Remaining bleed times a multiplier plus a flat term, capped.
                    s.rendDamage = Math.min(
                            t.flat(Skill.BLOOD_MOON, "rend-max-damage", 8.0),
                            saved.remaining()
                                    * t.flat(Skill.BLOOD_MOON, "rend-bleed-multiplier", 2.0)
                                    + t.flat(Skill.BLOOD_MOON, "rend-flat-damage", 2.0));
                }
            }
        }

        // Backstab: a full-charge Wraith hit may count as a backstab.
        boolean wraith = s.form == Form.WRAITH;
        boolean backstab = false;
        if (wraith && validTarget && e.getEntity() instanceof LivingEntity stabbed) {
            WraithManager wm = plugin.skills().wraith();
            long nowMs = System.currentTimeMillis();
            if (charge >= fullCharge) { // only a full-charge hit can backstab
                boolean dagger = plugin.hotbar().isShadowDagger(p.getInventory().getItemInMainHand());
                if (wm.isBackstab(p, s, stabbed, dagger, nowMs)) {
                    backstab = true;
                    // The backstab bonus multiplies the hit; the backstab is then consumed.
                    e.setDamage(e.getDamage() * (1.0 + wm.backstabBonus(plugin.store().get(p))));
                    wm.consumeBackstab(p, s, stabbed);
                    s.backstabHit = true;
                }
            }
            // Any other hit while cloaked breaks the cloak.
            if (!backstab && wm.cloaked(s, nowMs)) {
                wm.breakCloak(p, s, false);
            }
        }

        boolean fullHit = charge >= fullCharge && validTarget;
        if (fullHit) {
            // A Wraith only earns frenzy and on-hit effects from a backstab.
            if (!wraith || backstab) {
                plugin.skills().addFrenzy(p, plugin.getConfig().getInt("frenzy.per-hit", 1));
                plugin.skills().onHit(p, s);
            }
            // This is set for every form, including a Wraith's front hit. Only the frenzy and
            // on-hit effects above are reserved for a backstab.
            s.fullChargeHit = true;
            if (e.getEntity() instanceof LivingEntity le) {
                double poise = plugin.getConfig().getDouble("stagger.hit-poise", 1.0);
                // A Wraith's front hit brings less poise.
                if (wraith && !backstab) {
                    poise *= plugin.getConfig().getDouble("stagger.wraith-front-hit-multiplier", 0.5);
                }
                plugin.stagger().hit(p, le, poise);
            }
        }

        // Form-specific melee hook.
        if (validTarget && e.getEntity() instanceof LivingEntity hitTarget) {
            FormModule fm = plugin.skills().module(s.form);
            if (fm != null) {
                fm.onMeleeHit(p, s, hitTarget, e, charge, fullCharge);
            }
        }

        // Full-charge hits with the claws trigger the claws' on-hit effect.
        if (holdingClaws && validTarget && e.getEntity() instanceof LivingEntity victim
                && charge >= plugin.getConfig().getDouble("frenzy.full-charge", 0.9)) {
            plugin.passives().clawsHit(p, victim);
        }

        // With enough Frenzy stacks, Lycan hits apply a claw bleed.
        if (s.form == Form.LYCAN && validTarget
                && plugin.skills().frenzy(p) >= plugin.getConfig().getInt("frenzy.thresholds.lycan-bleed.stacks", 3)) {
            plugin.skills().clawBleed(p, e.getEntity());
        }
    }

    /**
     * Feedback for a full-charge hit: a pitched sound, a particle burst and a damage number.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHitFeedback(EntityDamageByEntityEvent e) {
        if (plugin.skills().isDealing()) return; // our own damage never earns a hit-flash
        if (!(e.getDamager() instanceof Player p)) return;
        Session s = plugin.forms().peek(p);
        if (s == null || !s.fullChargeHit) return;
        // The flag is cleared before the living-entity check, so a non-living target still
        // consumes it.
        s.fullChargeHit = false; // the flag must not carry into the next swing's feedback
        if (!(e.getEntity() instanceof LivingEntity target)) return;

        FileConfiguration cfg = plugin.getConfig();
        boolean wolf = s.form == Form.LYCAN;
        boolean frost = s.form == Form.FROSTLING;
        boolean shade = s.form == Form.WRAITH;
        boolean draugrForm = s.form == Form.DRAUGR;
        boolean hollowForm = s.form == Form.HOLLOW;
        boolean ghoulForm = s.form == Form.GHOUL;
        boolean stab = s.backstabHit;
        // The flag is read and cleared for every form, so a Wraith's backstab flag cannot linger
        // into a hit in another form.
        s.backstabHit = false;
        int fz = plugin.skills().frenzy(p);
        int max = plugin.skills().frenzyMax();

        if (cfg.getBoolean("feedback.hit-effects", true)) {
            // The float arithmetic avoids integer division. fz 2 of max 4 gives 0.85 + 0.375 =
            // 1.225, and max frenzy gives 1.6. Math.max(1, max) guards against a zero frenzyMax.
            float pitch = 0.85f + 0.75f * fz / Math.max(1, max);
            World w = target.getWorld();
            Location chest = target.getLocation().add(0, target.getHeight() * 0.6, 0);
            w.playSound(chest, wolf ? Sound.ENTITY_PLAYER_ATTACK_CRIT
                    : frost ? Sound.BLOCK_GLASS_BREAK
                    : shade ? (stab ? Sound.ENTITY_PHANTOM_BITE : Sound.ENTITY_PLAYER_ATTACK_SWEEP)
                    : draugrForm ? Sound.BLOCK_BONE_BLOCK_BREAK
                    : hollowForm ? Sound.ENTITY_SKELETON_HURT
                    : ghoulForm ? Sound.ENTITY_SLIME_ATTACK
                    : Sound.ENTITY_EVOKER_FANGS_ATTACK, 0.7f, pitch);
            if (wolf) {
                w.spawnParticle(Particle.SWEEP_ATTACK, chest, 1, 0, 0, 0, 0);
                w.spawnParticle(Particle.DUST, chest, 4 + fz * 2, 0.25, 0.3, 0.25, 0.0,
                        new Particle.DustOptions(Color.fromRGB(170, 15, 15), 1.1f));
            } else if (frost) {
                w.spawnParticle(Particle.SNOWFLAKE, chest, 6 + fz * 2, 0.25, 0.3, 0.25, 0.03);
                w.spawnParticle(Particle.DUST, chest, 4, 0.25, 0.3, 0.25, 0.0,
                        new Particle.DustOptions(Color.fromRGB(110, 190, 255), 1.1f));
            } else if (shade) {
                w.spawnParticle(Particle.SMOKE, chest, 4 + fz, 0.25, 0.3, 0.25, 0.02);
                if (stab) {
                    w.spawnParticle(Particle.CRIT, chest, 14, 0.25, 0.3, 0.25, 0.35);
                    w.spawnParticle(Particle.DUST, chest, 8, 0.25, 0.3, 0.25, 0.0,
                            new Particle.DustOptions(Color.fromRGB(60, 20, 100), 1.3f));
                }
            } else if (draugrForm) {
                w.spawnParticle(Particle.BLOCK, chest, 6 + fz, 0.25, 0.3, 0.25, 0.05,
                        Material.BONE_BLOCK.createBlockData());
            } else if (hollowForm) {
                w.spawnParticle(Particle.SCULK_SOUL, chest, 4 + fz, 0.25, 0.3, 0.25, 0.03);
            } else if (ghoulForm) {
                w.spawnParticle(Particle.DUST, chest, 6 + fz, 0.25, 0.3, 0.25, 0.0,
                        new Particle.DustOptions(Color.fromRGB(127, 160, 42), 1.2f));
            } else {
                w.spawnParticle(Particle.SOUL_FIRE_FLAME, chest, 4 + fz * 2, 0.25, 0.3, 0.25, 0.03);
            }
            // When frenzyMax is 0, fz >= max always holds, so every full-charge hit shows the gold
            // flourish.
            if (fz >= max) { // peak form — a gold flourish to match the gold number
                w.spawnParticle(Particle.CRIT, chest, 12, 0.3, 0.3, 0.3, 0.3);
            }
        }

        // The damage number shows the final damage of the hit.
        plugin.stagger().damageNumber(p, target, e.getFinalDamage(),
                fz >= max ? NamedTextColor.GOLD
                        : wolf ? NamedTextColor.RED : frost ? NamedTextColor.AQUA
                        : shade ? (stab ? NamedTextColor.DARK_PURPLE : NamedTextColor.GRAY)
                        : draugrForm ? NamedTextColor.DARK_AQUA : hollowForm ? NamedTextColor.YELLOW
                        : ghoulForm ? NamedTextColor.GREEN : NamedTextColor.LIGHT_PURPLE,
                fz >= max || stab);   // emphasised at max frenzy or on a backstab
        if (stab) {
            plugin.stagger().floatText(p, target.getLocation().add(0, target.getHeight() + 0.9, 0),
                    Component.text("BACKSTAB", NamedTextColor.DARK_PURPLE), 18);
        }
    }

    /**
     * Bleed Harvest: a full-charge Lycan hit on a bleeding target heals the player.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBleedHeal(EntityDamageByEntityEvent e) {
        if (plugin.skills().isDealing()) return; // damage dealt by the plugin itself never heals
        if (!(e.getDamager() instanceof Player p)) return;
        if (e.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;

        Session s = plugin.forms().peek(p);
        if (s == null || !s.bleedHeal) return;
        // The flag is cleared before the form check, so it cannot carry over even if the form
        // ended between HIGH and MONITOR.
        s.bleedHeal = false;
        if (!s.effectsApplied || s.form != Form.LYCAN) return;

        double heal = plugin.passives().bleedHeal(p, s);
        if (heal <= 0.0) return;
        // A heart shows when anything was actually healed.
        if (plugin.passives().healGorge(p, s, heal) > 0.0) {
            p.getWorld().spawnParticle(Particle.HEART, p.getLocation().add(0, 1.8, 0), 1, 0.3, 0.1, 0.3, 0.0);
        }
    }

    /**
     * If a Blood Moon hit ends up cancelled, the Rend counter is restored, and so is any bleed
     * consumed for a Rend. A hit that goes through keeps its drain.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRendSettled(EntityDamageByEntityEvent e) {
        // This handler has no ignoreCancelled, because it exists to see cancelled hits. It also
        // skips the isDealing check: any event from this damager settles the saved drain, and
        // rendSaved is cleared whether the hit landed or not.
        if (!(e.getDamager() instanceof Player p)) return;
        Session s = plugin.forms().peek(p);
        if (s == null || (s.rendSaved == null && !s.bmStrike)) return;

        BleedManager.Saved saved = s.rendSaved;
        // This is cleared before the cancellation check, so a drain that landed can never be
        // restored by a later event.
        s.rendSaved = null;
        if (!e.isCancelled()) return; // the hit landed; the drain stays spent
        if (saved != null) plugin.skills().bleed().restore(saved);
        s.rendCount = s.rendCountBefore;    // a hit that never landed does not cost the counter
        s.rendDamage = 0.0;                 // a refused strike delivers no rend damage
    }

    /**
     * A full-charge Blood Moon strike that landed: on the next tick the Rend bursts on the
     * struck foe and the swing arcs to a nearby foe.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBloodMoonStrike(EntityDamageByEntityEvent e) {
        if (plugin.skills().isDealing()) return; // our own bursts and arcs never re-trigger the swing
        if (!(e.getDamager() instanceof Player p)) return;
        if (e.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;

        Session s = plugin.forms().peek(p);
        if (s == null || !s.bmStrike) return;
        // The Rend amount is read before being cleared. The form and target checks below may still
        // return, and the strike is dropped with it.
        double rend = s.rendDamage;
        s.bmStrike = false;
        s.rendDamage = 0.0;
        if (!s.effectsApplied || s.form != Form.LYCAN) return;
        if (!(e.getEntity() instanceof LivingEntity target)) return;

        // The final damage and position are captured now. The event is gone by the next tick, and
        // the target may have moved or died.
        double hit = e.getFinalDamage();
        Location at = target.getLocation();
        // Run after the vanilla hit has landed.
        Bukkit.getScheduler().runTask(plugin, () -> bloodMoonStrike(p, target, at, hit, rend));
    }

    private void bloodMoonStrike(Player p, LivingEntity target, Location at, double hit, double rend) {
        // The player may have logged off before the scheduled tick.
        if (!p.isOnline()) return;
        Tuning t = plugin.tuning();
        World w = at.getWorld();
        Location chest = at.clone().add(0, target.getHeight() * 0.6, 0);
        Particle.DustOptions blood = new Particle.DustOptions(Color.fromRGB(170, 15, 15), 1.5f);

        // The Rend's own blow on the struck foe.
        if (rend > 0.0 && target.isValid() && !target.isDead()) {
            plugin.skills().bleed().burst(p, target, rend);
            w.spawnParticle(Particle.SWEEP_ATTACK, chest, 3, 0.4, 0.3, 0.4, 0);
            w.spawnParticle(Particle.DUST, chest, 36, 0.4, 0.5, 0.4, 0, blood);
            w.spawnParticle(Particle.CRIT, chest, 18, 0.3, 0.4, 0.3, 0.35);
            w.playSound(chest, Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.6f);
            w.playSound(chest, Sound.ENTITY_RAVAGER_ATTACK, 0.8f, 1.1f);
            plugin.stagger().damageNumber(p, target, rend, NamedTextColor.DARK_RED, true);
            plugin.stagger().floatText(p, at.clone().add(0, target.getHeight() + 0.9, 0),
                    plugin.msg().raw("rend-text"), 18);
        }

        // The arc: the nearest valid foe in range and roughly in the swing's direction takes a
        // fraction of the swing's damage.
        LivingEntity extra = arcTarget(p, target, at);
        // A hit with zero final damage never arcs. For example, a 6 damage hit with fraction 0.5
        // arcs 3 to the extra foe.
        if (extra == null || hit <= 0) return;
        double dmg = hit * t.flat(Skill.BLOOD_MOON, "arc-damage-fraction", 0.5);
        Location to = extra.getLocation().add(0, extra.getHeight() * 0.6, 0);
        // The points sit at 20%, 40% and so on up to 100% of the way from the struck chest to the
        // extra foe's chest.
        for (int i = 1; i <= 5; i++) { // a little streak along the arc so the swing is drawn
            Location pt = chest.clone().add(to.clone().subtract(chest).multiply(i / 5.0));
            w.spawnParticle(Particle.DUST, pt, 2, 0.05, 0.05, 0.05, 0, blood);
        }
        w.spawnParticle(Particle.SWEEP_ATTACK, to, 1, 0, 0, 0, 0);
        w.playSound(to, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.7f, 0.8f);
        plugin.skills().dealQuiet(p, extra, dmg);
    }

    /** The foe the swing's blow carries to: the closest valid target beside the struck one, in the direction of the swing. */
    private LivingEntity arcTarget(Player p, LivingEntity victim, Location at) {
        Tuning t = plugin.tuning();
        double range = t.flat(Skill.BLOOD_MOON, "arc-range", 3.5);
        double minDot = t.flat(Skill.BLOOD_MOON, "arc-min-dot", 0.35);
        // The direction is horizontal, from the player's location at the tick to where the struck
        // foe stood when hit.
        Vector dir = at.toVector().subtract(p.getLocation().toVector()).setY(0);
        // A player standing on the struck spot gives no direction, so there is no arc.
        if (dir.lengthSquared() < 1.0e-6) return null;
        dir.normalize();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // The candidate is the nearest by horizontal distance among those within range that pass
        // the target and angle checks.
        for (LivingEntity c : at.getWorld().getNearbyLivingEntities(at, range)) {
            if (c.equals(victim) || c.equals(p) || !plugin.targeting().isTarget(p, c)) continue;
            Vector off = c.getLocation().toVector().subtract(at.toVector()).setY(0);
            double d = off.length();
            // The dot of two unit vectors is the cosine of the angle between them, so 0.35 allows
            // roughly 70 degrees to each side. A candidate within 0.01 of the struck spot skips
            // the check, since its offset has no direction.
            if (d > 0.01 && off.normalize().dot(dir) < minDot) continue; // outside the swing's arc
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }
        return best;
    }

    /**
     * Blood Moon lifesteal: heals a share of the final damage of a Lycan melee hit.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLifesteal(EntityDamageByEntityEvent e) {
        if (plugin.skills().isDealing()) return; // our own hits never heal
        if (!(e.getDamager() instanceof Player p)) return;
        if (e.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;

        Session s = plugin.forms().peek(p);
        if (s == null || s.form != Form.LYCAN) return;
        // Lifesteal applies to every melee hit by a Lycan, whatever the charge and whether or not
        // effectsApplied is set. A share of 0.1 on 8 final damage heals 0.8.
        double share = plugin.skills().bloodMoon().lifesteal(p, s);
        if (share <= 0.0) return;
        if (!plugin.targeting().isTarget(p, e.getEntity())) return;
        double dealt = e.getFinalDamage();
        if (dealt <= 0.0) return;

        if (plugin.passives().healGorge(p, s, dealt * share) > 0.0) {
            p.getWorld().spawnParticle(Particle.HEART, p.getLocation().add(0, 1.8, 0), 1, 0.3, 0.1, 0.3, 0.0);
        }
    }

    /**
     * Any damage taken while channeling Cataclysm or charging Hexbolt is reported to that
     * skill, whatever its cause.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChannelDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        Session s = plugin.forms().peek(p);
        // A value of 0 means not channeling or charging. Both skills can be told about the same
        // damage.
        if (s == null || (s.channelUntil == 0L && s.hexChargeUntil == 0L)) return;
        if (s.channelUntil != 0L) plugin.skills().cataclysm().onDamaged(p, e.getFinalDamage());
        if (s.hexChargeUntil != 0L) plugin.skills().hexbolt().onDamaged(p, e.getFinalDamage());
    }

    /** Records arm swings on the player's session. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onSwing(PlayerAnimationEvent e) {
        // This runs at MONITOR without ignoreCancelled, so cancelled swings are recorded too.
        if (e.getAnimationType() != PlayerAnimationType.ARM_SWING) return;
        Session s = plugin.forms().peek(e.getPlayer());
        if (s != null) {
            s.noteSwing(System.currentTimeMillis());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // The order of steps matters here. Eclipse and the Fiend's fire immunity cancel and return
        // before any other change. The Draugr adjustment comes before the Frostling multiplier,
        // and the mark and stagger bonuses scale whatever damage is left.
        Entity ent = e.getEntity();

        // A Wraith in Eclipse takes no damage.
        if (ent instanceof Player ep) {
            Session es = plugin.forms().peek(ep);
            if (es != null && plugin.skills().wraith().inEclipse(es, System.currentTimeMillis())) {
                e.setCancelled(true);
                return;
            }
        }

        // Draugr adjusts incoming damage.
        if (ent instanceof Player dp) {
            Session ds = plugin.forms().peek(dp);
            if (ds != null && ds.effectsApplied && ds.form == Form.DRAUGR) {
                plugin.skills().draugr().modifyIncoming(dp, ds, e);
            }
        }

        // The Fiend is immune to fire damage and is put out.
        if (ent instanceof Player p) {
            Session s = plugin.forms().peek(p);
            if (s != null && s.effectsApplied && s.form == Form.FIEND) {
                switch (e.getCause()) {
                    case FIRE, FIRE_TICK, LAVA, HOT_FLOOR -> {
                        e.setCancelled(true);
                        // Clearing the fire ticks puts the Fiend out, so burning does not keep
                        // producing fire-tick damage.
                        p.setFireTicks(0);
                        return;
                    }
                    default -> { }
                }
            }
        }

        // Frostling's fire vulnerability.
        if (ent instanceof Player fp) {
            Session fs = plugin.forms().peek(fp);
            if (fs != null && fs.effectsApplied && fs.form == Form.FROSTLING && isFireDamage(e)) {
                e.setDamage(e.getDamage() * plugin.passives().fireVulnerability());
            }
        }

        // Hunter's Mark and stagger bonuses raise the damage the entity takes.
        double bonus = plugin.marks().bonus(ent);
        double stagger = plugin.stagger().bonus(ent);
        if (bonus > 0 || stagger > 0) {
            e.setDamage(e.getDamage() * (1.0 + bonus + stagger));
        }
    }

    /** Fire, fire tick, lava, hot floor, or a hit from a fireball. */
    private static boolean isFireDamage(EntityDamageEvent e) {
        return switch (e.getCause()) {
            case FIRE, FIRE_TICK, LAVA, HOT_FLOOR -> true;
            default -> e instanceof EntityDamageByEntityEvent be
                    && be.getDamager() instanceof Fireball;
        };
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEffect(EntityPotionEffectEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        PotionEffect added = e.getNewEffect();
        // getNewEffect is null when an effect is removed. Only effects being added or changed can
        // be blocked.
        if (added == null) return;
        if (e.getAction() != EntityPotionEffectEvent.Action.ADDED
                && e.getAction() != EntityPotionEffectEvent.Action.CHANGED) {
            return;
        }
        // Cleansing passives block certain effects from landing.
        if (plugin.passives().cleanseBlocks(p, added.getType())) {
            e.setCancelled(true);
        }
    }

    // --- Draugr ---------------------------------------------------------------

    /** Draugr's reaction to damage taken. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDraugrHurt(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        Session s = plugin.forms().peek(p);
        if (s == null || !s.effectsApplied || s.form != Form.DRAUGR) return;
        plugin.skills().draugr().onHurt(p, s, e);
    }

    /**
     * Grudge scales down the Draugr's natural and food regeneration.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRegen(EntityRegainHealthEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        Session s = plugin.forms().peek(p);
        if (s == null || !s.effectsApplied || s.form != Form.DRAUGR) return;
        switch (e.getRegainReason()) {
            case SATIATED, REGEN, EATING ->
                e.setAmount(e.getAmount() * plugin.tuning().flat(Skill.GRUDGE, "regen-multiplier", 0.5));
            default -> { }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(EntityDeathEvent e) {
        LivingEntity victim = e.getEntity();
        Player killer = victim.getKiller();
        // Summoned thralls drop nothing and give no experience.
        if (plugin.targeting().isImp(victim)) {
            e.getDrops().clear();
            e.setDroppedExp(0);
            if (victim instanceof Vex thrall) {
                plugin.skills().hollow().onThrallDied(thrall);
            }
            return;
        }

        plugin.skills().venom().onDeath(victim, killer);
        plugin.skills().hollow().onDeath(victim, killer);
        // Read the mark before the marks manager handles the death.
        boolean wasMarked = plugin.marks().bonus(victim) > 0.0;
        plugin.marks().onDeath(victim, killer);
        // The death handlers above run even without a killer. Only kill rewards need one.
        if (killer == null) return;
        plugin.skills().onKill(killer, victim, wasMarked);
        plugin.essence().onKill(killer, victim);

        // Soul Siphon: a Fiend heals on killing an enemy, scaled by tier and capped at max health.
        Session s = plugin.forms().peek(killer);
        // Only Enemy victims count, so players and passive mobs give no Soul Siphon heal.
        if (s != null && s.effectsApplied && s.form == Form.FIEND && victim instanceof Enemy) {
            PlayerData d = plugin.store().get(killer);
            double heal = plugin.tuning().val(Skill.SOUL_SIPHON, "heal-on-kill",
                    d.tier(Skill.SOUL_SIPHON));
            AttributeInstance max = killer.getAttribute(Attribute.MAX_HEALTH);
            // Without a max-health attribute there is no heal at all, rather than an uncapped one.
            if (max != null) {
                killer.setHealth(Math.min(max.getValue(), killer.getHealth() + heal));
            }
        }
    }

    /** A Lycan that catches fire is slowed. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCombust(EntityCombustEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        Session s = plugin.forms().peek(p);
        if (s != null && s.effectsApplied && s.form == Form.LYCAN) {
            plugin.passives().fireSlow(p);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent e) {
        // Summoned thralls never target players.
        if (plugin.targeting().isImp(e.getEntity()) && e.getTarget() instanceof Player) {
            e.setCancelled(true);
            return;
        }
        // Hostile mobs cannot target a Wraith that hides from them.
        if (e.getTarget() instanceof Player p
                && e.getEntity() instanceof Enemy
                && plugin.skills().wraith().hidesFrom(p, e.getEntity())) {
            e.setCancelled(true);
        }
    }

    /**
     * Any damage taken in Wraith form is reported to the Wraith manager.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWraithHurt(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        Session s = plugin.forms().peek(p);
        // This does not check effectsApplied, unlike the other form hooks in this class.
        if (s != null && s.form == Form.WRAITH) {
            plugin.skills().wraith().onDamaged(p, s);
        }
    }

    /**
     * A Ghoul may only consume allowed items; anything else is refused with a message.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent e) {
        Session s = plugin.forms().peek(e.getPlayer());
        if (s != null && s.effectsApplied && s.form == Form.GHOUL) {
            if (plugin.passives().ghoulMayConsume(e.getItem().getType())) return;
            e.setCancelled(true);
            Player p = e.getPlayer();
            p.sendActionBar(plugin.msg().raw("ghoul-tainted"));
            p.playSound(p.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CURE, 0.4f, 0.6f);
        }
    }

    /**
     * Mobs from ignored spawn reasons are tagged so they award no essence.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        // The spawn reason is passed by its enum constant name. The byte's presence under
        // noEssenceKey marks the mob.
        if (plugin.essence().ignoredSpawnReason(e.getSpawnReason().name())) {
            e.getEntity().getPersistentDataContainer().set(
                    plugin.targeting().noEssenceKey(),
                    PersistentDataType.BYTE, (byte) 1);
        }
    }
}
