// Stand-in for Minecraft's Connection: a netty handler that writes packets to the channel it is added to.
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Queue;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    private Channel channel;
    /** Packets sent before the channel was open, written once it is. */
    private final Queue<Packet<?>> pending = new ArrayDeque<>();

    /**
     * The flow argument is ignored here; Minecraft's Connection keeps it as the direction it
     * receives.
     */
    public Connection(PacketFlow receiving) {
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        channel = ctx.channel();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        channel = ctx.channel();
        flushPending();
        super.channelActive(ctx);
    }

    /** Whether the channel this connection is on is open. */
    public boolean isConnected() {
        return channel != null && channel.isOpen();
    }

    /** Writes the packet to the channel, or holds it until the channel is open. */
    public void send(Packet<?> packet) {
        if (isConnected()) {
            flushPending();
            channel.writeAndFlush(packet);
        } else {
            pending.add(packet);
        }
    }

    private void flushPending() {
        if (!isConnected()) return;
        Packet<?> packet;
        while ((packet = pending.poll()) != null) channel.writeAndFlush(packet);
    }
}
