// Stand-in for Bukkit's Player: an online player of the stand-in server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity {
    boolean isOnline();
    boolean isSneaking();
    float getExp();
    int getLevel();
    void sendExperienceChange(float progress, int level);
    /** Writes the player's data (persistent data included) to the server's disk. */
    void saveData();
    Scoreboard getScoreboard();
    void hideEntity(Plugin plugin, Entity entity);
    void showEntity(Plugin plugin, Entity entity);
    void playSound(Location loc, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location loc, int count, double dx, double dy, double dz, double extra);
}
