// Stand-in for Brigadier's LiteralCommandNode: a fixed word of a command.
package com.mojang.brigadier.tree;

import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public int parse(String input, int start, Map<String, Object> arguments) throws CommandSyntaxException {
        int end = start + literal.length();
        // Records nothing, unlike Brigadier, which adds this node and its matched range to the
        // context.
        if (input.startsWith(literal, start) && (end == input.length() || input.charAt(end) == ' ')) {
            return end;
        }
        throw new CommandSyntaxException("Expected literal " + literal, input, start);
    }
}
