// Stand-in for Paper's org.bukkit.event.block.BlockPistonRetractEvent: a piston pulls blocks in a direction.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class BlockPistonRetractEvent extends BlockPistonEvent {
    /**
     * The piston argument is dropped; in Paper, getBlock() returns the piston.
     */
    public BlockPistonRetractEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(blocks, direction);
    }
}
