/*
 * Draws a tower or station support on the client, but only while the support has a level and
 * ClientLifts does not report its position as linked. The block state's directional property
 * becomes a yaw for LiftDrawing; towers pass their own height, stations the fixed
 * StationBlockEntity.CABLE_HEIGHT. A nested mod-bus subscriber registers this one renderer for
 * both block entity types, registers the lift model layers, and clears the cached lift models
 * whenever layers are added.
 */
package dev.sytalio.client.lift;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.sytalio.common.lift.LiftPartBlock;
import dev.sytalio.common.lift.LiftRegistry;
import dev.sytalio.common.lift.StationBlockEntity;
import dev.sytalio.common.lift.TowerBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws a lift support (a tower or a station) while it is not linked to a lift.
 */
final class UnlinkedSupportRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {

    @Override
    public void m_6922_(T support, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (support.m_58904_() == null) return;
        // Once linked, the support draws nothing here.
        if (ClientLifts.linked(support.m_58899_())) return;
        double yaw = support.m_58900_().m_61143_(LiftPartBlock.f_54117_).m_122435_();

        pose.m_85836_();
        // Half a block on x and z puts the drawing on the block's vertical centre line, with y
        // left at the block's floor.
        pose.m_85837_(0.5, 0.0, 0.5);
        // Any support that is not a tower is drawn as a station.
        if (support instanceof TowerBlockEntity tower) {
            LiftDrawing.tower(pose, buffers, light, tower.height(), yaw);
        } else {
            LiftDrawing.station(pose, buffers, light, StationBlockEntity.CABLE_HEIGHT, yaw, 0.0);
        }
        pose.m_85849_();
    }

    // Supports stay visible from far away.
    @Override
    public int m_142163_() {
        return 256;
    }

    @Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    static final class Registration {

        private Registration() {}

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
            LiftModels.register(event);
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // The raw BlockEntityType cast lets the one generic renderer be registered for both
            // types; the context is ignored and each registration builds its own instance.
            event.registerBlockEntityRenderer((BlockEntityType) LiftRegistry.STATION_ENTITY.get(), context -> new UnlinkedSupportRenderer<>());
            event.registerBlockEntityRenderer((BlockEntityType) LiftRegistry.TOWER_ENTITY.get(), context -> new UnlinkedSupportRenderer<>());
        }

        // Layers are rebuilt, so drop the cached lift models.
        @SubscribeEvent
        public static void reload(EntityRenderersEvent.AddLayers event) {
            LiftModels.reset();
        }
    }
}
