package dev.sytalio.net.lift;

import dev.sytalio.lift.LiftSpeed;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * What a control box's screen shows: the switches and speed setting, whether the crew may be
 * edited, the listed players, and the lift's name and number.
 */
public record ControlScreenPacket(
    BlockPos box,
    boolean on,
    boolean stopped,
    boolean powered,
    LiftSpeed setting,
    boolean mayEditCrew,
    List<ControlScreenPacket.Member> players,
    String name,
    int number
) {
    /**
     * The field order here must match decode exactly. The three switches come before the setting,
     * and the name and number follow the player list.
     */
    public static void encode(ControlScreenPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.box);
        buf.writeBoolean(msg.on);
        buf.writeBoolean(msg.stopped);
        buf.writeBoolean(msg.powered);
        buf.m_130068_(msg.setting);
        buf.writeBoolean(msg.mayEditCrew);
        // Each player is written as id, name, then the crew flag. Decode builds a Member from the
        // same three values in the same order.
        buf.m_236828_(msg.players, (b, p) -> {
            b.m_130077_(p.id());
            b.m_130070_(p.name());
            b.writeBoolean(p.crew());
        });
        buf.m_130070_(msg.name);
        buf.m_130130_(msg.number);
    }

    public static ControlScreenPacket decode(FriendlyByteBuf buf) {
        return new ControlScreenPacket(
            buf.m_130135_(),
            buf.readBoolean(),
            buf.readBoolean(),
            buf.readBoolean(),
            buf.m_130066_(LiftSpeed.class),
            buf.readBoolean(),
            buf.m_236845_(b -> new Member(b.m_130259_(), b.m_130277_(), b.readBoolean())),
            buf.m_130277_(),
            buf.m_130242_()
        );
    }

    /** A player for the crew list to draw, and whether that one is crew. */
    public record Member(UUID id, String name, boolean crew) {}
}
