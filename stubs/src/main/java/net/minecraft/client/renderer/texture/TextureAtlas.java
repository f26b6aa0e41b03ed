// Stand-in for Minecraft's TextureAtlas: hands out a sprite for each texture name; nothing is stitched.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    /** The atlas of block textures. */
    public static final ResourceLocation f_118259_ = new ResourceLocation("textures/atlas/blocks.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    /** The sprite of the texture; with no stitching, each sprite covers the atlas's whole 0 to 1 range. */
    public synchronized TextureAtlasSprite m_118316_(ResourceLocation name) {
        // Unknown names get a new sprite; Minecraft's atlas returns its missing-texture sprite for
        // them.
        return sprites.computeIfAbsent(name, wanted -> new TextureAtlasSprite(location, wanted, 0.0F, 1.0F, 0.0F, 1.0F));
    }
}
