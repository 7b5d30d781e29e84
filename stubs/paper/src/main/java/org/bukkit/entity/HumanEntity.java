// Stand-in for Paper's org.bukkit.entity.HumanEntity: the human entity an inventory click comes from.
package org.bukkit.entity;

public interface HumanEntity {
}
