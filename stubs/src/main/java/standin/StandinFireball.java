// Part of the Paper stand-in: a fireball. It flies straight; the first living entity it meets takes a
// hit and, unless the combust event is cancelled, catches fire; the ground puts it out.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.projectiles.ProjectileSource;

final class StandinFireball extends BaseEntity implements Fireball {
    private ProjectileSource shooter;
    private int life;

    StandinFireball(StandinWorld world, Location loc) {
        super(world, EntityType.FIREBALL, UUID.randomUUID(), loc, 1, 1);
        gravity = false;
    }

    @Override public ProjectileSource getShooter() { return shooter; }
    @Override public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }

    @Override protected void move() {
        x += velocity.getX();
        y += velocity.getY();
        z += velocity.getZ();
        for (BaseEntity e : world.entities()) {
            if (!(e instanceof Living le) || le == shooter || le.isDead()) continue;
            if (le.getLocation().add(0, le.getHeight() / 2, 0).distance(getLocation()) > 1.2) continue;
            le.damage(6, this);
            EntityCombustEvent ev = new EntityCombustEvent(le, 5);
            world.server().getPluginManager().callEvent(ev);
            if (!ev.isCancelled()) le.setFireTicks(Math.max(le.getFireTicks(), Math.round(ev.getDuration() * 20)));
            remove();
            return;
        }
        if (y <= world.floorBelow(x, y, z) || ++life > 200) remove();
    }
}
