// Stand-in for Paper's org.bukkit.block.BlockState: a snapshot of a block that update() writes back.
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Block getBlock();

    Material getType();

    boolean update(boolean force, boolean applyPhysics);
}
