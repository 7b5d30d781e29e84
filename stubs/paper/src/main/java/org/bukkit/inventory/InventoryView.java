// Stand-in for Paper's org.bukkit.inventory.InventoryView: the inventory a player has open, with its title.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public HumanEntity getPlayer() { return player; }

    public Inventory getTopInventory() { return top; }

    public Component title() { return top.title; }
}
