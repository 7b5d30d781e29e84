// Stand-in for Paper's org.bukkit.block.Sign: a sign's state with two sides and a waxed flag.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends BlockState {
    SignSide getSide(Side side);

    boolean isWaxed();

    void setWaxed(boolean waxed);
}
