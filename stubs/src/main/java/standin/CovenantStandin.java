// Stand-in for the FallenCovenant plug-in (enabled by the console host's --covenant option). It keeps
// its own night flag per world, set from the world's time once a second (night from 13000 to 23000),
// answers Covenant.isNight from it and fires NightStartEvent / NightEndEvent when the flag changes.
package standin;

import java.util.HashSet;
import java.util.Set;

import com.fallenserver.fallencovenant.api.Covenant;
import com.fallenserver.fallencovenant.api.event.NightEndEvent;
import com.fallenserver.fallencovenant.api.event.NightStartEvent;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public final class CovenantStandin extends JavaPlugin {
    private final Set<String> night = new HashSet<>();

    @Override public void onEnable() {
        for (World w : Bukkit.getWorlds()) if (dark(w)) night.add(w.getName());
        Covenant.setPhase(w -> night.contains(w.getName()));
        Bukkit.getScheduler().runTaskTimer(this, this::check, 20, 20);
    }

    @Override public void onDisable() { Covenant.setPhase(w -> false); }

    private static boolean dark(World w) { return w.getTime() >= 13000 && w.getTime() < 23000; }

    private void check() {
        for (World w : Bukkit.getWorlds()) {
            boolean now = dark(w);
            if (now == night.contains(w.getName())) continue;
            if (now) night.add(w.getName()); else night.remove(w.getName());
            getLogger().info((now ? "Night falls" : "Dawn breaks") + " in " + w.getName() + ".");
            Bukkit.getPluginManager().callEvent(now ? new NightStartEvent(w) : new NightEndEvent(w));
        }
    }
}
