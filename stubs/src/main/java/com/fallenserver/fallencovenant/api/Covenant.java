// Stand-in for the FallenCovenant API's Covenant: asks the FallenCovenant stand-in plug-in whether it is
// night in a world.
package com.fallenserver.fallencovenant.api;

import java.util.function.Predicate;

import org.bukkit.World;

public final class Covenant {
    private static Predicate<World> phase = w -> false;

    private Covenant() { }

    public static boolean isNight(World world) { return phase.test(world); }

    /** Set by the FallenCovenant stand-in plug-in when it enables. */
    public static void setPhase(Predicate<World> source) { phase = source; }
}
