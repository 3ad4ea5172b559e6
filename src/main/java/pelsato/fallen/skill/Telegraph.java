package pelsato.fallen.skill;

import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Shared shape FX for AoE abilities. */
public final class Telegraph {

    private Telegraph() {}

    /** Where the caster is looking on terrain, or a point ahead of them if no block is hit in range. */
    public static Location aimPoint(Player p, double range, double fallbackDistance) {
        World world = p.getWorld();
        Location eye = p.getEyeLocation();
        // Fluids are ignored and passable blocks are traced through, so the aim lands on solid
        // terrain.
        RayTraceResult hit = world.rayTraceBlocks(eye, eye.getDirection(), range,
                FluidCollisionMode.NEVER, true);
        if (hit != null && hit.getHitPosition() != null) {
            return hit.getHitPosition().toLocation(world);
        }
        // Flattened so the fallback point stays at the caster's feet height; looking straight up
        // or down leaves a near-zero vector, hence the +Z default.
        Vector dir = eye.getDirection().setY(0);
        if (dir.lengthSquared() < 0.0001) dir = new Vector(0, 0, 1);
        // Capped by range: range 8 with fallback 12 puts the point 8 blocks ahead.
        return p.getLocation().add(dir.normalize().multiply(Math.min(range, fallbackDistance)));
    }

    /** Ground ring of dust, centered on {@code center}. */
    public static void ring(Location center, double r, Color color, float size) {
        World world = center.getWorld();
        // Six points per block of radius, at least 24: r = 3 gives 24, r = 10 gives 60.
        int points = Math.max(24, (int) (r * 6));
        Particle.DustOptions opt = new Particle.DustOptions(color, size);
        for (int i = 0; i < points; i++) {
            double a = 2 * Math.PI * i / points;
            world.spawnParticle(Particle.DUST,
                    center.clone().add(Math.cos(a) * r, 0.15, Math.sin(a) * r),
                    1, 0, 0, 0, 0, opt);
        }
    }

    /**
     * Spinning soul-fire ring with an inner flame star made of two triangles.
     */
    public static void drawCircle(Location center, double r, int tick) {
        World world = center.getWorld();
        // 0.05 rad per tick; the outer ring turns with +spin and the star against it with -spin.
        double spin = tick * 0.05;
        // outer boundary
        int edgePoints = 40;
        for (int i = 0; i < edgePoints; i++) {
            double a = 2 * Math.PI * i / edgePoints + spin;
            world.spawnParticle(Particle.SOUL_FIRE_FLAME,
                    center.clone().add(Math.cos(a) * r, 0.1, Math.sin(a) * r),
                    1, 0, 0, 0, 0);
        }
        // inner star: two triangles, the second rotated by 60 degrees
        double inner = r * 0.6;
        for (int pass = 0; pass < 2; pass++) {
            for (int side = 0; side < 3; side++) {
                // Consecutive vertices 120 degrees apart; pass 1 adds 60 degrees, giving a
                // six-pointed star.
                double a1 = 2 * Math.PI * side / 3 + pass * Math.PI / 3 - spin;
                double a2 = 2 * Math.PI * (side + 1) / 3 + pass * Math.PI / 3 - spin;
                for (int s = 0; s < 5; s++) {
                    // t runs 0 to 0.8, so each edge's end vertex is drawn as the next edge's
                    // start: 5 points per edge, 30 in all.
                    double t = s / 5.0;
                    // Straight chord between unit-circle vertices, scaled to the inner radius of
                    // 0.6 r.
                    double x = Math.cos(a1) * (1 - t) + Math.cos(a2) * t;
                    double z = Math.sin(a1) * (1 - t) + Math.sin(a2) * t;
                    world.spawnParticle(Particle.FLAME,
                            center.clone().add(x * inner, 0.1, z * inner),
                            1, 0, 0, 0, 0);
                }
            }
        }
    }
}
