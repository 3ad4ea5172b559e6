// Stand-in for Brigadier's CommandDispatcher: parses typed command lines against the registered tree.
package com.mojang.brigadier;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    /** Holds the root literals; its own name and command are never used. */
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, source -> true);

    /** Adds a root literal; one named like an existing root is merged into it. */
    public void register(LiteralCommandNode<S> node) { root.addChild(node); }

    /**
     * Runs the command a line (words split on spaces, no leading '/') leads to and returns its
     * result. At each node the literal children are tried first, then the argument children; a
     * node the source may not use is skipped. A line that reaches no command, or a token no
     * argument accepts, ends in a CommandSyntaxException, as does one thrown by the command.
     */
    public int execute(String line, S source) throws CommandSyntaxException {
        String trimmed = line.strip();
        String[] tokens = trimmed.isEmpty() ? new String[0] : trimmed.split(" +");
        Map<String, Object> arguments = new HashMap<>();
        Failure failure = new Failure();
        CommandNode<S> found = walk(root, tokens, 0, source, arguments, failure);
        if (found == null) throw failure.exception(tokens);
        return found.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Returns the node with a command at which the tokens from index on are all used, or null. */
    private CommandNode<S> walk(CommandNode<S> node, String[] tokens, int index, S source,
                                Map<String, Object> arguments, Failure failure) {
        if (index == tokens.length) {
            if (node.getCommand() != null) return node;
            failure.at(index, null);
            return null;
        }
        String token = tokens[index];
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal && literal.matches(token) && child.canUse(source)) {
                CommandNode<S> found = walk(child, tokens, index + 1, source, arguments, failure);
                if (found != null) return found;
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode<S, ?> argument && child.canUse(source)) {
                Object value;
                try {
                    value = argument.parse(token);
                } catch (CommandSyntaxException e) {
                    failure.at(index, e);
                    continue;
                }
                Object previous = arguments.put(argument.getName(), value);
                CommandNode<S> found = walk(child, tokens, index + 1, source, arguments, failure);
                if (found != null) return found;
                if (previous == null) arguments.remove(argument.getName()); else arguments.put(argument.getName(), previous);
            }
        }
        failure.at(index, null);
        return null;
    }

    /** The farthest token the walk failed at, and the parse error there if there was one. */
    private static final class Failure {
        private int index = -1;
        private CommandSyntaxException error;

        void at(int at, CommandSyntaxException e) {
            if (at > index) {
                index = at;
                error = e;
            } else if (at == index && error == null) {
                error = e;
            }
        }

        CommandSyntaxException exception(String[] tokens) {
            if (error != null) return error;
            if (index <= 0) return new CommandSyntaxException("Unknown command: " + (tokens.length == 0 ? "" : tokens[0]));
            int end = Math.min(index + 1, tokens.length);
            return new CommandSyntaxException("Unknown or incomplete command: "
                    + String.join(" ", Arrays.copyOfRange(tokens, 0, end)) + "<--[HERE]");
        }
    }
}
