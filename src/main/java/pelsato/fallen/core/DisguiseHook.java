package pelsato.fallen.core;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.model.Form;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Optional visual polish: wears a LibsDisguises disguise for a form via commands
 * (no compile-time dependency — we dispatch console commands). Entirely optional: if
 * {@code disguises.enabled} is false or LibsDisguises is missing, this no-ops.
 */
public final class DisguiseHook {

    private final FallenPlugin plugin;
    private final Set<UUID> disguised = new HashSet<>();

    public DisguiseHook(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Checked on every call, so turning the config flag or the plugin off takes effect at once.
     */
    private boolean available() {
        return plugin.getConfig().getBoolean("disguises.enabled", true)
                && Bukkit.getPluginManager().isPluginEnabled("LibsDisguises");
    }

    private void run(String template, Player p) {
        if (template == null || template.isBlank()) return;
        // Runs as console, with {player} replaced by the player's name.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), template.replace("{player}", p.getName()));
    }

    public void apply(Player p, Form form) {
        if (!available()) return;
        String cmd = plugin.getConfig().getString("disguises.apply." + form.id());
        // A form with no apply command leaves any current disguise in place.
        if (cmd == null) return;
        // Clears the previous disguise so at most one is tracked per player.
        remove(p);
        run(cmd, p);
        disguised.add(p.getUniqueId());
    }

    public void remove(Player p) {
        // Tracking is dropped even when the hook is unavailable and no remove command runs.
        if (!disguised.remove(p.getUniqueId())) return;
        if (!available()) return;
        run(plugin.getConfig().getString("disguises.remove"), p);
    }
}
