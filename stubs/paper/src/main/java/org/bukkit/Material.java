// Stand-in for Paper's org.bukkit.Material: the blocks and items the plug-in and its tests use.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/**
 * Only a few materials exist here, in an order of their own, so ordinal() and values() differ from
 * Bukkit's Material, and matchMaterial gives null for any other name.
 */
public enum Material {
    AIR, STONE,
    WHITE_CONCRETE, ORANGE_CONCRETE, MAGENTA_CONCRETE, LIGHT_BLUE_CONCRETE, YELLOW_CONCRETE, LIME_CONCRETE,
    PINK_CONCRETE, GRAY_CONCRETE, LIGHT_GRAY_CONCRETE, CYAN_CONCRETE, PURPLE_CONCRETE, BLUE_CONCRETE,
    BROWN_CONCRETE, GREEN_CONCRETE, RED_CONCRETE, BLACK_CONCRETE,
    OAK_SIGN, OAK_WALL_SIGN, OAK_HANGING_SIGN, OAK_WALL_HANGING_SIGN,
    REDSTONE_BLOCK, EMERALD_BLOCK, COMPARATOR, TRIPWIRE_HOOK,
    ARROW(false), COMPASS(false), NAME_TAG(false), ENDER_EYE(false), ENDER_PEARL(false), WRITABLE_BOOK(false),
    ORANGE_DYE(false), RED_DYE(false), YELLOW_DYE(false), GRAY_DYE(false), LIME_DYE(false);

    private final boolean block;

    Material() {
        this(true);
    }

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() { return block; }

    public BlockData createBlockData() {
        if (!block) {
            throw new IllegalArgumentException(this + " is not a block");
        }
        return BlockDataImpl.of(this);
    }

    /**
     * A null name throws NullPointerException here, where Bukkit throws IllegalArgumentException.
     */
    public static Material matchMaterial(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("minecraft:")) {
            key = key.substring("minecraft:".length());
        }
        key = key.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
