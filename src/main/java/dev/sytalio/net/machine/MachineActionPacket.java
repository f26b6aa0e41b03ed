package dev.sytalio.net.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * The poll and the buttons on a machine's page, sent for the machine at {@code pos}.
 *
 * <p>{@code yaw} and {@code pitch} are set only when {@link #action()} is {@link Action#AIM};
 * {@code on} only when it is {@link Action#SWITCH}.
 */
public record MachineActionPacket(BlockPos pos, MachineActionPacket.Action action, int yaw, int pitch, boolean on) {
    public enum Action { REFRESH, AIM, SWITCH }

    /** Just asking, and none of the other fields means anything. */
    public static MachineActionPacket refresh(BlockPos pos) {
        return new MachineActionPacket(pos, Action.REFRESH, 0, 0, false);
    }

    /** Aims the machine at the given yaw and pitch. */
    public static MachineActionPacket aim(BlockPos pos, int yaw, int pitch) {
        return new MachineActionPacket(pos, Action.AIM, yaw, pitch, false);
    }

    /** Switches the machine on or off. */
    public static MachineActionPacket turn(BlockPos pos, boolean on) {
        return new MachineActionPacket(pos, Action.SWITCH, 0, 0, on);
    }

    /**
     * Every field is written for every action, so the unused ones travel as zero or false. Only
     * the fields named for the action carry meaning.
     */
    public static void encode(MachineActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130068_(msg.action);
        buf.m_130130_(msg.yaw);
        buf.m_130130_(msg.pitch);
        buf.writeBoolean(msg.on);
    }

    /**
     * Reads in write order: position, action, yaw, pitch, then the switch flag.
     */
    public static MachineActionPacket decode(FriendlyByteBuf buf) {
        return new MachineActionPacket(
            buf.m_130135_(), buf.m_130066_(Action.class), buf.m_130242_(), buf.m_130242_(), buf.readBoolean()
        );
    }
}
