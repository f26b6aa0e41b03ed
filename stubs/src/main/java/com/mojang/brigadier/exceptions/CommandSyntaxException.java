// Stand-in for Brigadier's CommandSyntaxException: a command that does not parse, or an argument out of bounds.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public String getInput() {
        return input;
    }

    /** Where in the input the problem was found, or -1. */
    public int getCursor() {
        return cursor;
    }
}
