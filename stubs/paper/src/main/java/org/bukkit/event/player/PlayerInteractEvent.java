// Stand-in for Paper's org.bukkit.event.player.PlayerInteractEvent: a player right-clicks a block with a hand.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends Event implements Cancellable {
    private final Player player;
    private final Block clickedBlock;
    private final EquipmentSlot hand;
    private boolean cancelled;

    /**
     * Has no action or item; cancelling only sets a flag, where Paper's denies block and item use.
     */
    public PlayerInteractEvent(Player player, Block clickedBlock, EquipmentSlot hand) {
        this.player = player;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
    }

    public Player getPlayer() { return player; }

    public Block getClickedBlock() { return clickedBlock; }

    public EquipmentSlot getHand() { return hand; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
