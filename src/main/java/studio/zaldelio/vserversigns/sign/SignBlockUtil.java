/*
 * Finds the block a sign rests on. For a wall sign that is the block behind it, for a hanging sign
 * the block above, and otherwise the block below.
 */
package studio.zaldelio.vserversigns.sign;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

/** Offers basic helpers relating to physical signs. */
public final class SignBlockUtil {
    private SignBlockUtil() {
    }

    public static Block backingBlock(Block signBlock) {
        BlockData data = signBlock.getBlockData();
        String material = signBlock.getType().name();
        // This test runs first, so a material name containing both WALL_ and HANGING_SIGN resolves
        // to the block behind when its data is Directional.
        if (material.contains("WALL_") && data instanceof Directional directional) {
            return signBlock.getRelative(directional.getFacing().getOppositeFace());
        }
        if (material.contains("HANGING_SIGN")) {
            return signBlock.getRelative(0, 1, 0);
        }
        // Standing signs, and any material that matches no earlier case, use the block below.
        return signBlock.getRelative(0, -1, 0);
    }
}
