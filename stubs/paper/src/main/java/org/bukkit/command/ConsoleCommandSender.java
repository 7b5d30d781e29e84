// Stand-in for Paper's org.bukkit.command.ConsoleCommandSender: the console; has every permission, prints and records what it receives.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class ConsoleCommandSender implements CommandSender {
    /**
     * Each message is recorded here and printed to standard output. Bukkit's console sender has no
     * received() list.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String name) { return true; }

    @Override
    public void sendMessage(String message) {
        received.add(message);
        System.out.println(message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    public List<String> received() { return received; }
}
