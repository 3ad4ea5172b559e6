// Stand-in for Brigadier's ArgumentType: turns one typed token into an argument value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Parses one space-free token of a typed line; throws when the token does not fit. */
    T parse(String token) throws CommandSyntaxException;
}
