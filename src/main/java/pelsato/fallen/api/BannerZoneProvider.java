package pelsato.fallen.api;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Set through FallenAPI.setBannerZoneProvider. Only isInBannerZone must be implemented.
 */
public interface BannerZoneProvider {

    boolean isInBannerZone(Player p);

    /**
     * Enemies currently capturing {@code p}'s banner. Defaults to none.
     */
    default Collection<? extends LivingEntity> capturingEnemies(Player p) {
        return List.of();
    }
}
