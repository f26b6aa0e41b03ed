/*
 * Puts a single SlopeSnowModel in place of the baked model for every state of the SLOPED, COVERED
 * and PLANT_TOP blocks, using the key that BlockModelShaper.m_110895_ gives each state. It runs on
 * the mod event bus, on the client only, once the baking result can be changed. One instance can
 * be shared because the model keeps no per-instance fields.
 */
package dev.sytalio.client.snow;

import dev.sytalio.common.snow.SnowRegistry;

import java.util.List;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Swaps the slope model in for every state of the snow blocks once models
 * are baked.
 */
@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SnowModels {
    private SnowModels() {}

    @SubscribeEvent
    public static void replace(ModelEvent.ModifyBakingResult event) {
        SlopeSnowModel model = new SlopeSnowModel();
        for (Block block : List.of(SnowRegistry.SLOPED.get(),
                SnowRegistry.COVERED.get(), SnowRegistry.PLANT_TOP.get())) {
            // Every state of each block is registered, so property changes never fall back to
            // another model.
            for (BlockState state : block.m_49965_().m_61056_()) {
                event.getModels().put(BlockModelShaper.m_110895_(state), model);
            }
        }
    }
}
