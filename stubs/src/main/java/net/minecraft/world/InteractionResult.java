// Stand-in for Minecraft's InteractionResult: how a use or click went.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    /**
     * Minecraft also has CONSUME_PARTIAL, which counts as consuming.
     */
    FAIL;

    /** Whether the use did something (success or consumed). */
    public boolean m_19077_() {
        return this == SUCCESS || this == CONSUME;
    }

    /** SUCCESS on the client, CONSUME on the server. */
    public static InteractionResult m_19078_(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }
}
