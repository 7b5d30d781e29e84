// Stand-in for Paper's org.bukkit.inventory.Inventory: a chest inventory keeping its holder, size, title and items.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/**
 * Paper's Inventory is an interface; this class stores items but offers no getItem.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title == null ? Component.empty() : title;
    }

    public InventoryHolder getHolder() { return holder; }

    public int getSize() { return items.length; }

    public void setItem(int index, ItemStack item) { items[index] = item; }
}
