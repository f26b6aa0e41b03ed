// Stand-in for Minecraft's HumanoidModel: a head, hat, body, two arms and two legs, the head turned to where the entity looks.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart f_102808_;
    public final ModelPart f_102809_;
    public final ModelPart f_102810_;
    public final ModelPart f_102811_;
    public final ModelPart f_102812_;
    public final ModelPart f_102813_;
    public final ModelPart f_102814_;

    /** The parts are the root's children head, hat, body, right_arm, left_arm, right_leg and left_leg. */
    public HumanoidModel(ModelPart root) {
        this.f_102808_ = root.m_171324_("head");
        this.f_102809_ = root.m_171324_("hat");
        this.f_102810_ = root.m_171324_("body");
        this.f_102811_ = root.m_171324_("right_arm");
        this.f_102812_ = root.m_171324_("left_arm");
        this.f_102813_ = root.m_171324_("right_leg");
        this.f_102814_ = root.m_171324_("left_leg");
    }

    /**
     * The humanoid mesh in pixels, y down: an 8px head on the neck at the origin, a 12px body below it, arms
     * hung from 5px either side at shoulder height 2, legs from 1.9px either side at hip height 12; all moved
     * down by the offset, boxes grown by the deformation (the hat half a pixel more).
     */
    public static MeshDefinition m_170681_(CubeDeformation grow, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, grow), PartPose.m_171419_(0.0F, yOffset, 0.0F));
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0)
                .m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, grow.m_171469_(0.5F)), PartPose.m_171419_(0.0F, yOffset, 0.0F));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16)
                .m_171488_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, grow), PartPose.m_171419_(0.0F, yOffset, 0.0F));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16)
                .m_171488_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow), PartPose.m_171419_(-5.0F, 2.0F + yOffset, 0.0F));
        // The left arm reuses the right arm's texture unmirrored here; Minecraft's mesh mirrors
        // it.
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16)
                .m_171488_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow), PartPose.m_171419_(5.0F, 2.0F + yOffset, 0.0F));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow), PartPose.m_171419_(-1.9F, 12.0F + yOffset, 0.0F));
        // As with the left arm, Minecraft's mesh mirrors this leg's texture and this stub does
        // not.
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow), PartPose.m_171419_(1.9F, 12.0F + yOffset, 0.0F));
        return mesh;
    }

    /** Turns the head (and the hat with it) to the look; the body and limbs keep their pose. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                        float headPitch) {
        // Minecraft's humanoid also swings the arms and legs from limbSwing and limbSwingAmount
        // and poses them for crouching, riding and attacks; this stub ignores those arguments.
        f_102808_.f_104204_ = (float) Math.toRadians(netHeadYaw);
        f_102808_.f_104203_ = (float) Math.toRadians(headPitch);
        f_102809_.m_104315_(f_102808_);
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        // Every part is drawn at full size; Minecraft's model scales down a baby's head and body.
        for (ModelPart part : new ModelPart[] {f_102808_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_}) {
            part.m_104306_(pose, consumer, light, overlay, red, green, blue, alpha);
        }
    }
}
