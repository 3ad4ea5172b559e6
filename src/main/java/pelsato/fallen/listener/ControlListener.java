package pelsato.fallen.listener;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.skill.HotbarManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInputEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

/**
 * The controls: Shift + Space toggles skill mode, keys 1-3 cast in skill mode (key 4 holds the
 * signature weapon), a right click with the Infernal Orb fires it, and Shift + F opens the upgrades
 * screen. Panes and weapons stay where skill mode put them.
 */
public final class ControlListener implements Listener {

    private final FallenPlugin plugin;

    public ControlListener(FallenPlugin plugin) { this.plugin = plugin; }

    @EventHandler
    public void onInput(PlayerInputEvent e) {
        Player p = e.getPlayer();
        Session s = plugin.forms().peek(p);
        if (s == null) return;
        boolean combo = e.getInput().isSneak() && e.getInput().isJump();
        // Only the press toggles; holding both keys keeps the combo until one is let go.
        if (combo && !s.inputCombo) plugin.skills().toggleSkillMode(p);
        s.inputCombo = combo;
    }

    @EventHandler(ignoreCancelled = true)
    public void onHeld(PlayerItemHeldEvent e) {
        Session s = plugin.forms().peek(e.getPlayer());
        if (s == null || !s.skillMode || e.getNewSlot() >= HotbarManager.SKILL_SLOTS) return;
        // The key casts; the selection stays where it was.
        e.setCancelled(true);
        plugin.skills().tryCast(e.getPlayer(), e.getNewSlot() + 1);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        boolean right = e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK;
        if (!right || !plugin.hotbar().isInfernalOrb(e.getItem())) return;
        // The orb is a real fire charge; cancelling keeps it from lighting what was clicked.
        e.setCancelled(true);
        plugin.skills().orb().fire(e.getPlayer());
    }

    @EventHandler
    public void onSwap(PlayerSwapHandItemsEvent e) {
        Player p = e.getPlayer();
        if (p.isSneaking()) {
            e.setCancelled(true);
            plugin.menu().open(p);
            return;
        }
        if (plugin.hotbar().isPluginItem(e.getMainHandItem()) || plugin.hotbar().isPluginItem(e.getOffHandItem())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        if (plugin.hotbar().isPluginItem(e.getItemDrop().getItemStack())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (plugin.hotbar().isPluginItem(e.getCurrentItem())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (plugin.hotbar().isPluginItem(e.getItemInHand())) e.setCancelled(true);
    }
}
