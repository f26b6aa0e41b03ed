package dev.sytalio.client.lift;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.sytalio.common.lift.LiftClearance;
import dev.sytalio.common.lift.LiftLine;
import dev.sytalio.common.lift.LiftRegistry;
import dev.sytalio.common.lift.LinkingToolItem;
import dev.sytalio.common.lift.StationBlock;
import dev.sytalio.common.lift.TowerBlockEntity;
import dev.sytalio.lift.Carrier;
import dev.sytalio.lift.LiftPath;
import dev.sytalio.lift.LineRules;
import dev.sytalio.lift.Point;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * Placement preview: while a held linking tool has a pending line in this
 * dimension, draw guide rails along it, red on spans that break the line
 * rules and green elsewhere, and outline in red the first block in the
 * chairs' way. The clearance check reruns when the line changes or every
 * {@link #CHECK_EVERY} ticks.
 */
final class LiftPreview {

    /**
     * Ticks of level game time between clearance rechecks of an unchanged line.
     */
    private static final int CHECK_EVERY = 20;

    /**
     * Starts empty, so the first line of two or more points always triggers a check.
     */
    private static List<BlockPos> checked = List.of();
    private static long checkedAt = Long.MIN_VALUE;
    /**
     * Kept across frames; only a recheck replaces it.
     */
    @Nullable
    private static BlockPos obstruction;

    private LiftPreview() {}

    static void draw(PoseStack pose, net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        ClientLevel level = mc.f_91073_;
        if (player == null || level == null) {
            return;
        }
        List<BlockPos> chosen = chosen(player, level);
        // With fewer than two supports there is no span to check or draw.
        if (chosen.size() < 2) {
            return;
        }
        List<Integer> heights = chosen.stream()
                .map(pos -> level.m_7702_(pos) instanceof TowerBlockEntity tower ? tower.height() : 4)
                .toList();
        List<Point> points = LiftLine.points(chosen, heights);

        boolean finished = level.m_8055_(chosen.get(chosen.size() - 1)).m_60734_() instanceof StationBlock;
        Set<Integer> bad = new HashSet<>();
        for (LineRules.Problem problem : LineRules.check(points)) {
            // Until the line ends at a station, its last span may still be
            // too steep; don't flag that yet.
            if (!finished && problem.kind() == LineRules.Kind.TOO_STEEP
                    && problem.span() >= points.size() - 2) {
                continue;
            }
            bad.add(problem.span());
        }
        // A changed selection rechecks at once. The copy is what the next frame compares against.
        if (!chosen.equals(checked) || level.m_46467_() - checkedAt >= CHECK_EVERY) {
            checked = new ArrayList<>(chosen);
            checkedAt = level.m_46467_();
            // Clearance is always tested with the two-seat chair's lane and shape.
            obstruction = LiftClearance.firstObstruction(level,
                    LiftPath.of(points, Carrier.CHAIR_2.laneOffset()), Carrier.CHAIR_2).orElse(null);
        }

        // Span i runs from point i to i + 1, matching the span index in the rule problems.
        for (int i = 0; i + 1 < points.size(); i++) {
            Point from = points.get(i);
            Point to = points.get(i + 1);
            boolean wrong = bad.contains(i);
            LiftDrawing.guide(pose, buffers, from, to, wrong ? 1f : 0.2f, wrong ? 0.15f : 1f, 0.2f);
        }
        if (obstruction != null) {
            // Inflated by 0.02 so the outline is not lost in the block's own faces. The lines
            // batch is flushed straight away.
            LevelRenderer.m_109646_(pose, buffers.m_6299_(RenderType.m_110504_()),
                    new AABB(obstruction).m_82400_(0.02), 1f, 0.1f, 0.1f, 1f);
            buffers.m_109912_(RenderType.m_110504_());
        }
    }

    /** Whatever either held linking tool has pending, provided it serves this dimension. */
    private static List<BlockPos> chosen(LocalPlayer player, ClientLevel level) {
        // Hands are checked in enum order, so a main-hand tool wins. A tool pending for another
        // dimension is skipped, letting the other hand's tool count.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (stack.m_150930_(LiftRegistry.LINKING_TOOL.get())
                    && LinkingToolItem.pendingDimension(stack).equals(level.m_46472_().m_135782_().toString())) {
                return LinkingToolItem.standing(level, LinkingToolItem.pending(stack));
            }
        }
        return List.of();
    }
}
