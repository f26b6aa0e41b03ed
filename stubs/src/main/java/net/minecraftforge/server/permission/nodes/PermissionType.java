// Stand-in for Forge's PermissionType: the kind of value a permission node answers (Boolean, Integer...).
package net.minecraftforge.server.permission.nodes;

public final class PermissionType<T> {
    private final Class<T> typeToken;
    private final String typeName;

    public PermissionType(Class<T> typeToken, String typeName) {
        this.typeToken = typeToken;
        this.typeName = typeName;
    }

    public Class<T> typeToken() {
        return typeToken;
    }

    public String typeName() {
        return typeName;
    }

    @Override
    public String toString() {
        return typeName;
    }
}
