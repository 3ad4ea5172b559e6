package pelsato.fallen.listener;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** A player's lifecycle: joining, leaving and dying. */
public final class PlayerListener implements Listener {

    private final FallenPlugin plugin;

    public PlayerListener(FallenPlugin plugin) { this.plugin = plugin; }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // A crash in skill mode leaves panes in the hotbar and the real items in the persisted save;
        // they are put back before the form is set up.
        plugin.hotbar().recover(p);
        plugin.forms().onJoin(p);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        plugin.forms().onQuit(e.getPlayer());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        Session s = plugin.forms().peek(p);
        if (s != null && s.skillMode) {
            // With a kept inventory the saved items go back into the hotbar; otherwise they drop as
            // loot in place of the panes.
            if (e.getKeepInventory()) plugin.hotbar().restoreOnKeptDeath(p, s);
            else e.getDrops().addAll(plugin.hotbar().takeForDeath(p, s));
        }
        // Panes and signature weapons never drop.
        e.getDrops().removeIf(plugin.hotbar()::isPluginItem);
    }
}
