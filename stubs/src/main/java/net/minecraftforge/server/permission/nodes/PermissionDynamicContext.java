// Stand-in for Forge's PermissionDynamicContext: one value of context handed to a permission query.
package net.minecraftforge.server.permission.nodes;

public final class PermissionDynamicContext<T> {
    private final PermissionDynamicContextKey<T> dynamic;
    private final T value;

    public PermissionDynamicContext(PermissionDynamicContextKey<T> dynamic, T value) {
        this.dynamic = dynamic;
        this.value = value;
    }

    public PermissionDynamicContextKey<T> getDynamic() {
        return dynamic;
    }

    public T getValue() {
        return value;
    }

    public String getSerializedValue() {
        return dynamic.serializer().apply(value);
    }

    @Override
    public String toString() {
        return dynamic.name() + "=" + getSerializedValue();
    }
}
