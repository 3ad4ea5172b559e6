// Stand-in for Bukkit's Input: the movement keys a player holds.
package org.bukkit;

public interface Input {
    boolean isJump();
    boolean isSneak();
}
