// Stand-in for Minecraft's BlockRenderDispatcher: finds block states' models; it draws nothing.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper;

    public BlockRenderDispatcher(BlockModelShaper blockModelShaper) {
        this.blockModelShaper = blockModelShaper;
    }

    /** The state's baked model. */
    public BakedModel m_110910_(BlockState state) {
        return blockModelShaper.m_110893_(state);
    }
}
