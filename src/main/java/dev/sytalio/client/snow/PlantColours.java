package dev.sytalio.client.snow;

import dev.sytalio.common.snow.PlantCover;
import dev.sytalio.common.snow.SnowRegistry;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Snow has no biome tint of its own: it borrows the colour of the plant under it, or none if there
 * is no plant.
 */
@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PlantColours {

    private PlantColours() {
    }

    @SubscribeEvent
    public static void register(RegisterColorHandlersEvent.Block event) {
        event.register((state, level, pos, tintIndex) -> {
            // With no level or position there is no plant to look up; -1 leaves the snow untinted.
            if (level == null || pos == null) return -1;
            BlockState plant = PlantCover.plantUnder(level, pos);
            // No plant underneath: no tint either.
            if (plant == null) return -1;
            // The plant's own colour handler is asked, at the snow's position, with the same tint
            // index.
            return event.getBlockColors().m_92577_(plant, level, pos, tintIndex);
        }, SnowRegistry.COVERED.get(), SnowRegistry.PLANT_TOP.get());
    }
}
