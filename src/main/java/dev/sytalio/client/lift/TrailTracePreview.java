package dev.sytalio.client.lift;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.sytalio.common.trail.TrailRegistry;
import dev.sytalio.common.trail.TrailToolItem;
import dev.sytalio.lift.Point;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Trail trace preview: while a held trail tool has a pending trace, guide
 * rails link its points in order and each point's block is outlined, drawn
 * the same way as {@link LiftPreview}.
 */
final class TrailTracePreview {

    private TrailTracePreview() {}

    static void draw(PoseStack pose, MultiBufferSource.BufferSource buffers) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        ClientLevel level = mc.f_91073_;
        if (player == null || level == null) {
            return;
        }
        List<BlockPos> points = List.of();
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            // Only the first held trail tool counts, even if it has nothing pending. No dimension
            // is compared here.
            if (stack.m_150930_(TrailRegistry.TRAIL_TOOL.get())) {
                points = TrailToolItem.pending(stack, level);
                break;
            }
        }
        if (points.isEmpty()) {
            return;
        }
        // A single point gets just its outline.
        for (int i = 0; i + 1 < points.size(); i++) {
            LiftDrawing.guide(pose, buffers, above(points.get(i)), above(points.get(i + 1)), 1f, 0.85f, 0.2f);
        }
        // All outlines share one lines buffer, which is flushed once below.
        for (BlockPos pos : points) {
            LevelRenderer.m_109646_(pose, buffers.m_6299_(RenderType.m_110504_()),
                    new AABB(pos).m_82400_(0.02), 1f, 0.85f, 0.2f, 1f);
        }
        buffers.m_109912_(RenderType.m_110504_());
    }

    /** Rail ends float just above the block's top, centred on it. */
    private static Point above(BlockPos pos) {
        // 1.1 up puts the rail end 0.1 above the block's top face.
        return new Point(pos.m_123341_() + 0.5, pos.m_123342_() + 1.1, pos.m_123343_() + 0.5);
    }
}
