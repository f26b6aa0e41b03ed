// Stand-in for Minecraft's PlayerRenderer: draws a player skin (wide or slim), between Forge's render-player events.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private final boolean slim;

    /** A renderer of the wide or slim skin, its model baked from the player mesh on a 64 by 64 texture. */
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        // Bakes the mesh itself and adds no layers; Minecraft bakes the context's player layer and
        // adds armour, held item, cape and other layers.
        super(context, new PlayerModel<>(LayerDefinition.m_171565_(
                PlayerModel.m_170825_(CubeDeformation.f_171458_, slim), 64, 64).m_171564_(), slim), 0.5F);
        this.slim = slim;
    }

    /** Posts {@link RenderPlayerEvent.Pre}; unless it is cancelled, draws the player and posts {@link RenderPlayerEvent.Post}. */
    @Override
    public void m_7392_(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, pose))) {
            return;
        }
        super.m_7392_(player, entityYaw, partialTick, pose, buffers, light);
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, pose));
    }

    /** The default skin of its arm width. */
    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player) {
        // Ignores the player's own skin, which Minecraft's renderer returns.
        return new ResourceLocation(slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png");
    }
}
