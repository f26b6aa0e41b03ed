// Stand-in for Forge's ServerLifecycleHooks: knows the running server; the launcher sets it as the server starts and clears it when it stops.
package net.minecraftforge.server;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    /** The running server, or null when none is. */
    @Nullable
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /**
     * Forge has no public setter like this one; there its server start and stop hooks set the
     * field.
     */
    public static void setCurrentServer(@Nullable MinecraftServer server) {
        currentServer = server;
    }
}
