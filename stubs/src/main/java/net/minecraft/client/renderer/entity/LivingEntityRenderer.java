// Stand-in for Minecraft's LivingEntityRenderer: poses and draws a living entity's model, then each of its layers.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    /** Attaches the layer; layers are drawn in the order added. */
    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    /**
     * Turns the pose to the body's heading (between last tick's and this tick's), flips it into model space
     * (y down, 24px feet on the ground), poses the model from the entity, draws it unless the entity is
     * invisible, then draws every layer.
     */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                        int light) {
        pose.m_85836_();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = entity.f_20885_ - bodyYaw;
        float headPitch = entity.m_146909_();
        float age = entity.f_19797_ + partialTick;
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        // Limb swing and its amount are always 0; Minecraft passes the walk animation's position
        // and speed.
        f_115290_.m_6973_(entity, 0.0F, 0.0F, age, headYaw, headPitch);
        if (!entity.m_20145_()) {
            // Always the no-tint overlay; Minecraft tints hurt or dying entities red.
            f_115290_.m_7695_(pose, buffers.m_6299_(f_115290_.m_103119_(m_5478_(entity))), light,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        // Layers are drawn even for spectators here; Minecraft skips them for spectators.
        for (RenderLayer<T, M> layer : f_115291_) {
            layer.m_6494_(pose, buffers, light, entity, 0.0F, 0.0F, partialTick, age, headYaw, headPitch);
        }
        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, light);
    }
}
