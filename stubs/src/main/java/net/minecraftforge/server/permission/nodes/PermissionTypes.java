// Stand-in for Forge's PermissionTypes: the value kinds permission nodes use.
package net.minecraftforge.server.permission.nodes;

public final class PermissionTypes {
    /**
     * Only BOOLEAN is given, while Forge also has INTEGER, STRING and COMPONENT.
     */
    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>(Boolean.class, "boolean");
}
