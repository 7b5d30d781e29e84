// Stand-in for Paper's org.bukkit.event.block.BlockExplodeEvent: a block explodes; blockList() is mutable.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Unlike Paper's, has no explosion yield getter or setter.
 */
public class BlockExplodeEvent extends Event implements Cancellable {
    private final Block block;
    private final List<Block> blocks;
    private boolean cancelled;

    public BlockExplodeEvent(Block block, List<Block> blocks) {
        this.block = block;
        this.blocks = blocks;
    }

    public Block getBlock() { return block; }

    public List<Block> blockList() { return blocks; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
