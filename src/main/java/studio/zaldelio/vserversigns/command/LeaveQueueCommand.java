package studio.zaldelio.vserversigns.command;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import studio.zaldelio.vserversigns.config.MessageService;
import studio.zaldelio.vserversigns.network.QueueService;

/** /leavequeue: a short form of "/vsign queue leave", answering the same way. */
public final class LeaveQueueCommand implements CommandExecutor {

    private final QueueService queue;
    private final MessageService messages;

    public LeaveQueueCommand(QueueService queue, MessageService messages) {
        this.queue = queue;
        this.messages = messages;
    }

    /**
     * Always returns true, so Bukkit's usage text is never printed; any arguments are ignored.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Console and command blocks get the player-only message, because queueing only applies to
        // players.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        // leave(player, true) sends its own confirmation; only the not-queued case is reported here.
        if (!queue.leave(player, true)) {
            messages.send(player, "queue-not-queued");
        }
        // Both outcomes return true, so the command never falls back to Bukkit's usage text.
        return true;
    }
}
