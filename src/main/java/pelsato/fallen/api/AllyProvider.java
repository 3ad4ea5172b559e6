/*
 * Pluggable check, installed through FallenAPI, of whether two players count as allies.
 */
package pelsato.fallen.api;

import org.bukkit.entity.Player;

public interface AllyProvider {
    boolean isAlly(Player player, Player other);
}
