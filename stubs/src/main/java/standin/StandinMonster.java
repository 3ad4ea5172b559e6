// Part of the Paper stand-in: a hostile mob (an Enemy).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.EntityType;

class StandinMonster extends StandinMob implements Enemy {
    StandinMonster(StandinWorld world, EntityType type, Location loc) { super(world, type, loc); }
}
