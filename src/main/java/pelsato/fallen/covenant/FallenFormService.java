/*
 * Answers FallenCovenant's monster question: a player counts only if they are online and the
 * plugin's forms report an active form for them.
 */
package pelsato.fallen.covenant;

import com.fallenserver.fallencovenant.api.service.FormService;

import java.util.Objects;
import java.util.UUID;

import pelsato.fallen.FallenPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Реализация сервиса {@link FormService}: монстр — игрок онлайн с активной формой.
 * Регистрируется в {@link CovenantBridge#registerFormService}.
 */
public final class FallenFormService implements FormService {

    private final FallenPlugin plugin;

    public FallenFormService(FallenPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean isMonster(UUID player) {
        // A null id throws NullPointerException with the message "player".
        Objects.requireNonNull(player, "player");
        // Null for offline players, so an offline player is never reported as a monster.
        Player p = Bukkit.getPlayer(player);
        return p != null && plugin.forms().isActive(p);
    }
}
