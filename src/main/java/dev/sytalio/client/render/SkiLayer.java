package dev.sytalio.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.sytalio.common.SkiData;
import dev.sytalio.common.Terrain;
import dev.sytalio.ski.Gear;
import dev.sytalio.ski.Plant;
import dev.sytalio.ski.SkiRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the skis or board, and the ski poles, onto the player model. The local player's
 * first-person gear is drawn separately through {@link FirstPersonGear}.
 *
 * <p>While seated, the skis and board follow the posed legs to the feet. {@link Registration}
 * registers the model layers and attaches this layer to every player skin renderer.
 */
public final class SkiLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ModelLayerLocation SKI =
            new ModelLayerLocation(new ResourceLocation("sytalio", "ski"), "main");
    private static final ModelLayerLocation BOARD =
            new ModelLayerLocation(new ResourceLocation("sytalio", "snowboard"), "main");

    /** Leg x offset from the player center, in pixels. */
    private static final float LEG_OFFSET = 2.1F;
    /** Leg length to the boot sole, in pixels. */
    private static final float LEG_LENGTH = 12.0F;
    /** Foot height of the standing model, in pixels. */
    private static final float STANDING_FEET = 24.0F;

    private final ModelPart ski;
    private final ModelPart pole;
    private final ModelPart board;

    /** Parts for the local player's first-person gear, baked on first use. */
    private static ModelPart ownSki;
    private static ModelPart ownBoard;
    private static ModelPart ownPole;

    private SkiLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer,
                     ModelPart ski, ModelPart pole, ModelPart board) {
        super(renderer);
        this.ski = ski;
        this.pole = pole;
        this.board = board;
    }

    /** A long ski with a raised tip. */
    private static LayerDefinition createSki() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The ski runs from z -14.4 to 9.6, with its tip 2px past the front and 1px higher. y 23
        // to 24 puts the underside at the 24px standing foot height.
        root.m_171599_("ski", CubeListBuilder.m_171558_()
                // ski running along z at sole level
                .m_171514_(0, 0).m_171481_(-1.5F, 23.0F, -14.4F, 3.0F, 1.0F, 24.0F)
                // raised tip at the -z end
                .m_171514_(0, 26).m_171481_(-1.5F, 22.0F, -16.4F, 3.0F, 1.0F, 2.0F),
                PartPose.f_171404_);
        // The ski's box unwraps to 54 by 25 from v 0, so the tip starts at v 26, below it on the
        // 64 by 32 texture.
        return LayerDefinition.m_171565_(mesh, 16 * 4, 16 * 2);
    }

    /**
     * The snowboard: a wide deck across both feet with raised ends.
     */
    private static LayerDefinition createBoard() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("board", CubeListBuilder.m_171558_()
                // deck
                .m_171514_(0, 0).m_171481_(-12.0F, 23.0F, -3.0F, 24.0F, 1.0F, 6.0F)
                // raised ends
                .m_171514_(0, 8).m_171481_(-14.0F, 22.0F, -3.0F, 2.0F, 1.0F, 6.0F)
                .m_171514_(16, 8).m_171481_(12.0F, 22.0F, -3.0F, 2.0F, 1.0F, 6.0F),
                PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 16 * 4, 16 * 2);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float swing, float swingAmount, float partialTick, float ageInTicks, float headYaw, float headPitch) {
        SkiData.Visual visual = SkiData.visual(player);
        // Gear NONE, or any of these player states, draws nothing, poles included.
        if (visual.gear() == Gear.NONE || player.m_20145_() || player.m_21255_() || player.m_20089_() == Pose.SWIMMING || player.m_5803_()) {
            return;
        }
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(DesignTextures.get(visual.gear(), visual.design())));
        boolean seated = player.m_20159_();

        if (visual.gear() == Gear.SNOWBOARD) {
            pose.m_85836_();
            if (seated) {
                // Seated, the board goes to the midpoint of the two boots. Example: boots at y 18
                // move it (18 - 24) / 16 = -0.375 blocks. x stays 0, so the board stays centered.
                Vector3f right = foot(m_117386_().f_102813_);
                Vector3f left = foot(m_117386_().f_102814_);
                Vector3f feet = right.add(left).mul(0.5F);
                pose.m_252880_(0.0F, (feet.y - STANDING_FEET) / 16.0F, feet.z / 16.0F);
            }
            board.m_104301_(pose, consumer, light, OverlayTexture.f_118083_);
            pose.m_85849_();
            // Poles are only drawn with skis.
            return;
        } else {
            // side -1 then +1 gives one ski per leg part. Standing, each sits 2.1px either side of
            // center; seated, each follows its boot.
            for (int side = -1; side <= 1; side += 2) {
                pose.m_85836_();
                if (seated) {
                    Vector3f ankle = foot(side < 0 ? m_117386_().f_102813_ : m_117386_().f_102814_);
                    pose.m_252880_(ankle.x / 16.0F, (ankle.y - STANDING_FEET) / 16.0F, ankle.z / 16.0F);
                } else {
                    pose.m_252880_(side * LEG_OFFSET / 16.0F, 0.0F, 0.0F);
                }
                ski.m_104301_(pose, consumer, light, OverlayTexture.f_118083_);
                pose.m_85849_();
            }
        }

        // Only reached with skis, because the snowboard branch returns early.
        if (visual.poles()) {
            VertexConsumer poleConsumer = buffers.m_6299_(RenderType.m_110458_(PoleModel.TEXTURE));
            // The poles trail further back while tucking.
            float sway = SkiPose.tucking(player, visual) ? 1.4F : 0.75F;
            renderPole(pose, poleConsumer, light, m_117386_().f_102811_, -1, sway, visual.plant() == Plant.RIGHT || visual.plant() == Plant.BOTH);
            renderPole(pose, poleConsumer, light, m_117386_().f_102812_, 1, sway, visual.plant() == Plant.LEFT || visual.plant() == Plant.BOTH);
        }
    }

    /**
     * Draws the local player's skis or board in world space from the interpolated player
     * position and body yaw, then flushes them right away. Used in first person, where this
     * layer is not rendered for the local player.
     */
    static void renderOwn(PoseStack pose, MultiBufferSource.BufferSource buffers, AbstractClientPlayer player, float partialTick, Vec3 camera) {
        SkiData.Visual visual = SkiData.visual(player);
        // Unlike the layer, seated riders get no first-person gear here.
        if (visual.gear() == Gear.NONE || player.m_20145_() || player.m_21255_() || player.m_20089_() == Pose.SWIMMING || player.m_5803_() || player.m_20159_()) {
            return;
        }
        // ownSki and ownBoard are baked together, so checking ownSki covers both. ownPole is baked
        // separately on its own first use.
        if (ownSki == null) {
            EntityModelSet models = Minecraft.m_91087_().m_167973_();
            ownSki = models.m_171103_(SKI).m_171324_("ski");
            ownBoard = models.m_171103_(BOARD).m_171324_("board");
        }
        // Raise the gear by the same lift the rider gets over snow.
        double lift = SkiRules.riderLift(Terrain.snowOverFeet(player), false);
        pose.m_85836_();
        // The level stage draws relative to the camera, so the camera position is subtracted from
        // the interpolated player position.
        pose.m_85837_(
                Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_()) - camera.f_82479_,
                Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_()) - camera.f_82480_ + lift,
                Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_()) - camera.f_82481_);
        // 180 minus the interpolated body yaw turns the gear to face the body heading.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_)));
        // The same flip and offset the entity renderer applies before drawing a model.
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        // The 24px standing feet sit 1.5 blocks down in model space. Shifting 1.501 leaves the
        // underside 0.001 above the rider's y, plus the lift.
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        RenderType type = RenderType.m_110458_(DesignTextures.get(visual.gear(), visual.design()));
        VertexConsumer consumer = buffers.m_6299_(type);
        int light = Minecraft.m_91087_().m_91290_().m_114394_(player, partialTick);
        if (visual.gear() == Gear.SNOWBOARD) {
            ownBoard.m_104301_(pose, consumer, light, OverlayTexture.f_118083_);
        } else {
            for (int side = -1; side <= 1; side += 2) {
                pose.m_85836_();
                pose.m_252880_(side * LEG_OFFSET / 16.0F, 0.0F, 0.0F);
                ownSki.m_104301_(pose, consumer, light, OverlayTexture.f_118083_);
                pose.m_85849_();
            }
        }
        pose.m_85849_();
        buffers.m_109912_(type);
    }

    /** Draws the local player's poles in the first-person hand view. */
    static void renderOwnPoles(PoseStack pose, MultiBufferSource buffers, int light, SkiData.Visual visual) {
        if (ownPole == null) {
            ownPole = Minecraft.m_91087_().m_167973_().m_171103_(PoleModel.LAYER).m_171324_("pole");
        }
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(PoleModel.TEXTURE));
        for (int side = -1; side <= 1; side += 2) {
            // Side -1 is planted by LEFT or BOTH, and side +1 by RIGHT or BOTH.
            boolean planted = (side < 0 ? visual.plant() == Plant.LEFT || visual.plant() == Plant.BOTH
                    : visual.plant() == Plant.RIGHT || visual.plant() == Plant.BOTH);
            pose.m_85836_();
            // One pole on each side of the view, lower while planted.
            pose.m_85837_(side * 0.42, planted ? -0.7 : -0.55, -0.65);
            // Tilt forward, further while planted, and splay slightly outward.
            pose.m_252781_(Axis.f_252529_.m_252977_(planted ? 80.0F : 60.0F));
            pose.m_252781_(Axis.f_252403_.m_252977_(side * -6.0F));
            // Flip into model space.
            pose.m_85841_(-1.0F, -1.0F, 1.0F);
            ownPole.m_104301_(pose, consumer, light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
    }

    /** A leg part's boot position in model units, including its limb pivot. */
    private static Vector3f foot(ModelPart leg) {
        // The 12px leg vector is turned by the leg's angles and added to its pivot. Example: an
        // unrotated leg pivoted at y 12 puts the boot at y 24, the standing foot height, so the
        // seated offset is zero.
        return new Quaternionf().rotationZYX(leg.f_104205_, leg.f_104204_, leg.f_104203_)
                .transform(new Vector3f(0, LEG_LENGTH, 0))
                .add(leg.f_104200_, leg.f_104201_, leg.f_104202_);
    }

    private void renderPole(PoseStack pose, VertexConsumer consumer, int light, ModelPart arm, int side, float sway, boolean planted) {
        pose.m_85836_();
        arm.m_104299_(pose);
        // Move to the hand, then undo the arm's pitch so the pole keeps its own angle.
        pose.m_252880_(side * 1.0F / 16.0F, 0.5625F, 0.0F);
        // Cancelling the arm pitch gives the pole a fixed tilt, sway or 0.15 while planted,
        // however the arm swings.
        pose.m_252781_(Axis.f_252529_.m_252961_(-arm.f_104203_ + (planted ? 0.15F : sway)));
        pole.m_104301_(pose, consumer, light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    @Mod.EventBusSubscriber(modid = "sytalio", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {

        private Registration() {}

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
            // attach and the first-person code bake these three locations, so each must be
            // registered here.
            event.registerLayerDefinition(SKI, SkiLayer::createSki);
            event.registerLayerDefinition(PoleModel.LAYER, PoleModel::create);
            event.registerLayerDefinition(BOARD, SkiLayer::createBoard);
        }

        @SubscribeEvent
        public static void attach(EntityRenderersEvent.AddLayers event) {
            // Every skin gets its own layer instance, and a skin with no renderer is skipped.
            for (String skin : event.getSkins()) {
                LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer = event.getSkin(skin);
                if (renderer != null) {
                    // These parts are baked once per skin. The first-person parts are baked
                    // separately on first use.
                    renderer.m_115326_(new SkiLayer(renderer, event.getEntityModels().m_171103_(SKI).m_171324_("ski"), event.getEntityModels().m_171103_(PoleModel.LAYER).m_171324_("pole"), event.getEntityModels().m_171103_(BOARD).m_171324_("board")));
                }
            }
        }
    }
}
