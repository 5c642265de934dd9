// Part of the stand-in server (not Paper's code): the console as a command sender. It is an operator; what it is sent
// is printed as "[to CONSOLE] text".
package dev.rentavan.standin;

import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;

/** The console's command sender. */
public final class StandInConsoleSender implements CommandSender {
    private final StandInServer server;

    StandInConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return server.getPluginManager().permissionValue(true, Map.of(), name);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[to CONSOLE] " + StandInServer.messageText(message));
    }
}
