/*
 * Draws a snowcat entity piece by piece, walking the shapes in their declared order and giving
 * each the part baked from the layer of the same name. Most shapes are drawn once, shifted if they
 * ride on the blade or a stowed groomer. Tread links, wheels and hubs are repeated along the
 * tracks and moved by the distance travelled, and the bin snow is stretched to the load. Each copy
 * gets its tint from the entity's colours or from fixed constants.
 */
package dev.sytalio.client.cat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.sytalio.cat.BladeSetting;
import dev.sytalio.common.cat.SnowcatEntity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

final class CatRenderer extends EntityRenderer<SnowcatEntity> {

    // Fixed tints for the beacon and the lamps.
    private static final int BEACON_COLOUR = 0xFF9A1A;
    private static final int LAMP_COLOUR = 0xFFF2A8;
    // Spacing and length of the tread links, in pixels.
    private static final int TREAD_GAP = 8;
    private static final int TREAD_DEPTH = 2;
    // How far the stowed groomer is lifted, in pixels.
    private static final int GROOMER_LIFT = 6;
    /**
     * Filled for every shape in the constructor, so the lookup in draw always finds a part.
     */
    private final Map<CatModels.Shape, ModelPart> parts =
            new EnumMap<>(CatModels.Shape.class);
    private final CatBuild build;

    /**
     * The layers name must match the one the layers were registered under, such as "snowcat", or
     * no part is found for the shape's layer location.
     */
    CatRenderer(EntityRendererProvider.Context context, String layers,
                CatBuild build) {
        super(context);
        this.build = build;
        for (CatModels.Shape shape : CatModels.Shape.values()) {
            parts.put(shape, context.m_174023_(shape.layer(layers)));
        }
        this.f_114477_ = build.shadow();
    }

    @Override
    public void m_7392_(SnowcatEntity cat, float entityYaw,
                       float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Onto its heading, then its pitch and its roll.
        pose.m_252781_(Axis.f_252436_.m_252977_(
                -Mth.m_14189_(partialTick, cat.f_19859_, cat.m_146908_())));
        // Pitch and roll are taken as slopes and turned into angles by atan, so a pitch of 1 tilts
        // the cat by π/4.
        pose.m_252781_(Axis.f_252529_.m_252961_((float) -Math.atan(cat.pitch(partialTick))));
        pose.m_252781_(Axis.f_252403_.m_252961_((float) -Math.atan(cat.roll(partialTick))));
        // Each shape's offsets sit inside a matched opening and closing call on the pose, so one
        // shape's lift never carries into the next.
        for (CatModels.Shape shape : CatModels.Shape.values()) {
            if (shape == CatModels.Shape.TREAD) {
                treads(cat, partialTick, pose, buffers, light);
            } else if (shape == CatModels.Shape.WHEEL
                    || shape == CatModels.Shape.HUB) {
                wheels(shape, cat, partialTick, pose, buffers, light);
            } else if (shape == CatModels.Shape.BIN_SNOW) {
                snow(cat, pose, buffers, light);
            } else {
                pose.m_85836_();
                if (shape.mount == CatModels.Mount.BLADE) {
                    // Pixels are divided by 16 into blocks: RAISED lifts the blade by 8/16 = 0.5.
                    pose.m_85837_(0.0, bladeLift(cat.blade()) / 16.0, 0.0);
                } else if (shape.mount == CatModels.Mount.GROOMER
                        && !cat.groomer()) {
                    // Stowed: lifted clear of the ground.
                    pose.m_85837_(0.0, GROOMER_LIFT / 16.0, 0.0);
                }
                draw(shape, colour(cat, shape.paint), pose, buffers, light);
                pose.m_85849_();
            }
        }
        pose.m_85849_();
        // Called after the outer pose is closed, so it sees the pose as it was passed in.
        super.m_7392_(cat, entityYaw, partialTick, pose, buffers, light);
    }

    /** The blade's lift above level, in pixels. */
    private static int bladeLift(BladeSetting setting) {
        return switch (setting) {
            case DOWN_HALF -> -2;
            case LEVEL -> 0;
            case UP_HALF -> 3;
            case UP_ONE -> 5;
            case RAISED -> 8;
        };
    }

    // The snow in the bin, scaled by how full the bin is.
    private void snow(
            SnowcatEntity cat, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // An empty bin draws nothing, rather than a snow piece scaled to zero height.
        if (cat.bin() <= 0) {
            return;
        }
        pose.m_85836_();
        pose.m_85837_(0.0, build.binFloor() / 16.0, 0.0);
        // Height scales with the share of a full load: 5 of a bin of 10 gives 0.5, so a full
        // height of 15 pixels draws 7.5.
        pose.m_85841_(1.0F, cat.bin() / (float) cat.size().bin(), 1.0F);
        draw(CatModels.Shape.BIN_SNOW,
                colour(cat, CatModels.Shape.BIN_SNOW.paint), pose, buffers, light);
        pose.m_85849_();
    }

    private void treads(SnowcatEntity cat, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        double shift = Mth.m_14109_(
                cat.travel(partialTick) * 16.0, TREAD_GAP);
        // Links stop a link's depth short of the front. With a back of -22, a front of 23 and a
        // shift of 0, links sit at -22, -14, -6, 2, 10 and 18; the next, 26, is past 21.
        for (double at = build.trackBack() + shift;
             at <= build.trackFront() - TREAD_DEPTH;
             at += TREAD_GAP) {
            pose.m_85836_();
            pose.m_85837_(0.0, 0.0, at / 16.0);
            draw(CatModels.Shape.TREAD, colour(cat, CatModels.Shape.TREAD.paint),
                    pose, buffers, light);
            pose.m_85849_();
        }
    }

    // Wheels turned by the distance travelled.
    private void wheels(
            CatModels.Shape shape, SnowcatEntity cat,
            float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Distance in pixels over the radius gives the turn in radians, so the rim rolls with the
        // tracks.
        float spin = (float) Mth.m_14109_(
                cat.travel(partialTick) * 16.0 / build.wheelRadius(),
                Math.PI * 2.0);
        float[] sides = {-build.wheelSide(), build.wheelSide()};
        // One copy per side per axle: four axles give eight copies of the shape.
        for (float side : sides) {
            for (int axle : build.axles()) {
                pose.m_85836_();
                pose.m_252880_(side / 16.0F, build.wheelHeight() / 16.0F, axle / 16.0F);
                pose.m_252781_(Axis.f_252529_.m_252961_(spin));
                draw(shape, colour(cat, shape.paint), pose, buffers, light);
                pose.m_85849_();
            }
        }
    }

    private static int colour(SnowcatEntity cat, CatModels.Paint paint) {
        return switch (paint) {
            case BODY -> cat.bodyColour();
            case TRIM -> cat.trimColour();
            case BEACON -> BEACON_COLOUR;
            case LAMP -> LAMP_COLOUR;
            // White leaves the texture untinted, since every channel becomes 1.0.
            case NONE -> 0xFFFFFF;
        };
    }

    private void draw(
            CatModels.Shape shape, int colour, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Glass gets its own render type; every other shape shares the second.
        RenderType type = shape == CatModels.Shape.GLASS
                ? RenderType.m_110473_(shape.texture)
                : RenderType.m_110458_(shape.texture);
        // The packed colour is split into channels: 0xFF9A1A gives 1.0, 154/255 and 26/255, with
        // alpha always 1.0.
        parts.get(shape).m_104306_(pose, buffers.m_6299_(type),
                light, OverlayTexture.f_118083_,
                (colour >> 16 & 0xFF) / 255.0F, (colour >> 8 & 0xFF) / 255.0F,
                (colour & 0xFF) / 255.0F, 1.0F);
    }

    @Override
    public ResourceLocation m_5478_(SnowcatEntity cat) {
        return CatModels.Shape.BODY.texture;
    }
}
