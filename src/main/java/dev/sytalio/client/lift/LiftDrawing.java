package dev.sytalio.client.lift;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.sytalio.lift.Point;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Pose-stack primitives: place a baked model given a yaw or a segment's 3D
 * direction, stretch the unit models onto a span, and read the light at a
 * world point.
 */
final class LiftDrawing {

    /**
     * Holds only static drawing helpers and is never instantiated.
     */
    private LiftDrawing() {}

    static int light(Level level, double x, double y, double z) {
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        // Light is read from the level only when the position passes this level check; otherwise a
        // fixed packed light is used.
        return level.m_46805_(pos) ? LevelRenderer.m_109541_(level, pos) : LightTexture.m_109885_(0, 15);
    }

    static void shape(LiftModels.Shape shape, PoseStack pose, MultiBufferSource buffers, int light) {
        shape(shape, pose, buffers, light, 1f, 1f, 1f);
    }

    private static void shape(LiftModels.Shape shape, PoseStack pose, MultiBufferSource buffers,
                              int light, float red, float green, float blue) {
        // Each shape's texture gets its own buffer, and LiftRenderer flushes all of them after the
        // frame.
        LiftModels.get(shape).m_104306_(pose, buffers.m_6299_(RenderType.m_110458_(shape.texture)),
                light, OverlayTexture.f_118083_, red, green, blue, 1f);
    }

    /**
     * Rotate so a model's local +Z (its face) points horizontal at world
     * {@code (-sin yaw, 0, cos yaw)}.
     */
    static void face(PoseStack pose, double yaw) {
        // Takes degrees. Yaw 0 leaves the face on +Z, and yaw 90 turns it to -X.
        pose.m_252781_(Axis.f_252436_.m_252977_((float) -yaw));
    }

    /** The cable from {@code from} to {@code to}: its unit model stretched along the span. */
    static void cable(PoseStack pose, MultiBufferSource buffers, int light, Point from, Point to) {
        stretch(LiftModels.Shape.CABLE, pose, buffers, light, from, to, 1f, 1f, 1f);
    }

    /**
     * A thin, full-bright, tinted rail stretched along a segment; the
     * placement previews draw their lines with it.
     */
    static void guide(PoseStack pose, MultiBufferSource buffers, Point from, Point to,
                      float red, float green, float blue) {
        // Uses a fixed light instead of the level's, so the preview colours stay readable in the
        // dark.
        stretch(LiftModels.Shape.GUIDE, pose, buffers, 15728880, from, to, red, green, blue);
    }

    private static void stretch(LiftModels.Shape shape, PoseStack pose, MultiBufferSource buffers, int light,
                                Point from, Point to, float red, float green, float blue) {
        Point span = to.minus(from);
        // The horizontal length of the span, used with its rise to get the pitch.
        double flat = Math.hypot(span.x(), span.z());

        pose.m_85836_();
        pose.m_85837_(from.x(), from.y(), from.z());
        // Heading comes first, then pitch about the turned model's cross axis; swapping the two
        // rotations tilts about the wrong axis.
        face(pose, Math.toDegrees(Math.atan2(-span.x(), span.z())));
        // Negative pitch tilts local +Z upward. For a span (3, 4, 0) the yaw is -90° and the pitch
        // -53.13°, giving direction (0.6, 0.8, 0).
        pose.m_252781_(Axis.f_252529_.m_252961_((float) -Math.atan2(span.y(), flat)));
        // The unit models are 16 units (one block) long on +Z, so a 5-block span scales by 5 and
        // the far end lands on to. Scaling after the rotations stretches only the length.
        pose.m_85841_(1f, 1f, (float) span.length());
        shape(shape, pose, buffers, light, red, green, blue);
        pose.m_85849_();
    }

    private static void mast(PoseStack pose, MultiBufferSource buffers, int light, int height) {
        pose.m_85836_();
        pose.m_252880_(0f, 1f, 0f);
        // Starts one block above the base and ends at height + 0.35 (4.35 for height 4). That top
        // is inside the crossarm bar, which sits 3/16 to 6/16 above height.
        pose.m_85841_(1f, height - 0.65f, 1f);
        shape(LiftModels.Shape.MAST, pose, buffers, light);
        pose.m_85849_();
    }

    /** Mast below, cable arm turned toward {@code yaw} above. */
    static void tower(PoseStack pose, MultiBufferSource buffers, int light, int height, double yaw) {
        mast(pose, buffers, light, height);
        pose.m_85836_();
        pose.m_252880_(0f, height, 0f);
        face(pose, yaw);
        shape(LiftModels.Shape.CROSSARM, pose, buffers, light);
        pose.m_85849_();
    }

    /**
     * The station: mast below, the return wheel above, facing {@code yaw} and
     * spun by {@code turned} radians.
     */
    static void station(PoseStack pose, MultiBufferSource buffers, int light, int height, double yaw, double turned) {
        mast(pose, buffers, light, height);
        pose.m_85836_();
        pose.m_252880_(0f, height, 0f);
        face(pose, yaw);
        // Unlike face, this takes radians. It spins about the same vertical axis, after facing.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) turned));
        shape(LiftModels.Shape.WHEEL, pose, buffers, light);
        pose.m_85849_();
    }
}
