// Stand-in for Paper's org.bukkit.event.entity.EntityExplodeEvent: an entity explodes; blockList() is mutable.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityExplodeEvent extends Event implements Cancellable {
    private final Location location;
    private final List<Block> blocks;
    private boolean cancelled;

    /**
     * Unlike Paper's, holds no exploding entity and no yield.
     */
    public EntityExplodeEvent(Location location, List<Block> blocks) {
        this.location = location;
        this.blocks = blocks;
    }

    public Location getLocation() { return location; }

    public List<Block> blockList() { return blocks; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
