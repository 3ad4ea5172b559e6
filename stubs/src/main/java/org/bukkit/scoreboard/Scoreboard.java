// Stand-in for Bukkit's Scoreboard.
package org.bukkit.scoreboard;

public interface Scoreboard {
    /** The team the entry (a player name) is on, or null. */
    Team getEntryTeam(String entry);
}
