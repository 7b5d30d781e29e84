// Stand-in for Paper's org.bukkit.inventory.ItemStack: an item of a material with its meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }

    /**
     * Never null here, even for AIR, where Paper returns null.
     */
    public ItemMeta getItemMeta() { return meta.clone(); }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? new ItemMeta() : meta.clone();
        return true;
    }
}
