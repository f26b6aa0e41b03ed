// Stand-in for Minecraft's BlockEntityRendererProvider: makes a block entity renderer from the renderers' shared context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> m_173570_(Context context);

    /** What block entity renderers are made with: the model set and the font. */
    class Context {
        private final EntityModelSet modelSet;
        private final Font font;

        public Context(EntityModelSet modelSet, Font font) {
            this.modelSet = modelSet;
            this.font = font;
        }

        public EntityModelSet m_173585_() {
            return modelSet;
        }

        public Font m_173586_() {
            return font;
        }
    }
}
