// Stand-in for Bukkit's EquipmentSlotGroup: where an item's attribute modifiers apply.
package org.bukkit.inventory;

public final class EquipmentSlotGroup {
    public static final EquipmentSlotGroup MAINHAND = new EquipmentSlotGroup("mainhand");

    private final String name;

    private EquipmentSlotGroup(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
