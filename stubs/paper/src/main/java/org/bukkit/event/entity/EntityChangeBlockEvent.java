// Stand-in for Paper's org.bukkit.event.entity.EntityChangeBlockEvent: an entity changes a block.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityChangeBlockEvent extends Event implements Cancellable {
    private final Block block;
    private boolean cancelled;

    /**
     * Takes no entity or new block data, unlike Paper's.
     */
    public EntityChangeBlockEvent(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
