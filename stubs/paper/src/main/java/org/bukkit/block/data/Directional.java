// Stand-in for Paper's org.bukkit.block.data.Directional: block data with a facing state.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
    BlockFace getFacing();

    void setFacing(BlockFace facing);
}
