// Stand-in for Forge's PermissionNode: a named permission with the resolver giving its default answer.
package net.minecraftforge.server.permission.nodes;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

public final class PermissionNode<T> {
    /** Gives a node's default answer; the player is null when asked about one who is offline. */
    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(@Nullable ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
    }

    private final String nodeName;
    private final PermissionResolver<T> defaultResolver;

    /** A node named {@code modID.nodeName}. */
    public PermissionNode(String modID, String nodeName, PermissionType<T> type,
            PermissionResolver<T> defaultResolver, PermissionDynamicContextKey<?>... dynamics) {
        // The type and dynamics are ignored, while Forge's node keeps them for getType() and
        // getDynamics().
        this.nodeName = modID + "." + nodeName;
        this.defaultResolver = defaultResolver;
    }

    public String getNodeName() {
        return nodeName;
    }

    public PermissionResolver<T> getDefaultResolver() {
        return defaultResolver;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PermissionNode<?> other && other.nodeName.equals(nodeName);
    }

    @Override
    public int hashCode() {
        return nodeName.hashCode();
    }

    @Override
    public String toString() {
        return nodeName;
    }
}
