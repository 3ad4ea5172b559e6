// Stand-in for Bukkit's ItemMeta: name, lore, glint, unbreakable, attribute modifiers and persistent data.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    Component displayName();
    void displayName(Component name);
    List<Component> lore();
    void lore(List<? extends Component> lore);
    void setEnchantmentGlintOverride(Boolean glint);
    void setUnbreakable(boolean unbreakable);
    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);
    PersistentDataContainer getPersistentDataContainer();
}
