// Stand-in for Brigadier's ArgumentCommandNode: a named argument of a command, read by its type.
package com.mojang.brigadier.tree;

import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int parse(String input, int start, Map<String, Object> arguments) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        reader.setCursor(start);
        T value = type.parse(reader);
        // Checks the separator itself, a step Brigadier leaves to its dispatcher; the value is
        // stored bare, without the range Brigadier records.
        if (reader.canRead() && reader.peek() != ' ') {
            throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                    input, reader.getCursor());
        }
        arguments.put(name, value);
        return reader.getCursor();
    }
}
