package pelsato.fallen.core;

import java.util.List;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.covenant.CovenantBridge;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * <p>The shared night cycle, driven by exactly one source at a time: the
 * reference world's own day/night time, or Covenant while it is configured
 * and present.<br><br>
 *
 * {@link #configuredSource()} returns the configured source alone - it never
 * depends on a live Covenant. {@link #covenantSource()} combines that
 * configuration with whether Covenant is actually present, and falls back to
 * the world's own time otherwise. Both paths read the night id from this
 * plugin's own {@link #KEY_NIGHT_ID} counter, stored in the reference world,
 * just advanced differently: the world source advances it when
 * {@link #tickClock()} sees nightfall, the Covenant source on its night-start
 * event.</p>
 */
public final class NightClock {

    private static final long DAY_TICKS = 24000L;
    private static final long NIGHT_START = 12000L;

    private static final long ID_OFFSET = DAY_TICKS / 4;

    private static final NamespacedKey KEY_NIGHT_ID = new NamespacedKey("fallen", "night_id");

    private final FallenPlugin plugin;
    /**
     * This stays Long.MIN_VALUE while no reference world exists, because initialization is retried
     * until one does.
     */
    private long currentNightId = Long.MIN_VALUE;
    private boolean wasNight;
    private boolean initialized;

    public NightClock(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The configured source, alone - never depending on whether Covenant is
     * loaded right now. Anything other than "covenant" counts as "world".
     */
    public String configuredSource() {
        String v = plugin.getConfig().getString("night.source", "world");
        return (v != null && v.equalsIgnoreCase("covenant")) ? "covenant" : "world";
    }

    /** Covenant-sourced night timing, but only while Covenant is actually present -
     *  configured-but-absent falls back to world time. */
    public boolean covenantSource() {
        return configuredSource().equals("covenant") && CovenantBridge.present();
    }

    /** The runtime effective source - see {@link #covenantSource()}. */
    private boolean covenant() {
        return covenantSource();
    }

    /** The world whose clock/events drive night; falls back to the first loaded world. */
    public World reference() {
        World w = Bukkit.getWorld(plugin.getConfig().getString("night.reference-world", "world"));
        if (w == null && !Bukkit.getWorlds().isEmpty()) w = Bukkit.getWorlds().get(0);
        return w;
    }

    public boolean isNight() {
        World w = reference();
        if (w == null) return false;
        if (covenant()) return CovenantBridge.isNight(w);
        return w.getTime() >= NIGHT_START;
    }

    // ---- Night identity -------------

    private void ensureInitialized() {
        if (initialized) return;
        World w = reference();
        if (w == null) return;
        PersistentDataContainer pdc = w.getPersistentDataContainer();
        Long saved = pdc.get(KEY_NIGHT_ID, PersistentDataType.LONG);
        if (saved != null) {
            currentNightId = saved;
        } else {
            // Without a saved counter, the id is seeded from the full world time, with each id
            // starting a quarter day (6000 ticks) into a day. For example, full time 30000 gives
            // (30000 - 6000) / 24000 = 1, and 5000 gives floorDiv(-1000, 24000) = -1. It is stored
            // at once, so later loads read the counter instead.
            currentNightId = Math.floorDiv(w.getFullTime() - ID_OFFSET, DAY_TICKS);
            pdc.set(KEY_NIGHT_ID, PersistentDataType.LONG, currentNightId);
        }
        // Seeding from the current state means a start in mid-night does not count as a fresh
        // nightfall on the first tick.
        wasNight = isNight();
        initialized = true;
    }

    /** Current night identity; advances with nightfall per the active source. */
    public long nightId() { ensureInitialized(); return currentNightId; }

    /** Advances the persisted night id - one step per actual nightfall,
     *  whichever driver (tick/Covenant) detects the edge. */
    private void advanceNightId(World w) {
        currentNightId += 1;
        // With no world, the id still advances in memory but is not persisted.
        if (w != null) w.getPersistentDataContainer().set(KEY_NIGHT_ID, PersistentDataType.LONG,
                currentNightId);
    }

    /** Covenant's nightfall edge; ignored unless Covenant is the effective source. */
    public void onCovenantNightStart(World w) {
        if (!covenant()) return;
        ensureInitialized();
        advanceNightId(w);
        // Marking night here keeps a later switch back to the world source from advancing the id
        // again for the same night.
        wasNight = true;
    }

    /** Covenant's dawn edge; ignored unless Covenant is the effective source. */
    public void onCovenantNightEnd(World w) {
        if (!covenant()) return;
        ensureInitialized();
        wasNight = false;
        plugin.forms().onDawn();
    }

    /**
     * World-source nightfall detector: advances the night id on the first
     * tick that sees night after day. A no-op for the Covenant source, whose
     * edges arrive through {@link #onCovenantNightStart} and
     * {@link #onCovenantNightEnd}.
     */
    public void tickClock() {
        if (covenant()) return;
        ensureInitialized();
        World w = reference();
        if (w == null) return;
        boolean night = isNight();
        if (night && !wasNight) {
            advanceNightId(w);
            wasNight = true;
        } else if (!night && wasNight) {
            wasNight = false;
        }
    }

    /** Night length in ticks. */
    public long nightLength() { return NIGHT_START; }

    /** Ticks remaining in the current night (0 if it's daytime). */
    public long remainingTicks() {
        World w = reference();
        if (w == null || !isNight()) return 0;
        long t = w.getTime();
        // Under Covenant, night can be reported while the world clock is still before 12000, so
        // this returns 0 rather than a count past a full night.
        if (t < NIGHT_START) return 0;
        // getTime is within one day, so t = 18000 leaves 6000 ticks.
        return DAY_TICKS - t;
    }

    public boolean worldEnabled(World w) {
        List<String> enabled = plugin.getConfig().getStringList("night.enabled-worlds");
        // Names match exactly, and an empty list enables no world.
        return enabled.contains(w.getName());
    }
}
