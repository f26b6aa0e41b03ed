// Stand-in for Minecraft's ItemBlockRenderTypes: which chunk layers a block state is drawn in.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;

public final class ItemBlockRenderTypes {
    /** The layers of the state: no block is given layers of its own here, so every state draws in the solid layer. */
    public static ChunkRenderTypeSet getRenderLayers(BlockState state) {
        return ChunkRenderTypeSet.of(RenderType.m_110451_());
    }
}
