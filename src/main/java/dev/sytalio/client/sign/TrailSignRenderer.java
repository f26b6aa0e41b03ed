package dev.sytalio.client.sign;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.sytalio.common.sign.TrailSignBlock;
import dev.sytalio.common.sign.TrailSignBlockEntity;
import dev.sytalio.common.sign.TrailWallSignBlock;
import dev.sytalio.sign.Rating;
import dev.sytalio.sign.SignBoard;
import dev.sytalio.sign.SignLayout;
import dev.sytalio.sign.SignStack;
import dev.sytalio.sign.TrailArrow;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;

/**
 * Renders a trail sign: on a standing sign a post and a stack of boards, each turned to its own
 * heading; on a wall sign a single board against the wall.
 */
public final class TrailSignRenderer implements BlockEntityRenderer<TrailSignBlockEntity> {

    /**
     * The wall board and the wood boxes use these through RenderType m_110458_; symbol(rating)
     * builds its path the same way.
     */
    static final ResourceLocation BOARD = texture("entity/trail_board");
    static final ResourceLocation ARROW = texture("sign/arrow");
    private static final ResourceLocation WOOD = texture("entity/trail_wood");

    /** The ink colour, a near black. */
    static final int INK = 0x101010;

    private final Font font;

    TrailSignRenderer(BlockEntityRendererProvider.Context context) {
        font = context.m_173586_();
    }

    /** The symbol texture for a rating. */
    public static ResourceLocation symbol(Rating rating) {
        // The file name follows the rating's id: an id of "red" gives
        // textures/sign/symbol_red.png.
        return texture("sign/symbol_" + rating.id());
    }

    private static ResourceLocation texture(String path) {
        return new ResourceLocation("sytalio", "textures/" + path + ".png");
    }

    @Override
    public void m_6922_(TrailSignBlockEntity sign, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        BlockState state = sign.m_58900_();
        // Anything other than a standing sign is a wall sign: one board against the wall.
        if (!(state.m_60734_() instanceof TrailSignBlock)) {
            pose.m_85836_();
            turnTo(pose, state.m_61143_(TrailWallSignBlock.FACING).m_122435_());
            // After turnTo the block's edges lie at ±8 pixels, so a back at -7.98 keeps the board
            // 0.02 pixel clear of that edge; the board is 0.98 pixel thick and starts 4 pixels up.
            board(sign.board(0), /*bottom*/ 4f, /*back*/ -7.98f, /*front*/ -7f, pose, buffers, light);
            pose.m_85849_();
            return;
        }

        List<SignBoard> boards = sign.boards();
        // The post runs up to the bottom board. Drawn once, shared by every board.
        pose.m_85836_();
        // The post takes the bottom board's heading, so its sides line up with that board.
        turnTo(pose, RotationSegment.m_245107_(sign.heading(0)));
        // A 2 by 2 pixel column from postDrop pixels below the block's bottom up to where board 0
        // starts; no lid is given, so all six sides are drawn.
        box(pose, buffers, WOOD, light, -1f, -sign.postDrop(), -1f, 1f, SignStack.bottom(0), 1f, null);
        pose.m_85849_();

        // Each board gets its own turn, undone after it, so one board's heading never carries into
        // the next. A standing board is 1.5 pixels thick, centred on the post (-0.75 to 0.75).
        for (int i = 0; i < boards.size(); i++) {
            pose.m_85836_();
            turnTo(pose, RotationSegment.m_245107_(sign.heading(i)));
            board(boards.get(i), /*bottom*/ SignStack.bottom(i), /*back*/ -0.75f, /*front*/ 0.75f, pose, buffers, light);
            pose.m_85849_();
        }
    }

    /** Moves to the middle of the block, turns about y to the heading and scales to pixels. */
    private static void turnTo(PoseStack pose, float heading) {
        pose.m_85837_(0.5, 0, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(-heading));
        // From here one unit is one pixel: x = 12 lands 0.75 block from the middle.
        pose.m_85841_(1f / 16f, 1f / 16f, 1f / 16f);
    }

    /** One plank from {@code bottom} up eight pixels, between {@code back} and {@code front}, with
     *  the lettering printed on its front. */
    private void board(SignBoard shown, float bottom, float back, float front, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // 24 pixels wide in all, so a board hangs 4 pixels past each side of the block.
        float half = 12f;
        // The south side is left open because print covers it with the BOARD face; drawing both
        // would put two surfaces in one plane.
        box(pose, buffers, WOOD, light, -half, bottom, back, half, bottom + SignLayout.HEIGHT, front, Direction.SOUTH);

        // Puts the origin at the board's lower west corner on its front, so print works from (0,
        // 0) to (24, 8).
        pose.m_252880_(-half, bottom, front);
        print(shown, pose, buffers, light);
    }

    /** The board face, its symbol, arrow and name, in the board's own pixels. */
    private void print(SignBoard shown, PoseStack pose, MultiBufferSource buffers, int light) {
        // The face fills the whole front at z 0, exactly where the box's open side would be.
        flat(pose, buffers, BOARD, light, 0, 0, SignLayout.WIDTH, SignLayout.HEIGHT, 0f);

        Rating rating = shown.rating();
        TrailArrow arrow = shown.arrow();
        int textWidth = font.m_92895_(shown.name());
        SignLayout layout = SignLayout.of(rating, arrow, textWidth);

        // The symbol, at the layout's position.
        float symbolBottom = 1.75f;
        // 1.75 + 4.5 / 2 = 4, so the 4.5-pixel symbol is centred on the board's middle height of
        // 4. The 0.12 lift keeps it in front of the board face.
        flat(pose, buffers, symbol(rating), light, layout.symbolX(), symbolBottom,
                layout.symbolX() + rating.symbolWidth(), symbolBottom + SignLayout.SYMBOL_HEIGHT, SignLayout.PRINT_LIFT);

        // The arrow, turned about its own middle around +Z.
        if (arrow != TrailArrow.NONE) {
            // The arrow is the same 4.5-pixel square as the symbol: its middle sits at arrowX +
            // 2.25 and y 4, on the symbol's centre line.
            float half = SignLayout.ARROW / 2f;
            pose.m_85836_();
            pose.m_252880_(layout.arrowX() + half, 4f, 0f);
            // The negated angle turns a positive degrees value clockwise as seen from the front.
            pose.m_252781_(Axis.f_252403_.m_252977_(-arrow.degrees()));
            flat(pose, buffers, ARROW, light, -half, -half, half, half, SignLayout.PRINT_LIFT);
            pose.m_85849_();
        }

        // An empty name measures 0 wide, so the text pass is skipped.
        if (textWidth > 0) {
            float scale = layout.textScale();
            pose.m_85836_();
            // The y scale is negated because the font's y runs downward. The text's top goes 3.5
            // scaled pixels above the middle: with scale 0.5 that is y = 5.75.
            pose.m_252880_(layout.nameX(), 4f + 3.5f * scale, SignLayout.PRINT_LIFT);
            pose.m_85841_(scale, -scale, scale);
            font.m_271703_(shown.name(), 0, 0, INK, false, pose.m_85850_().m_252922_(), buffers,
                    Font.DisplayMode.POLYGON_OFFSET, 0, light);
            pose.m_85849_();
        }
    }

    /** A single quad facing south, with the whole texture on it. */
    private static void flat(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture,
                             int light, float westEdge, float northEdge, float eastEdge, float southEdge,
                             float front) {
        // The first two corners get v = 1, so the texture's top lands on southEdge; print passes
        // the larger y there, which keeps images upright.
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(texture));
        face(pose, out, light, Direction.SOUTH, new float[][] {
                {westEdge, northEdge, front}, {eastEdge, northEdge, front},
                {eastEdge, southEdge, front}, {westEdge, southEdge, front}}, 1, 1);
    }

    /** A box with its texture tiled once per block; the {@code lid} side, if any, is left open. */
    private static void box(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture, int light,
                            float west, float bottom, float back, float east, float top, float front,
                            @Nullable Direction lid) {
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(texture));
        // UVs run past 1 on anything larger than a block: the 24-pixel board gets u from 0 to 1.5.
        float width = (east - west) / 16, height = (top - bottom) / 16;
        float depth = (front - back) / 16;

        for (Direction side : Direction.values()) {
            if (side == lid) continue;
            // As seen from outside, each side's corners go counter-clockwise, starting at its
            // lower left, the order face pairs with its UVs.
            float[][] corners = switch (side) {
                case SOUTH -> new float[][] {{west, bottom, front}, {east, bottom, front}, {east, top, front}, {west, top, front}};
                case NORTH -> new float[][] {{east, bottom, back}, {west, bottom, back}, {west, top, back}, {east, top, back}};
                case EAST -> new float[][] {{east, bottom, front}, {east, bottom, back}, {east, top, back}, {east, top, front}};
                case WEST -> new float[][] {{west, bottom, back}, {west, bottom, front}, {west, top, front}, {west, top, back}};
                case UP -> new float[][] {{west, top, front}, {east, top, front}, {east, top, back}, {west, top, back}};
                case DOWN -> new float[][] {{west, bottom, back}, {east, bottom, back}, {east, bottom, front}, {west, bottom, front}};
            };
            // East and west sides lay the box's depth along u; up and down lay it along v.
            Direction.Axis axis = side.m_122434_();
            face(pose, out, light, side, corners,
                    axis == Direction.Axis.X ? depth : width,
                    axis == Direction.Axis.Y ? depth : height);
        }
    }

    /** A four-cornered quad, with UVs running from 0 to {@code uMax} and {@code vMax}. */
    private static void face(PoseStack pose, VertexConsumer out, int light, Direction normal,
                             float[][] corners, float uMax, float vMax) {
        // v = vMax goes with the first two corners, the lower edge, so textures stand upright.
        float[][] uv = {{0, vMax}, {uMax, vMax}, {uMax, 0}, {0, 0}};
        for (int i = 0; i < 4; i++) {
            out.m_252986_(pose.m_85850_().m_252922_(), corners[i][0], corners[i][1], corners[i][2])
                    .m_6122_(255, 255, 255, 255)
                    .m_7421_(uv[i][0], uv[i][1])
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light)
                    .m_252939_(pose.m_85850_().m_252943_(), normal.m_122429_(), normal.m_122430_(), normal.m_122431_())
                    .m_5752_();
        }
    }
}
