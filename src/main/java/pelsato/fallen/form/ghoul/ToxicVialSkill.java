/*
 * Throws a vial that arcs under gravity and, when it strikes a solid block, reaches a valid target
 * or exhausts its range, splashes a venom field on the ground beneath. cast reads tuning values,
 * derives the start point and velocity, spawns an item display as the visual and starts a one-tick
 * repeating task. That task mutates the captured cur location and velocity in place, moving the
 * vial in two half-steps per tick. Every ending path goes through cancel, which also removes the
 * display.
 */
package pelsato.fallen.form.ghoul;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.form.frostling.FrostEffects;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.FrenzyTicket;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Toxic Vial. An arcing thrown vial with gravity ({@code speed},
 * {@code gravity}); a direct hit applies {@code direct-stacks} + Frenzy-scaled
 * stacks, and landing creates a venom field. Tier 2 branches: 1 Lingering —
 * longer field; 2 Weeping Field.
 */
public final class ToxicVialSkill implements ActiveSkill {
    private static final Skill SK = Skill.TOXIC_VIAL;

    private final FallenPlugin plugin;
    private final VenomManager venom;

    public ToxicVialSkill(FallenPlugin plugin, VenomManager venom) {
        this.plugin = plugin;
        this.venom = venom;
    }

    @Override
    public void cast(Player player, PlayerData data, int tier, int branch, FrenzyTicket ticket) {
        Tuning t = plugin.tuning();
        double range = t.flat(SK, "range", 14);
        double speed = t.flat(SK, "speed", 1.0);
        double gravity = t.flat(SK, "gravity", 0.045);
        double fieldRadius = t.val(SK, "field-radius", tier);
        boolean lingering = tier >= 2 && branch == 1;
        boolean weeping = tier >= 2 && branch == 2;
        // Field lifetime in ticks at 20 per second; with defaults, Lingering gives round((5 + 3) *
        // 20) = 160 ticks, otherwise 100.
        int fieldTicks = (int) Math.round((t.flat(SK, "field-seconds", 5)
                + (lingering ? t.flat(SK, "branch-a-field-bonus-seconds", 3) : 0))
                * 20);
        // Flat base plus Frenzy stacks times the ratio, rounded up: five ticket stacks at 0.5 give
        // 3 + ceil(2.5) = 6; zero ticket stacks leave just the base.
        int direct = (int) t.flat(SK, "direct-stacks", 3)
                + (int) Math.ceil(ticket.stacks() * t.flat(SK, "frenzy-stack-ratio", 0.5));

        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        // Aim direction scaled by speed, plus an upward lift so the arc rises before gravity pulls
        // it down.
        Vector velocity = dir.clone().multiply(speed).add(new Vector(0, t.flat(SK, "lift", 0.10), 0));
        // Starts 0.8 blocks ahead of the eye along the aim line.
        Location cur = eye.clone().add(dir.clone().multiply(0.8));

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WITCH_THROW, 1f, 0.9f);
        final ItemDisplay vial = spawnVisual(cur);

        new BukkitRunnable() {
            private double travelled;

            // Overridden so that every termination, including the offline and invalid-display
            // checks, also removes the display entity.
            @Override
            public void cancel() {
                if (vial != null && vial.isValid()) vial.remove();
                super.cancel();
            }

            @Override
            public void run() {
                if (!player.isOnline() || vial == null || !vial.isValid()) {
                    cancel();
                    return;
                }
                World w = cur.getWorld();
                // two half-steps per tick for finer collision checks
                for (int i = 0; i < 2; i++) {
                    // Each half-step moves half the velocity, so one tick covers the full
                    // velocity; travelled sums actual path length, falling included.
                    Vector step = velocity.clone().multiply(0.5);
                    cur.add(step);
                    travelled += step.length();
                    w.spawnParticle(Particle.DUST, cur, 2, 0.05, 0.05, 0.05, 0,
                            VenomManager.VENOM_DUST);
                    if (!cur.getBlock().isPassable()) {
                        // Bursts from the previous, passable position rather than inside the solid
                        // block.
                        burst(w, cur.clone().subtract(step));
                        cancel();
                        return;
                    }
                    LivingEntity hit = null;
                    // Takes the first entity within 0.8 blocks that targeting accepts; with
                    // several, iteration order decides.
                    for (LivingEntity e : w.getNearbyLivingEntities(cur, 0.8)) {
                        if (plugin.targeting().isTarget(player, e)) {
                            hit = e;
                            break;
                        }
                    }
                    // The Frenzy ticket is committed only on a direct hit; misses and range-outs
                    // leave it uncommitted.
                    if (hit != null) {
                        ticket.commit();
                        venom.addStacks(player, hit, direct, SK);
                        plugin.skills().grantFullCharge(player);
                        burst(w, hit.getLocation());
                        cancel();
                        return;
                    }
                    // Range is measured along the curved path, not as straight-line distance from
                    // the thrower.
                    if (travelled >= range) {
                        burst(w, cur);
                        cancel();
                        return;
                    }
                }
                // Gravity is applied once per tick after both half-steps, e.g. 0.045 off the
                // vertical speed with defaults.
                velocity.setY(velocity.getY() - gravity);
                if (vial.isValid()) vial.teleport(cur);
            }

            private void burst(World w, Location at) {
                // Snaps the impact point to the ground below, lifted 0.1 so effects sit just above
                // the surface.
                Location ground = FrostEffects.ground(at).add(0, 0.1, 0);
                w.playSound(ground, Sound.ENTITY_SPLASH_POTION_BREAK, 1f, 0.8f);
                w.spawnParticle(Particle.DUST, ground.clone().add(0, 0.5, 0), 40,
                        fieldRadius * 0.4, 0.4, fieldRadius * 0.4, 0, VenomManager.VENOM_DUST);
                venom.field(player, ground, fieldRadius, fieldTicks, weeping);
                // Touches valid targets within fieldRadius horizontally and 2.5 vertically of the
                // splash; the field's later ticks are left to venom.field.
                for (LivingEntity e : w.getNearbyLivingEntities(ground, fieldRadius, 2.5, fieldRadius)) {
                    if (plugin.targeting().isTarget(player, e)) {
                        plugin.skills().touch(player, SK, e);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private static ItemDisplay spawnVisual(Location at) {
        return at.getWorld().spawn(at, ItemDisplay.class, d -> {
            ItemStack vialItem = new ItemStack(Material.SPLASH_POTION);
            vialItem.editMeta(PotionMeta.class, m -> m.setColor(VenomManager.GREEN));
            d.setItemStack(vialItem);
            d.setBillboard(Display.Billboard.CENTER);
            // One-tick interpolation matches the one-tick timer, so the teleports look like smooth
            // motion.
            d.setTeleportDuration(1);
            // Non-persistent, so a vial left behind is not saved with the chunk.
            d.setPersistent(false);
            d.setTransformation(new Transformation(
                    new Vector3f(),
                    new AxisAngle4f(),
                    new Vector3f(0.6f, 0.6f, 0.6f),
                    new AxisAngle4f()));
        });
    }
}
