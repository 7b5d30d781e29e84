// Stand-in for Paper's org.bukkit.Particle: particle types that need no extra data.
package org.bukkit;

public enum Particle {
    END_ROD, FLAME, HAPPY_VILLAGER, HEART, CLOUD, PORTAL, NOTE, ENCHANT, CRIT, SMOKE, WITCH, GLOW
}
