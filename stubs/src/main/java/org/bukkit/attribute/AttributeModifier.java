// Stand-in for Bukkit's AttributeModifier.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeModifier {
    public enum Operation { ADD_NUMBER, ADD_SCALAR }

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slot;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation) {
        // Leaves the slot group null, while Bukkit's three-argument constructor uses
        // EquipmentSlotGroup.ANY.
        this(key, amount, operation, null);
    }

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) {
        this.key = key; this.amount = amount; this.operation = operation; this.slot = slot;
    }

    public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }
    /** Null for a modifier that is not tied to equipment. */
    public EquipmentSlotGroup getSlotGroup() { return slot; }
}
