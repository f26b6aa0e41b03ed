// Stand-in for Forge's PermissionType: the kind of value a permission node answers (Boolean, Integer...).
package net.minecraftforge.server.permission.nodes;

public final class PermissionType<T> {
    private final String typeName;

    public PermissionType(Class<T> typeToken, String typeName) {
        // The type token is ignored, unlike Forge's, which keeps it.
        this.typeName = typeName;
    }

    @Override
    public String toString() {
        return typeName;
    }
}
