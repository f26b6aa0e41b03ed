// Stand-in for Minecraft's ClientboundPlayerPositionPacket: moves a player's client, each relative axis as an offset.
package net.minecraft.network.protocol.game;

import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.RelativeMovement;

public class ClientboundPlayerPositionPacket implements Packet<ClientGamePacketListener> {
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;
    private final Set<RelativeMovement> relatives;
    private final int id;

    /** Coordinates and rotations on the axes in relatives are offsets from where the client is. */
    public ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot,
            Set<RelativeMovement> relatives, int id) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.relatives = Set.copyOf(relatives);
        this.id = id;
    }

    public double m_132818_() {
        return x;
    }

    public double m_132821_() {
        return y;
    }

    public double m_132822_() {
        return z;
    }

    /** The axes given as offsets. */
    public Set<RelativeMovement> m_132826_() {
        return relatives;
    }

    @Override
    public String toString() {
        return "ClientboundPlayerPositionPacket[" + x + ", " + y + ", " + z + ", " + yRot + ", " + xRot + ", "
                + relatives + ", " + id + "]";
    }
}
