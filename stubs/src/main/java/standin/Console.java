// Part of the Paper stand-in: the server console, which may do anything and prints what it is told.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;

final class Console implements ConsoleCommandSender {
    private final StandinServer server;

    Console(StandinServer server) { this.server = server; }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String name) { return true; }
    @Override public void sendMessage(Component message) { server.show("[console] " + Text.plain(message)); }
}
