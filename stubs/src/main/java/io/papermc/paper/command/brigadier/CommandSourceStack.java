// Stand-in for Paper's CommandSourceStack: who a Brigadier command runs for.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
