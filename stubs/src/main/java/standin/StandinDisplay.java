// Part of the Paper stand-in: a display entity. It only shows something, so it has no physics.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Transformation;

abstract class StandinDisplay extends BaseEntity implements Display {
    protected Transformation transformation;

    StandinDisplay(StandinWorld world, EntityType type, Location loc) {
        super(world, type, UUID.randomUUID(), loc, 0, 0);
    }

    @Override protected boolean hasPhysics() { return false; }

    @Override public void setBillboard(Billboard billboard) { }
    @Override public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    @Override public void setTeleportDuration(int ticks) { }
    @Override public void setViewRange(float range) { }
}
