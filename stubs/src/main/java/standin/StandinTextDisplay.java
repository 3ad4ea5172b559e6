// Part of the Paper stand-in: a text display.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

/**
 * Background colour and shadow settings are ignored here, whereas Paper's text display stores
 * them.
 */
final class StandinTextDisplay extends StandinDisplay implements TextDisplay {
    private Component text = Component.empty();

    StandinTextDisplay(StandinWorld world, Location loc) { super(world, EntityType.TEXT_DISPLAY, loc); }

    @Override public Component text() { return text; }
    @Override public void text(Component text) { this.text = text == null ? Component.empty() : text; }
    @Override public void setBackgroundColor(Color color) { }
    @Override public void setShadowed(boolean shadowed) { }

    @Override public String describe() { return super.describe() + " text '" + Text.plain(text) + "'"; }
}
