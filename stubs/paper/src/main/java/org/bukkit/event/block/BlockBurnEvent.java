// Stand-in for Paper's org.bukkit.event.block.BlockBurnEvent: fire destroys a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Paper's also reports the igniting block; this stub does not.
 */
public class BlockBurnEvent extends Event implements Cancellable {
    private final Block block;
    private boolean cancelled;

    public BlockBurnEvent(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
