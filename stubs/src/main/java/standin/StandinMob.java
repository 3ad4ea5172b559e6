// Part of the Paper stand-in: a mob with a plain AI. While aware it walks (or flies) at its target and
// strikes it when close; a hostile mob without a target looks for the nearest player in range, asking
// the target event first.
package standin;

import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class StandinMob extends Living implements Mob {
    /**
     * A fixed range, read from no attribute; Minecraft gives each mob a follow-range attribute
     * whose value varies by mob.
     */
    private static final double FOLLOW_RANGE = 16;

    private LivingEntity target;
    private boolean aware = true;
    private int attackCooldown;
    protected boolean flying;

    StandinMob(StandinWorld world, EntityType type, Location loc) {
        super(world, type, UUID.randomUUID(), loc, stat(type, 0), stat(type, 1), stat(type, 2));
        attributes.get(Attribute.MOVEMENT_SPEED).setBaseValue(stat(type, 4));
        if (stat(type, 3) > 0) attribute(Attribute.ATTACK_DAMAGE, stat(type, 3));
    }

    /** Width, height, max health, attack damage and movement speed of each kind of mob. */
    private static double stat(EntityType type, int i) {
        double[] s = switch (type) {
            case ZOMBIE -> new double[]{0.6, 1.95, 20, 3, 0.23};
            case SKELETON -> new double[]{0.6, 1.99, 20, 2, 0.25};
            case SPIDER -> new double[]{1.4, 0.9, 16, 2, 0.3};
            case CREEPER -> new double[]{0.6, 1.7, 20, 3, 0.25};
            case WITCH -> new double[]{0.6, 1.95, 26, 2, 0.25};
            case WARDEN -> new double[]{0.9, 2.9, 500, 30, 0.3};
            case VEX -> new double[]{0.4, 0.8, 14, 9, 0.3};
            case COW -> new double[]{0.9, 1.4, 10, 0, 0.2};
            case PIG -> new double[]{0.9, 0.9, 10, 0, 0.25};
            default -> new double[]{0.6, 1.95, 20, 0, 0.5};
        };
        return s[i];
    }

    @Override protected List<ItemStack> loot() {
        return switch (getType()) {
            case ZOMBIE -> new java.util.ArrayList<>(List.of(new ItemStack(org.bukkit.Material.ROTTEN_FLESH)));
            case SKELETON -> new java.util.ArrayList<>(List.of(new ItemStack(org.bukkit.Material.BONE)));
            case SPIDER -> new java.util.ArrayList<>(List.of(new ItemStack(org.bukkit.Material.SPIDER_EYE)));
            default -> super.loot();
        };
    }

    @Override void tick() {
        super.tick();
        if (isDead() || !aware) return;
        if (attackCooldown > 0) attackCooldown--;
        if (target != null && (!target.isValid() || target.getWorld() != world
                || target instanceof StandinPlayer p && (!p.isOnline() || p.getGameMode() == GameMode.SPECTATOR))) {
            target = null;
        }
        if (target == null && this instanceof Enemy && age % 10 == 0) seek();
        if (target != null) chase();
    }

    private void seek() {
        StandinPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (BaseEntity e : world.entities()) {
            if (!(e instanceof StandinPlayer p) || p.isDead() || p.getGameMode() == GameMode.SPECTATOR) continue;
            // Invisibility cuts the range to 7% whatever the player wears; in Minecraft each worn
            // armor piece raises it again.
            double range = p.hasPotionEffect(PotionEffectType.INVISIBILITY) ? FOLLOW_RANGE * 0.07 : FOLLOW_RANGE;
            double d = p.getLocation().distance(getLocation());
            if (d <= range && d < best) { best = d; nearest = p; }
        }
        if (nearest != null) aim(nearest);
    }

    /** Turns on an attacker, as a hostile mob does when hurt. */
    void retaliate(LivingEntity attacker) {
        if (attacker != target && aware) aim(attacker);
    }

    private void aim(LivingEntity who) {
        EntityTargetLivingEntityEvent ev = new EntityTargetLivingEntityEvent(this, who);
        world.server().getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) target = who;
    }

    private void chase() {
        Location t = target.getLocation();
        Vector to = new Vector(t.getX() - x, flying ? t.getY() + target.getHeight() / 2 - y : 0, t.getZ() - z);
        double reach = width() / 2 + ((BaseEntity) target).width() / 2 + 0.9;
        face(to);
        double gap = to.length() - reach;
        if (gap > 1e-9) {
            if (!flying && !onGround) return;
            if (Math.abs(velocity.getX()) + Math.abs(velocity.getZ()) > 0.1) return;
            double speed = attributes.get(Attribute.MOVEMENT_SPEED).getValue() * 0.5
                    * Math.max(0, 1 - 0.15 * effectLevel(PotionEffectType.SLOWNESS))
                    * (1 + 0.2 * effectLevel(PotionEffectType.SPEED));
            Vector step = to.normalize().multiply(Math.min(speed, gap));
            x += step.getX();
            y += step.getY();
            z += step.getZ();
            // A flier strikes on contact, as a vex's charge does.
            if (!flying || gap > speed) return;
        }
        // Every mob with attack damage strikes in melee here, so a skeleton does not shoot and a
        // creeper does not explode as they would in Minecraft.
        if (attackCooldown == 0 && getAttribute(Attribute.ATTACK_DAMAGE) != null
                && Math.abs(t.getY() - y) < 2.5) {
            attackCooldown = 20;
            target.damage(meleeDamage(), this);
        }
    }

    private void face(Vector to) {
        if (to.lengthSquared() > 1e-6) yaw = new Location(world, 0, 0, 0).setDirection(to).getYaw();
    }

    @Override public LivingEntity getTarget() { return target; }
    @Override public void setTarget(LivingEntity target) { this.target = target; }
    @Override public boolean isAware() { return aware; }
    @Override public void setAware(boolean aware) { this.aware = aware; }
}
