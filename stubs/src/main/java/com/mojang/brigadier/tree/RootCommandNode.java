// Stand-in for Brigadier's RootCommandNode: the top of a dispatcher's tree, holding each command's first word.
package com.mojang.brigadier.tree;

import java.util.Map;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public int parse(String input, int start, Map<String, Object> arguments) {
        return start;
    }
}
