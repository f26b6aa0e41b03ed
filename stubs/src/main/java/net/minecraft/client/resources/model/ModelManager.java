// Stand-in for Minecraft's ModelManager: the baked models by id, with a missing model for any id not there, and the texture atlases.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class ModelManager {
    private final Map<ResourceLocation, BakedModel> models = new HashMap<>();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final BakedModel missing = new BakedModel() {
        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random,
                                        ModelData data, @Nullable RenderType renderType) {
            // No quads; Minecraft's missing model is a cube textured with the missing texture.
            return List.of();
        }

        @Override
        public boolean m_7541_() {
            return false;
        }

        @Override
        public boolean m_7539_() {
            return false;
        }

        @Override
        public boolean m_7547_() {
            return true;
        }

        @Override
        public boolean m_7521_() {
            return false;
        }

        @Override
        public TextureAtlasSprite m_6160_() {
            return m_119428_(TextureAtlas.f_118259_).m_118316_(new ResourceLocation("missingno"));
        }

        @Override
        public ItemOverrides m_7343_() {
            return ItemOverrides.f_111734_;
        }
    };

    /** The model under the id, or the missing model. */
    public BakedModel m_119422_(ModelResourceLocation location) {
        return models.getOrDefault(location, missing);
    }

    /** The atlas under the id. */
    public synchronized TextureAtlas m_119428_(ResourceLocation location) {
        // Makes an empty atlas for any new id; Minecraft hands back only atlases it has loaded.
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }

    /** The baked models by id, as the baking events hand them to mods to change. */
    public Map<ResourceLocation, BakedModel> getModels() {
        return models;
    }
}
