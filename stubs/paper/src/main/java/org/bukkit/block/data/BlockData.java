// Stand-in for Paper's org.bukkit.block.data.BlockData: a material with its block states.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();

    String getAsString();
}
