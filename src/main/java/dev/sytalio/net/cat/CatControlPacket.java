package dev.sytalio.net.cat;

import dev.sytalio.cat.CatControl;

import net.minecraft.network.FriendlyByteBuf;

/** A control input for one cat, identified by its entity id. */
public record CatControlPacket(int cat, CatControl control) {
    /**
     * Field order is the wire format, so decode must read the entity id first and the control
     * second.
     */
    public static void encode(CatControlPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.cat);
        buf.m_130068_(msg.control);
    }

    public static CatControlPacket decode(FriendlyByteBuf buf) {
        return new CatControlPacket(buf.m_130242_(), buf.m_130066_(CatControl.class));
    }
}
