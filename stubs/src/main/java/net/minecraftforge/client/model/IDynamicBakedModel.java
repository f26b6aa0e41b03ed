// Stand-in for Forge's IDynamicBakedModel: a baked model whose quads depend on the model data of each position.
package net.minecraftforge.client.model;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public interface IDynamicBakedModel extends BakedModel {
    /**
     * Forge also defaults the vanilla getQuads to call this with empty data.
     */
    @Override
    List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random, ModelData data,
                             @Nullable RenderType renderType);
}
