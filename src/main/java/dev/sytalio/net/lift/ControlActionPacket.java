/*
 * Serialises a control-box action as the block position, action, crew id and text, and decode
 * reads them back in the order encode writes them.
 */
package dev.sytalio.net.lift;

import dev.sytalio.lift.ControlAction;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * An action on a control box, with the crew member and text it may carry.
 */
public record ControlActionPacket(BlockPos box, ControlAction action, UUID crew, String text) {
    /**
     * Cap on the text length, shared by the write and the read so both sides agree.
     */
    private static final int TEXT_LIMIT = 256;

    public ControlActionPacket(BlockPos box, ControlAction action, UUID crew) {
        // Actions that carry no text send an empty string.
        this(box, action, crew, "");
    }

    public static void encode(ControlActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.box);
        buf.m_130068_(msg.action);
        buf.m_130077_(msg.crew);
        buf.m_130072_(msg.text, TEXT_LIMIT);
    }

    public static ControlActionPacket decode(FriendlyByteBuf buf) {
        return new ControlActionPacket(
            buf.m_130135_(), buf.m_130066_(ControlAction.class), buf.m_130259_(), buf.m_130136_(TEXT_LIMIT));
    }
}
