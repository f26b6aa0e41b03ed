// Stand-in for Minecraft's EntityRenderDispatcher: what entity drawing shares, here the light an entity is
// drawn in and the player renderers by skin.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.LevelRenderer;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    private final Map<String, EntityRenderer<? extends Player>> playerRenderers = new LinkedHashMap<>();

    /** The player renderers by skin ("default", "slim"), filled when the client's renderers are made. */
    public Map<String, EntityRenderer<? extends Player>> getSkinMap() {
        return playerRenderers;
    }

    /** The packed light at the entity's eyes. */
    public int m_114394_(Entity entity, float partialTick) {
        // partialTick is ignored; Minecraft interpolates the eye position by it and lights burning
        // entities fully.
        return LevelRenderer.m_109541_(entity.m_9236_(), BlockPos.m_274561_(
                entity.m_20185_(), entity.m_20186_() + entity.m_20192_(), entity.m_20189_()));
    }
}
