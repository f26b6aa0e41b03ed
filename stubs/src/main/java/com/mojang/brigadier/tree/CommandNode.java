// Stand-in for Brigadier's CommandNode: one word or argument of a command tree, its children, requirement and command.
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public abstract class CommandNode<S> {
    private final List<CommandNode<S>> children = new ArrayList<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    public Command<S> getCommand() {
        return command;
    }

    /** Whether the source may use this node. */
    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public CommandNode<S> getChild(String name) {
        for (CommandNode<S> child : children) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Adds a child; a child with the same name as one already there is merged into it (its
     * children join, and its command replaces the old one's when it has one).
     */
    public void addChild(CommandNode<S> node) {
        // No check rejects a root node as a child, which Brigadier refuses with an
        // UnsupportedOperationException.
        CommandNode<S> existing = getChild(node.getName());
        if (existing == null) {
            children.add(node);
            // Fixed words are tried before arguments.
            children.sort((a, b) -> Boolean.compare(!(a instanceof LiteralCommandNode),
                    !(b instanceof LiteralCommandNode)));
            return;
        }
        if (node.getCommand() != null) {
            existing.command = node.getCommand();
        }
        for (CommandNode<S> child : node.getChildren()) {
            existing.addChild(child);
        }
    }

    /**
     * Reads this node from the input at start; returns where it ended, and records an argument's
     * value. Throws when the input there is not this node.
     */
    public abstract int parse(String input, int start, Map<String, Object> arguments) throws CommandSyntaxException;

    @Override
    public String toString() {
        return "<" + getName() + ">";
    }
}
