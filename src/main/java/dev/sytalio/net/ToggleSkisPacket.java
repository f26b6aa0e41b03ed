/*
 * An empty packet sent when the ski key is pressed, which the server acts on by its arrival alone.
 */
package dev.sytalio.net;

import net.minecraft.network.FriendlyByteBuf;

/** The ski key was pressed: the server clips the board in the skis slot on or off. */
public record ToggleSkisPacket() {
    /** Nothing is written; the packet's arrival is the message. */
    public static void encode(ToggleSkisPacket msg, FriendlyByteBuf buf) {
    }

    public static ToggleSkisPacket decode(FriendlyByteBuf buf) {
        // Reads nothing and returns a fresh empty record every time.
        return new ToggleSkisPacket();
    }
}
