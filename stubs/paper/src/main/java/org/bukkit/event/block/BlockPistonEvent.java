// Stand-in for Paper's org.bukkit.event.block.BlockPistonEvent: a piston moves blocks in a direction.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class BlockPistonEvent extends Event implements Cancellable {
    private final List<Block> blocks;
    private final BlockFace direction;
    private boolean cancelled;

    /**
     * Drops the piston block, so unlike Paper's there is no getBlock or isSticky.
     */
    protected BlockPistonEvent(List<Block> blocks, BlockFace direction) {
        this.blocks = blocks;
        this.direction = direction;
    }

    public List<Block> getBlocks() { return blocks; }

    public BlockFace getDirection() { return direction; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
