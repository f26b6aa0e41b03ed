// Stand-in for Forge's PermissionAPI: a node answers what an installed handler or its default resolver says.
package net.minecraftforge.server.permission;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static final Set<PermissionNode<?>> REGISTERED = new LinkedHashSet<>();
    /** A permission mod's answers, in place of the defaults; null when none is installed. */
    private static volatile Handler handler;

    /** What a permission mod answers for a player and node. */
    public interface Handler {
        <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context);
    }

    /** Installs a permission mod's handler (null puts the default handler back). */
    public static void setHandler(Handler replacement) {
        handler = replacement;
    }

    /**
     * Gathers the nodes again: posts {@link PermissionGatherEvent.Nodes} on the game bus and
     * registers what the listeners added. The server does this as it starts.
     */
    public static void initializePermissionAPI() {
        // Only the Nodes event is posted, while Forge first posts PermissionGatherEvent.Handler to
        // choose the active handler.
        PermissionGatherEvent.Nodes event = new PermissionGatherEvent.Nodes();
        MinecraftForge.EVENT_BUS.post(event);
        synchronized (REGISTERED) {
            REGISTERED.clear();
            REGISTERED.addAll(event.getNodes());
        }
    }

    public static Collection<PermissionNode<?>> getRegisteredNodes() {
        synchronized (REGISTERED) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(REGISTERED));
        }
    }

    /** The player's answer for the node: the installed handler's, else its default resolver's. */
    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node,
            PermissionDynamicContext<?>... context) {
        checkRegistered(node);
        Handler installed = handler;
        if (installed != null) return installed.getPermission(player, node, context);
        return node.getDefaultResolver().resolve(player, player.m_20148_(), context);
    }

    private static void checkRegistered(PermissionNode<?> node) {
        synchronized (REGISTERED) {
            if (!REGISTERED.contains(node)) {
                throw new IllegalStateException("Attempted to query PermissionNode '" + node.getNodeName()
                        + "' before it was registered (PermissionGatherEvent.Nodes)");
            }
        }
    }
}
