// Stand-in for Paper's org.bukkit.command.PluginCommand: a plugin.yml command run by its executor.
package org.bukkit.command;

import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // There is no permission or enabled-plug-in check, and exceptions are not wrapped. With no
        // executor set, the command fails and prints its usage, while Bukkit uses the owning
        // plug-in as the executor.
        boolean success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!success) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    // Without a completer (or when it returns null) online player names are offered, as in Bukkit.
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter tab = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> result = tab == null ? null : tab.onTabComplete(sender, this, alias, args);
        if (result != null) {
            return result;
        }
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return owner.getServer().getOnlinePlayers().stream().map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }
}
