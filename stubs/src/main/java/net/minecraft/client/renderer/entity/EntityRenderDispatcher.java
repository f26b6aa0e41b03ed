// Stand-in for Minecraft's EntityRenderDispatcher: what entity drawing shares, here the light an entity is drawn in.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    /** The packed light at the entity's eyes. */
    public int m_114394_(Entity entity, float partialTick) {
        return LevelRenderer.m_109541_(entity.m_9236_(), BlockPos.m_274561_(
                entity.m_20185_(), entity.m_20186_() + entity.m_20192_(), entity.m_20189_()));
    }
}
