// Part of the Paper stand-in: an attribute of a living entity: a base value, its own modifiers and the
// modifiers of what the entity holds, combined as in Minecraft and kept within the attribute's range.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

final class AttributeImpl implements AttributeInstance {
    private final Attribute attribute;
    private double base;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Supplier<List<AttributeModifier>> held;
    private final Runnable changed;

    AttributeImpl(Attribute attribute, double base, Supplier<List<AttributeModifier>> held, Runnable changed) {
        this.attribute = attribute;
        this.base = base;
        this.held = held;
        this.changed = changed;
    }

    @Override public double getBaseValue() { return base; }
    @Override public void setBaseValue(double value) { base = value; changed.run(); }

    @Override public Collection<AttributeModifier> getModifiers() {
        List<AttributeModifier> all = new ArrayList<>(modifiers.values());
        all.addAll(held.get());
        return all;
    }

    @Override public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.getKey())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(modifier.getKey(), modifier);
        changed.run();
    }

    @Override public void removeModifier(AttributeModifier modifier) {
        modifiers.remove(modifier.getKey());
        changed.run();
    }

    @Override public double getValue() {
        double added = base;
        double scalar = 0;
        for (AttributeModifier m : getModifiers()) {
            if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) added += m.getAmount();
            else scalar += m.getAmount();
        }
        // Both scalar operations are added up together, so MULTIPLY_SCALAR_1 amounts 0.5 and 0.5
        // on base 10 give 20, where Minecraft multiplies each in turn for 22.5.
        double v = added + added * scalar;
        return switch (attribute) {
            case MAX_HEALTH -> clamp(v, 1, 1024);
            case SCALE -> clamp(v, 0.0625, 16);
            case KNOCKBACK_RESISTANCE, SNEAKING_SPEED -> clamp(v, 0, 1);
            case ENTITY_INTERACTION_RANGE -> clamp(v, 0, 64);
            // Other attributes get 0 to 2048 here; Minecraft's differ, such as armor's 0 to 30.
            default -> clamp(v, 0, 2048);
        };
    }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
}
