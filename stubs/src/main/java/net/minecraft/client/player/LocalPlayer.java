// Stand-in for Minecraft's LocalPlayer: the client's own player, with its connection and the movement input its keys give.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    /** The connection to the server this player plays on. */
    public final ClientPacketListener f_108617_ = new ClientPacketListener();
    /** Movement impulses from the keys, read each tick. */
    public Input f_108618_ = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Moving at the slow, crouching pace. */
    public boolean m_108635_() {
        return m_6047_();
    }
}
