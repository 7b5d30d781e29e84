/*
 * Starts the plug-in on the simulated server and checks that enabling writes the default files,
 * logs its start-up lines, registers the vsign command and the BungeeCord channel, and that
 * stopping the server disables it and drops its channels. A second test checks help output from
 * the console.
 */
package studio.zaldelio.vserversigns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1 (enable and disable) and job 2 (help), as the console sees them. */
class EnableTest {
    /**
     * Each test gets its own empty plug-in folder, so the file checks only see files written by
     * that run.
     */
    @TempDir
    File folder;

    @Test
    void enableWritesFilesRegistersAndDisableCleansUp() throws Exception {
        try (PluginRun run = PluginRun.start(folder)) {
            assertTrue(run.plugin.isEnabled());
            // Every listed file must exist after enable.
            for (String name : List.of("config.yml", "messages.yml", "toggles.yml", "layouts.yml",
                    "layout-templates.yml", "profiles.yml", "pools.yml")) {
                assertTrue(run.file(name).isFile(), name);
            }
            // The log message is passed as the failure text, so a failed check prints the whole
            // log.
            assertTrue(run.log.contains("Enabled VServerSigns " + run.plugin.getPluginMeta().getVersion()
                    + " on Paper with 0 managed sign(s)."), run.log.toString());
            assertTrue(run.log.contains("Enabled PlaceholderAPI input and VServerSigns expansion support."),
                    run.log.toString());
            assertNotNull(run.plugin.getCommand("vsign"));
            assertTrue(Bukkit.getMessenger().getOutgoingChannels(run.plugin).contains("BungeeCord"));

            // Stopping the server disables the plug-in, which must also unregister its outgoing
            // channel.
            run.server.stop();
            assertFalse(run.plugin.isEnabled());
            assertTrue(Bukkit.getMessenger().getOutgoingChannels(run.plugin).isEmpty());
        }
    }

    @Test
    void helpIsPrintedForNoArgumentsHelpAndUnknownSubcommands() throws Exception {
        try (PluginRun run = PluginRun.start(folder)) {
            // Help has more than three lines, and no argument or an unknown subcommand prints
            // exactly the same lines.
            List<String> help = run.console("vsign help");
            assertTrue(help.size() > 3, help.toString());
            assertEquals(help, run.console("vsign"));
            assertEquals(help, run.console("vsign nonsense"));
            // leavequeue from the console is refused with a message that mentions a player.
            assertTrue(run.console("leavequeue").getFirst().contains("player"));
        }
    }
}
