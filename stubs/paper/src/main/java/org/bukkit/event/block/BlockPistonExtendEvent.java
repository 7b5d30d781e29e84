// Stand-in for Paper's org.bukkit.event.block.BlockPistonExtendEvent: a piston pushes blocks in a direction.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class BlockPistonExtendEvent extends BlockPistonEvent {
    /**
     * The piston argument is dropped; in Paper, getBlock() returns the piston.
     */
    public BlockPistonExtendEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(blocks, direction);
    }
}
