// Part of the Paper stand-in: an armor stand.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

final class StandinArmorStand extends Living implements ArmorStand {
    StandinArmorStand(StandinWorld world, Location loc) {
        super(world, EntityType.ARMOR_STAND, UUID.randomUUID(), loc, 0.5, 1.975, 20);
    }

    /**
     * Both setters ignore their argument, unlike Paper's.
     */
    @Override public void setArms(boolean arms) { }
    @Override public void setBasePlate(boolean basePlate) { }
}
