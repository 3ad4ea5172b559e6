/*
 * Pluggable check, installed through FallenAPI, of whether a player's casting is restricted.
 */
package pelsato.fallen.api;

import org.bukkit.entity.Player;

public interface RestrictionProvider {
    boolean isCastingRestricted(Player player);
}
