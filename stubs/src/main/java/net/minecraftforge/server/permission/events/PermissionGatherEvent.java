// Stand-in for Forge's PermissionGatherEvent: collects the permission nodes mods declare when the server starts.
package net.minecraftforge.server.permission.events;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.server.permission.nodes.PermissionNode;

/**
 * This stub has no Handler subclass, which Forge posts to collect permission handlers.
 */
public class PermissionGatherEvent extends Event {
    /** Mods add their nodes here; only added nodes can be queried. */
    public static class Nodes extends PermissionGatherEvent {
        private final Set<PermissionNode<?>> nodes = new LinkedHashSet<>();

        public Nodes() {
        }

        public void addNodes(PermissionNode<?>... toAdd) {
            for (PermissionNode<?> node : toAdd) {
                if (!nodes.add(node)) {
                    throw new IllegalArgumentException("Tried to register duplicate PermissionNode '"
                            + node.getNodeName() + "'");
                }
            }
        }

        public Collection<PermissionNode<?>> getNodes() {
            return Collections.unmodifiableSet(nodes);
        }
    }
}
