// Stand-in for Paper's Commands registrar: builders for command trees and registration of their roots.
package io.papermc.paper.command.brigadier;

import java.util.Set;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;

public interface Commands extends Registrar {
    static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) { return new LiteralArgumentBuilder<>(literal); }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> argumentType) {
        return new RequiredArgumentBuilder<>(name, argumentType);
    }

    /** Registers a root command; returns the labels it can be typed with. */
    Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description);
}
