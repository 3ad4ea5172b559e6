// Stand-in for the LibsDisguises plug-in (enabled by the console host's --disguises option): it disguises
// nobody; it only reports the disguise commands it receives, and keeps them for tests.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class DisguisesStandin extends JavaPlugin {
    private final List<String> received = new ArrayList<>();

    @Override public void onEnable() {
        for (String root : List.of("disguise", "disguiseplayer", "undisguiseplayer")) {
            PluginLoader.server().commands().registerRaw(root, (sender, line) -> {
                received.add(line);
                getLogger().info(sender.getName() + " ran: " + line);
            });
        }
    }

    /** Every command line received, oldest first. */
    public List<String> received() { return received; }
}
