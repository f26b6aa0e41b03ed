// Stand-in for Brigadier's StringReader: a cursor over the command text that argument types read from.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    /** Reads a whole number: an optional minus sign and digits. */
    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        if (canRead() && peek() == '-') {
            cursor++;
        }
        // Only a leading minus and then digits are read, where Brigadier also takes dots and minus
        // signs anywhere, so it fails "1.5" as an invalid integer while this stops before the dot.
        while (canRead() && Character.isDigit(peek())) {
            cursor++;
        }
        String number = string.substring(start, cursor);
        if (number.isEmpty() || number.equals("-")) {
            cursor = start;
            throw new CommandSyntaxException("Expected integer", string, start);
        }
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Invalid integer '" + number + "'", string, start);
        }
    }
}
