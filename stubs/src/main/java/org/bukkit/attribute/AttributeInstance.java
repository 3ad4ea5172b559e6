// Stand-in for Bukkit's AttributeInstance: a base value with modifiers.
package org.bukkit.attribute;

import java.util.Collection;

public interface AttributeInstance {
    double getBaseValue();
    void setBaseValue(double value);
    Collection<AttributeModifier> getModifiers();
    void addTransientModifier(AttributeModifier modifier);
    void removeModifier(AttributeModifier modifier);
    /** Base plus ADD_NUMBER modifiers, then raised by the sum of the ADD_SCALAR modifiers. */
    double getValue();
}
