// Stand-in for Paper's org.bukkit.block.sign.Side: the two sides of a sign.
package org.bukkit.block.sign;

public enum Side {
    FRONT, BACK
}
