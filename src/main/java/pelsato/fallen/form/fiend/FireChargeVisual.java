package pelsato.fallen.form.fiend;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * The fire charge model of the Infernal Orb bolt and the Hexbolt orbs: an item display holding
 * a fire charge, which its owner moves every tick and removes when the flight ends.
 */
public final class FireChargeVisual {

    private FireChargeVisual() {}

    /** Spawns the model at {@code at}, scaled by {@code scale} on every axis. */
    public static ItemDisplay spawn(Location at, float scale) {
        return at.getWorld().spawn(at, ItemDisplay.class, d -> {
            d.setItemStack(new ItemStack(Material.FIRE_CHARGE));
            d.setBillboard(Display.Billboard.CENTER);
            d.setTeleportDuration(1);
            // Not persistent, so an orb still in flight is not saved with the chunk.
            d.setPersistent(false);
            d.setTransformation(new Transformation(
                    new Vector3f(),
                    new AxisAngle4f(),
                    new Vector3f(scale, scale, scale),
                    new AxisAngle4f()));
        });
    }

    /** Moves the model; the one-tick teleport duration smooths the step. */
    public static void move(ItemDisplay d, Location to) {
        d.teleport(to);
    }

    /** Removes the model. Accepts null and an already removed model. */
    public static void remove(ItemDisplay d) {
        if (d != null && d.isValid()) d.remove();
    }
}
