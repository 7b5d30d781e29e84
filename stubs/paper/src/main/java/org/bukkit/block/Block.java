// Stand-in for Paper's org.bukkit.block.Block: a position in a world (a value), reading and writing that world's blocks.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public Location getLocation() { return new Location(world, x, y, z); }

    public BlockData getBlockData() { return world.getBlockData(x, y, z); }

    public Material getType() { return getBlockData().getMaterial(); }

    public void setBlockData(BlockData data) { setBlockData(data, true); }

    /**
     * applyPhysics is ignored, so no physics or neighbour updates happen, unlike Bukkit.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setBlockData(x, y, z, data); }

    public void setType(Material type) { setType(type, true); }

    /**
     * As above, applyPhysics has no effect here.
     */
    public void setType(Material type, boolean applyPhysics) { world.setBlockData(x, y, z, type.createBlockData()); }

    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    public Block getRelative(int modX, int modY, int modZ) { return new Block(world, x + modX, y + modY, z + modZ); }

    public BlockState getState() { return world.getBlockState(x, y, z); }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block block && block.world.equals(world) && block.x == x && block.y == y && block.z == z;
    }

    @Override
    public int hashCode() { return Objects.hash(world.getUID(), x, y, z); }

    @Override
    public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + "}";
    }
}
