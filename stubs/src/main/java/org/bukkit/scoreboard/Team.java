// Stand-in for Bukkit's Team.
package org.bukkit.scoreboard;

public interface Team {
    boolean hasEntry(String entry);
}
