/*
 * Declares the single cast method that every active skill implements, given the caster's data, the
 * tier, the chosen option and a frenzy ticket whose stacks are spent at most once.
 */
package pelsato.fallen.skill;

import pelsato.fallen.model.PlayerData;

import org.bukkit.entity.Player;

public interface ActiveSkill {

    void cast(Player player, PlayerData data, int tier, int choice, FrenzyTicket ticket);
}
