// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's update for clients; it carries nothing here.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    /** The packet carrying the block entity's update tag. */
    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity blockEntity) {
        // The block entity is ignored here; Minecraft's packet keeps its position, type and update
        // tag.
        return new ClientboundBlockEntityDataPacket();
    }
}
