// Stand-in for Brigadier's CommandDispatcher: holds the command tree and runs a command line against it.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds a command; one whose first word is already there is merged into it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    /**
     * Parses the line word by word down the tree, skipping nodes the source may not use, and runs
     * the command of the node it ends on.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> match = new Match<>();
        if (!walk(root, input, 0, source, new HashMap<>(), match)) {
            if (match.error != null) {
                throw match.error;
            }
            throw new CommandSyntaxException("Unknown or incomplete command", input, match.furthest);
        }
        return match.node.getCommand().run(new CommandContext<>(source, input, match.arguments));
    }

    private static final class Match<S> {
        CommandNode<S> node;
        Map<String, Object> arguments;
        CommandSyntaxException error;
        int furthest;
    }

    /** Whether the rest of the input after node (which ended at cursor) leads to a command. */
    private boolean walk(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments,
            Match<S> match) {
        match.furthest = Math.max(match.furthest, cursor);
        if (cursor >= input.length()) {
            if (node.getCommand() == null) {
                return false;
            }
            match.node = node;
            match.arguments = arguments;
            return true;
        }
        int start = cursor;
        if (node != root) {
            if (input.charAt(cursor) != ' ') {
                return false;
            }
            start++;
        }
        // Every usable child is tried in order, literals first, backing off on failure; Brigadier
        // instead tries only the literal equal to the next word when there is one, otherwise only
        // the arguments, and compares the parses that succeed.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            Map<String, Object> read = new HashMap<>(arguments);
            int end;
            try {
                end = child.parse(input, start, read);
            } catch (CommandSyntaxException e) {
                // An argument that is there but wrong (out of range...) is the error to report.
                if (match.error == null && !(child instanceof LiteralCommandNode)) {
                    match.error = e;
                }
                continue;
            }
            if (walk(child, input, end, source, read, match)) {
                return true;
            }
        }
        return false;
    }
}
