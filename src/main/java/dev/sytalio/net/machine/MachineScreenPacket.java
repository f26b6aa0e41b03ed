package dev.sytalio.net.machine;

import dev.sytalio.common.machine.MachineView;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * A machine's name, readings, status, whether it is running, and its aim if it has one.
 *
 * <p>{@code aim} is null for a machine that cannot be aimed; otherwise it holds yaw and pitch.
 */
public record MachineScreenPacket(BlockPos pos, Component name, List<MachineView.Gauge> gauges, Component status, boolean enabled, int[] aim) {
    public static void encode(MachineScreenPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130083_(msg.name);
        // Each gauge is label, unit, amount, capacity, then colour. The colour goes through
        // writeInt, and decode reads it back with readInt.
        buf.m_236828_(msg.gauges, (b, g) -> {
            b.m_130070_(g.label());
            b.m_130070_(g.unit());
            b.m_130130_(g.amount());
            b.m_130130_(g.capacity());
            b.writeInt(g.colour());
        });
        buf.m_130083_(msg.status);
        buf.writeBoolean(msg.enabled);
        // This flag tells decode whether two aim values follow. A machine that cannot be aimed
        // sends only the flag and decodes with a null aim.
        buf.writeBoolean(msg.aim != null);
        if (msg.aim != null) {
            // Only the first two entries are sent, yaw then pitch. An array shorter than two
            // throws here.
            buf.m_130130_(msg.aim[0]);
            buf.m_130130_(msg.aim[1]);
        }
    }

    public static MachineScreenPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        Component name = buf.m_130238_();
        List<MachineView.Gauge> gauges = buf.m_236845_(b -> new MachineView.Gauge(
            b.m_130277_(), b.m_130277_(), b.m_130242_(), b.m_130242_(), b.readInt()
        ));
        Component status = buf.m_130238_();
        boolean enabled = buf.readBoolean();
        int[] aim = buf.readBoolean() ? new int[] {buf.m_130242_(), buf.m_130242_()} : null;
        return new MachineScreenPacket(pos, name, gauges, status, enabled, aim);
    }
}
