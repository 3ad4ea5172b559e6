// Stand-in for Bukkit's TextDisplay.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    Component text();
    void text(Component text);
    void setBackgroundColor(Color color);
    void setShadowed(boolean shadowed);
}
