// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: an item's display name and lore.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

/**
 * Paper's ItemMeta is an interface; this class keeps only name and lore.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;

    public Component displayName() { return displayName; }

    public void displayName(Component displayName) { this.displayName = displayName; }

    public List<Component> lore() { return lore; }

    public void lore(List<Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
