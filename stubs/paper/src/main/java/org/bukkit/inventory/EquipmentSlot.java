// Stand-in for Paper's org.bukkit.inventory.EquipmentSlot: the hand an interaction is made with.
package org.bukkit.inventory;

/**
 * Only the two hands here; Paper also has armour and body slots.
 */
public enum EquipmentSlot {
    HAND, OFF_HAND
}
