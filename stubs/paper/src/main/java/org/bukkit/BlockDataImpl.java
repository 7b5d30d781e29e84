// Stand-in for Paper's CraftBlockData: a material with block states, read and written as "minecraft:oak_wall_sign[facing=north]".
package org.bukkit;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

class BlockDataImpl implements BlockData {
    private static final Pattern FORMAT = Pattern.compile("(?:minecraft:)?([a-z0-9_]+)(?:\\[([^\\]]*)])?");

    private final Material material;
    final Map<String, String> states = new TreeMap<>();

    BlockDataImpl(Material material) {
        this.material = material;
    }

    // Wall signs (standing and hanging) are the blocks that face a direction.
    static BlockData of(Material material) {
        String name = material.name();
        // Only wall signs get a facing here, unlike Paper, where blocks such as furnaces are
        // Directional too; no waterlogged state is added.
        return name.contains("WALL_") && name.contains("SIGN") ? new DirectionalData(material) : new BlockDataImpl(material);
    }

    static BlockData parse(String data) {
        Matcher matcher = FORMAT.matcher(data.trim().toLowerCase(Locale.ROOT));
        Material material = matcher.matches() ? Material.matchMaterial(matcher.group(1)) : null;
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        BlockDataImpl result = (BlockDataImpl) of(material);
        if (matcher.group(2) != null && !matcher.group(2).isBlank()) {
            for (String state : matcher.group(2).split(",")) {
                String[] pair = state.split("=", 2);
                if (pair.length != 2 || pair[0].isBlank() || pair[1].isBlank()) {
                    throw new IllegalArgumentException("Could not parse data: " + data);
                }
                // Any state name is kept, unlike Paper, which rejects properties the block lacks.
                result.states.put(pair[0].trim(), pair[1].trim());
            }
        }
        if (result instanceof DirectionalData directional) {
            directional.setFacing(directional.getFacing());
        }
        return result;
    }

    static BlockData copy(BlockData data) { return parse(data.getAsString()); }

    @Override
    public Material getMaterial() { return material; }

    @Override
    public String getAsString() {
        String id = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        return states.isEmpty() ? id : id + states.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining(",", "[", "]"));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockData data && getAsString().equals(data.getAsString());
    }

    @Override
    public int hashCode() { return getAsString().hashCode(); }

    @Override
    public String toString() { return getAsString(); }

    static final class DirectionalData extends BlockDataImpl implements Directional {
        DirectionalData(Material material) {
            super(material);
            states.put("facing", "north");
        }

        @Override
        public BlockFace getFacing() {
            try {
                return BlockFace.valueOf(states.get("facing").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid facing: " + states.get("facing"));
            }
        }

        @Override
        public void setFacing(BlockFace facing) {
            // Diagonals such as NORTH_EAST pass here, unlike Paper's wall signs, which allow only
            // the four sides.
            if (facing.getModY() != 0 || facing == BlockFace.SELF) {
                throw new IllegalArgumentException("Invalid face, only NORTH, SOUTH, EAST and WEST are allowed");
            }
            states.put("facing", facing.name().toLowerCase(Locale.ROOT));
        }
    }
}
