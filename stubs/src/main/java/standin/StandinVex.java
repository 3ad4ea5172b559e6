// Part of the Paper stand-in: a vex, a small hostile mob that flies, without gravity.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Vex;

final class StandinVex extends StandinMonster implements Vex {
    StandinVex(StandinWorld world, Location loc) {
        super(world, EntityType.VEX, loc);
        gravity = false;
        flying = true;
    }
}
