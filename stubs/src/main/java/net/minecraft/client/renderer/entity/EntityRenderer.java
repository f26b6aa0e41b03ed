// Stand-in for Minecraft's EntityRenderer: draws one kind of entity; the base draws nothing of its own.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    /** Radius of the shadow under the entity, in blocks. */
    protected float f_114477_;

    /**
     * Ignores the context; Minecraft's renderer keeps its dispatcher and font from it.
     */
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** Draws the entity at the pose's origin; the base has nothing to draw (there are no name tags here). */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                        int light) {
    }

    /** The texture the entity is drawn with. */
    public abstract ResourceLocation m_5478_(T entity);
}
