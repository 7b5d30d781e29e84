// Stand-in for Paper's org.bukkit.block.sign.SignSide: four lines of text, a colour and a glow flag.
package org.bukkit.block.sign;

import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.DyeColor;

public class SignSide {
    private final Component[] lines = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};
    private DyeColor color = DyeColor.BLACK;
    private boolean glowingText;

    public List<Component> lines() { return List.copyOf(Arrays.asList(lines)); }

    public Component line(int index) { return lines[index]; }

    public void line(int index, Component line) { lines[index] = line == null ? Component.empty() : line; }

    public DyeColor getColor() { return color; }

    public void setColor(DyeColor color) { this.color = color; }

    public boolean isGlowingText() { return glowingText; }

    public void setGlowingText(boolean glowingText) { this.glowingText = glowingText; }
}
