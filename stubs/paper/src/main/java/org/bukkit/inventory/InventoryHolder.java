// Stand-in for Paper's org.bukkit.inventory.InventoryHolder: what owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
