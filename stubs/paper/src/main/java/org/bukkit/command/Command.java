// Stand-in for Paper's org.bukkit.command.Command: a named command with aliases and a usage text.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = List.of();
    private String usage = "/<command>";

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) {
        this.aliases = List.copyOf(aliases);
        return this;
    }

    public String getUsage() { return usage; }

    public Command setUsage(String usage) {
        this.usage = usage == null || usage.isEmpty() ? "/<command>" : usage;
        return this;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
