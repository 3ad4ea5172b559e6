// Stand-in for Paper's ArgumentTypes: the player argument (a player name or @s), resolved when the command runs.
package io.papermc.paper.command.brigadier.argument;

import java.util.List;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ArgumentTypes {
    private ArgumentTypes() { }

    public static ArgumentType<PlayerSelectorArgumentResolver> player() {
        return token -> {
            if (token.startsWith("@") && !token.equals("@s")) {
                throw new CommandSyntaxException("Unknown selector '" + token + "': only a player name or @s is accepted");
            }
            return source -> resolve(token, source);
        };
    }

    /** @s is the sender if he is a player; a name matches an online player case-insensitively. */
    private static List<Player> resolve(String token, CommandSourceStack source) {
        if (token.equals("@s")) return source.getSender() instanceof Player p ? List.of(p) : List.of();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(token)) return List.of(p);
        }
        return List.of();
    }
}
