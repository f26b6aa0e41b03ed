/*
 * Draws the turning head of two kinds of gun block entity from one baked model part. Each block
 * entity type gets its own renderer instance, which differs only in model layer and pivot height.
 * On the mod bus, Registration first supplies the two layer definitions, each a single box named
 * head. It then builds one renderer per entity type by baking that layer and taking its head
 * child. Each frame the head is moved to a pivot in the middle of the block, turned by the
 * entity's yaw and then its pitch, and drawn with one texture.
 */
package dev.sytalio.client.snow;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.sytalio.common.snow.AbstractGunBlockEntity;
import dev.sytalio.common.snow.GunRegistry;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The head of a snow fan or snow gun: a single box built in code, turned to the gun's yaw and pitch.
 *
 * <p>One class for both heads; what differs is the box and the pivot height.
 */
final class GunHeadRenderer implements BlockEntityRenderer<AbstractGunBlockEntity> {

    /**
     * Both heads share this texture, which the layers declare as 16 by 16 texels in definition.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("sytalio", "textures/block/lift_control.png");

    /**
     * Layer ids in the sytalio namespace with the main layer name; the same constant both
     * registers the definition and bakes it, so the two always agree.
     */
    private static final ModelLayerLocation FAN = layer("snow_fan_head");
    private static final ModelLayerLocation GUN = layer("snow_gun_head");

    private final ModelPart head;
    /** The axle: how high up the block the head pivots. */
    private final float pivotY;

    private GunHeadRenderer(ModelPart head, float pivotY) {
        this.head = head;
        this.pivotY = pivotY;
    }

    private static ModelLayerLocation layer(String name) {
        return new ModelLayerLocation(new ResourceLocation("sytalio", name), "main");
    }

    /** Registers the head layers and the renderers for both gun block entities. */
    @Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    static final class Registration {

        private Registration() {
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
            // Fan head: 12 by 10 by 10 pixels centred on the pivot; at a pivot 11 pixels up it
            // reaches from 6 to 16 pixels up the block when level.
            event.registerLayerDefinition(FAN, () -> definition(CubeListBuilder.m_171558_()
                    .m_171481_(-6f, -5f, -5f, 12f, 10f, 10f)));
            // Gun head: 6 by 4 by 8 pixels, centred across the pivot but running from 2 pixels
            // behind it to 6 in front along z, so it swings about its rear; 14 pixels up it spans
            // 12 to 16 when level.
            event.registerLayerDefinition(GUN, () -> definition(CubeListBuilder.m_171558_()
                    .m_171481_(-3f, -2f, -2f, 6f, 4f, 8f)));
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // Pivot heights are in blocks, so 11 / 16f is 11 pixels and 14 / 16f is 14 pixels up
            // the block.
            event.registerBlockEntityRenderer(GunRegistry.FAN_ENTITY.get(), context -> head(context, FAN, 11 / 16f));
            event.registerBlockEntityRenderer(GunRegistry.GUN_ENTITY.get(), context -> head(context, GUN, 14 / 16f));
        }

        private static GunHeadRenderer head(BlockEntityRendererProvider.Context context, ModelLayerLocation layer,
                                            float pivotY) {
            EntityModelSet models = context.m_173585_();
            // The child name must match the part name given in definition.
            return new GunHeadRenderer(models.m_171103_(layer).m_171324_("head"), pivotY);
        }
    }

    private static LayerDefinition definition(CubeListBuilder cubes) {
        // One part, which turns as a whole.
        MeshDefinition mesh = new MeshDefinition();
        mesh.m_171576_().m_171599_("head", cubes, PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 16, 16);
    }

    @Override
    public void m_6922_(AbstractGunBlockEntity gun, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        float yaw = gun.yaw();
        float pitch = gun.pitch();

        pose.m_85836_();
        // Moves to the pivot, the block's centre in x and z and pivotY up, so both turns below
        // happen about this point.
        pose.m_85837_(0.5, pivotY, 0.5);
        // Turns about y first, then pitches in that frame.
        pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        // Pitch turns about x after the yaw has already turned the frame, so the head tilts along
        // its own heading; in the other order it would tilt about the world's x axis.
        pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));

        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
        // Drawn with the no-overlay constant and the packed light given for the block.
        head.m_104301_(pose, vertices, light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    @Override
    public int m_142163_() {
        // Distance in blocks within which the head is drawn.
        return 96;
    }
}
