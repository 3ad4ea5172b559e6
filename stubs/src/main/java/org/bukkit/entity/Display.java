// Stand-in for Bukkit's Display: an entity that only shows something.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    enum Billboard { CENTER }

    void setBillboard(Billboard billboard);
    void setTransformation(Transformation transformation);
    void setTeleportDuration(int ticks);
    void setViewRange(float range);
}
