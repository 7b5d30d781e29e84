// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent: a player clicks a raw slot of the open view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private boolean cancelled;

    /**
     * Unlike Paper's, keeps only the raw slot: no click type, action or items.
     */
    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this.view = view;
        this.rawSlot = rawSlot;
    }

    public InventoryView getView() { return view; }

    public int getRawSlot() { return rawSlot; }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
