// Stand-in for Paper's org.bukkit.World: a named world holding block data and sign contents by position; chunks are always loaded.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/**
 * Blocks exist only as stored block data and sign text keyed by position, and every position with
 * nothing stored reads as AIR.
 */
public class World {
    private final String name;
    private final UUID uid;
    private final Map<Position, BlockData> blocks = new ConcurrentHashMap<>();
    private final Map<Position, SignContent> signs = new ConcurrentHashMap<>();

    World(String name) {
        this.name = name;
        // The UID is a name-based UUID, so a given name always maps to the same UID.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }

    public UUID getUID() { return uid; }

    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData data = blocks.get(new Position(x, y, z));
        return data == null ? Material.AIR.createBlockData() : BlockDataImpl.copy(data);
    }

    // A block of another material loses its sign text, as a replaced block loses its block entity.
    public void setBlockData(int x, int y, int z, BlockData data) {
        Position position = new Position(x, y, z);
        if (getBlockData(x, y, z).getMaterial() != data.getMaterial()) {
            signs.remove(position);
        }
        if (data.getMaterial() == Material.AIR) {
            blocks.remove(position);
        } else {
            blocks.put(position, BlockDataImpl.copy(data));
        }
    }

    public BlockState getBlockState(int x, int y, int z) {
        Block block = getBlockAt(x, y, z);
        BlockData data = getBlockData(x, y, z);
        return data.getMaterial().name().endsWith("_SIGN")
                ? new SignState(block, data, signs.get(new Position(x, y, z)))
                : new State(block, data);
    }

    private record Position(int x, int y, int z) {
    }

    private record SignContent(SignSide front, SignSide back, boolean waxed) {
    }

    private static SignSide copy(SignSide side) {
        SignSide copy = new SignSide();
        if (side != null) {
            for (int i = 0; i < 4; i++) {
                copy.line(i, side.line(i));
            }
            copy.setColor(side.getColor());
            copy.setGlowingText(side.isGlowingText());
        }
        return copy;
    }

    private class State implements BlockState {
        final Block block;
        final BlockData data;

        State(Block block, BlockData data) {
            this.block = block;
            this.data = data;
        }

        @Override
        public Block getBlock() { return block; }

        @Override
        public Material getType() { return data.getMaterial(); }

        /**
         * When the type still matches, only sign contents are written back and the captured block
         * data is not, while Bukkit's update() always writes the state's block data.
         */
        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (block.getType() != getType()) {
                if (!force) {
                    return false;
                }
                block.setBlockData(data, applyPhysics);
            }
            store();
            return true;
        }

        void store() {
        }
    }

    private final class SignState extends State implements Sign {
        private final SignSide front;
        private final SignSide back;
        private boolean waxed;

        SignState(Block block, BlockData data, SignContent saved) {
            super(block, data);
            this.front = copy(saved == null ? null : saved.front());
            this.back = copy(saved == null ? null : saved.back());
            this.waxed = saved != null && saved.waxed();
        }

        @Override
        public SignSide getSide(Side side) { return side == Side.BACK ? back : front; }

        @Override
        public boolean isWaxed() { return waxed; }

        @Override
        public void setWaxed(boolean waxed) { this.waxed = waxed; }

        @Override
        void store() {
            signs.put(new Position(block.getX(), block.getY(), block.getZ()), new SignContent(copy(front), copy(back), waxed));
        }
    }
}
