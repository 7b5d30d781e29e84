// Stand-in for Paper's org.bukkit.FluidCollisionMode: whether ray traces stop at fluids.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER, SOURCE_ONLY, ALWAYS
}
