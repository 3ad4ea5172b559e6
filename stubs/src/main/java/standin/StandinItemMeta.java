// Part of the Paper stand-in: the meta of an item stack (it is also the PotionMeta of a potion).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * One meta class serves every item, so any stack's meta can be cast to PotionMeta here, while in
 * Bukkit only a potion-like item's meta is a PotionMeta.
 */
public final class StandinItemMeta implements PotionMeta {
    Component name;
    List<Component> lore;
    Boolean glint;
    boolean unbreakable;
    Color color;
    Map<Attribute, List<AttributeModifier>> modifiers = new LinkedHashMap<>();
    DataContainer data = new DataContainer();

    public boolean isEmpty() {
        return name == null && lore == null && glint == null && !unbreakable && color == null
                && modifiers.isEmpty() && data.isEmpty();
    }

    @Override public Component displayName() { return name; }
    @Override public void displayName(Component name) { this.name = name; }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }
    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    @Override public void setColor(Color color) { this.color = color; }

    /** Refuses a second modifier with the same key on the same attribute, as Bukkit does. */
    @Override public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        List<AttributeModifier> list = modifiers.computeIfAbsent(attribute, a -> new ArrayList<>());
        for (AttributeModifier m : list) if (m.getKey().equals(modifier.getKey())) return false;
        list.add(modifier);
        return true;
    }

    /** The modifiers this item gives an attribute. */
    public List<AttributeModifier> modifiers(Attribute attribute) {
        return modifiers.getOrDefault(attribute, List.of());
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public StandinItemMeta clone() {
        StandinItemMeta c = new StandinItemMeta();
        c.name = name;
        c.lore = lore == null ? null : new ArrayList<>(lore);
        c.glint = glint;
        c.unbreakable = unbreakable;
        c.color = color;
        modifiers.forEach((a, l) -> c.modifiers.put(a, new ArrayList<>(l)));
        c.data = data.copy();
        return c;
    }
}
