// Stand-in for Brigadier's CommandSyntaxException: a command that does not parse, or an argument out of bounds.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message, String input, int cursor) {
        // Input and cursor are dropped, so the message lacks Brigadier's position context.
        super(message);
    }
}
