package dev.sytalio.client.render;

import dev.sytalio.SytaLio;
import dev.sytalio.common.SkiData;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Gives the pole item its {@code skiing} item property: 1 while the holder is a skiing
 * player, otherwise 0, for the item model's overrides to read.
 */
@Mod.EventBusSubscriber(modid = "sytalio", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PoleItemModel {

    private PoleItemModel() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Registration goes through enqueueWork rather than running directly on the setup event.
        // The property reads 0 when there is no entity or the holder is not a player.
        event.enqueueWork(() -> ItemProperties.register(
                SytaLio.SKI_POLES.get(),
                new ResourceLocation("sytalio", "skiing"),
                (stack, level, entity, seed) -> entity instanceof Player player && SkiData.isSkiing(player) ? 1.0F : 0.0F));
    }
}
