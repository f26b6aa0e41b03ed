// Stand-in for Forge's PermissionDynamicContextKey: names a piece of context (such as an owner) a permission query can carry.
package net.minecraftforge.server.permission.nodes;

import java.util.function.Function;

public final class PermissionDynamicContextKey<T> {
    private final String name;
    private final Function<T, String> serializer;

    /**
     * The type token is dropped, unlike Forge's key, which keeps it as typeToken().
     */
    public PermissionDynamicContextKey(Class<T> typeToken, String name, Function<T, String> serializer) {
        this.name = name;
        this.serializer = serializer;
    }

    /** The context that carries this value under this key. */
    public PermissionDynamicContext<T> createContext(T value) {
        return new PermissionDynamicContext<>(this, value);
    }

    public String name() {
        return name;
    }

    public Function<T, String> serializer() {
        return serializer;
    }

    @Override
    public String toString() {
        return name;
    }
}
