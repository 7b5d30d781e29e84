// Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent: a player drags items over raw slots of the open view.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final Set<Integer> rawSlots;
    private boolean cancelled;

    /**
     * Unlike Paper's, takes only the raw slots, with no dragged items, cursor or drag type.
     */
    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        this.view = view;
        this.rawSlots = Set.copyOf(rawSlots);
    }

    public InventoryView getView() { return view; }

    public Set<Integer> getRawSlots() { return rawSlots; }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
