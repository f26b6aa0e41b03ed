// Stand-in for Minecraft's EntityRendererProvider: makes an entity renderer from the renderers' shared context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    /** What entity renderers are made with: the model set their layers are baked from. */
    class Context {
        private final EntityModelSet modelSet;

        public Context(EntityModelSet modelSet) {
            this.modelSet = modelSet;
        }

        /** A fresh model part tree of the layer. */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            return modelSet.m_171103_(layer);
        }
    }
}
