// Stand-in for Minecraft's BlockEntityRenderer: draws one kind of block entity at the pose's block corner.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity> {
    void m_6922_(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay);

    /** How far away, in blocks, it is still drawn. */
    default int m_142163_() {
        return 64;
    }
}
