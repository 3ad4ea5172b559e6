// Stand-in for Brigadier's CommandSyntaxException: a typed line or a command failed; the message is shown to the sender.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
