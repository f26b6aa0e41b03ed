/*
 * Draws every lift the client knows about at the after-block-entities render stage, using the tick
 * fraction to smooth chair travel and swing between ticks. Drawing happens in a pose translated by
 * the negative camera position, so cables, supports, mats, chairs and both placement previews are
 * all placed in world coordinates. View bundles the per-frame level, pose, buffers, camera and
 * frustum, and its sees method culls each part by horizontal distance and by the frustum before it
 * is lit and drawn. Once the pose is popped, each lift texture's batch is flushed.
 */
package dev.sytalio.client.lift;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.sytalio.lift.Carriers;
import dev.sytalio.lift.LiftPath;
import dev.sytalio.lift.Point;
import dev.sytalio.lift.Way;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws the client's lifts: cables along each line's loop, towers and
 * station wheels at the supports, the landing mats, and the chairs moving
 * along the path.
 */
@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT)
public final class LiftRenderer {

    private LiftRenderer() {}

    /** Per-frame facts shared by every part. */
    private record View(ClientLevel level, PoseStack pose, MultiBufferSource buffers,
                        Vec3 camera, Frustum frustum, double reach) {

        /** Whether a {@code size}-radius cube at the point is worth drawing. */
        boolean sees(double x, double y, double z, double size) {
            // Distance is measured on X and Z only, so height never culls a part; for 12 chunks
            // reach is 12 * 16 + 16 = 208 blocks, and a part must also lie within reach plus its
            // own size.
            double dx = x - camera.f_82479_, dz = z - camera.f_82481_;
            double limit = reach + size;
            return dx * dx + dz * dz <= limit * limit
                    && frustum.m_113029_(new AABB(x - size, y - size, z - size, x + size, y + size, z + size));
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Other stages return early, so the lifts are drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || mc.f_91073_ == null) {
            return;
        }

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        View view = new View(mc.f_91073_, pose, buffers, event.getCamera().m_90583_(),
                event.getFrustum(), mc.f_91066_.m_193772_() * 16 + 16);

        pose.m_85836_();
        // The event's pose is relative to the camera; this shift lets every part below be placed
        // by world position.
        pose.m_85837_(-view.camera().f_82479_, -view.camera().f_82480_, -view.camera().f_82481_);
        for (ClientLifts.ClientLine line : ClientLifts.lines()) {
            // Steps back from the current tick by one tick's speed, then forward by the fraction:
            // travel 100, speed 0.5, partial 0.25 gives 100 - 0.5 * 0.75 = 99.625, reaching 100 at
            // partial 1.
            double travel = line.clock().travel()
                    - line.clock().speed() * (1 - event.getPartialTick());
            cables(view, line.path());
            supports(view, line, travel);
            carriers(view, line, travel, (float) line.swing(event.getPartialTick()));
        }
        // Previews run inside the same shifted pose so their world points line up with the lifts.
        LiftPreview.draw(pose, buffers);
        TrailTracePreview.draw(pose, buffers);
        pose.m_85849_();

        // Flush the batches of every lift model texture.
        for (LiftModels.Shape shape : LiftModels.Shape.values()) {
            // Ends the batch for each shape's texture so the lift models are drawn within this
            // stage.
            buffers.m_109912_(RenderType.m_110458_(shape.texture));
        }
    }

    private static void cables(View view, LiftPath path) {
        List<Point> loop = path.vertices();
        // The modulo closes the loop: with four vertices the spans are 0-1, 1-2, 2-3 and 3-0.
        for (int from = 0; from < loop.size(); from++) {
            Point start = loop.get(from);
            Point end = loop.get((from + 1) % loop.size());
            Point mark = start.plus(end).times(0.5);
            // A cube of half the span plus one, centred on the midpoint, covers both ends of the
            // cable.
            if (view.sees(mark.x(), mark.y(), mark.z(), end.minus(start).length() / 2 + 1)) {
                LiftDrawing.cable(view.pose(), view.buffers(),
                        LiftDrawing.light(view.level(), mark.x(), mark.y(), mark.z()), start, end);
            }
        }
    }

    private static void supports(View view, ClientLifts.ClientLine line, double travel) {
        List<Point> points = line.points();
        int last = points.size() - 1;
        for (int support = 0; support <= last; support++) {
            BlockPos base = line.supports().get(support);
            int height = line.heights().get(support);
            // Culls a cube centred half-way up the support, sized by its full height.
            if (!view.sees(base.m_123341_() + 0.5, base.m_123342_() + height / 2.0, base.m_123343_() + 0.5, height)) {
                continue;
            }
            int light = LiftDrawing.light(view.level(),
                    base.m_123341_() + 0.5, base.m_123342_() + height, base.m_123343_() + 0.5);
            view.pose().m_85836_();
            view.pose().m_85837_(base.m_123341_() + 0.5, base.m_123342_(), base.m_123343_() + 0.5);
            // Face the bisector of the line's directions into and out of this support.
            double yaw = heading(points.get(Math.max(0, support - 1)), points.get(support),
                    points.get(Math.min(last, support + 1)));
            // The first and last supports are the stations and get the turning wheel; every
            // support between them is a tower.
            if (support == 0 || support == last) {
                LiftDrawing.station(view.pose(), view.buffers(), light, height, yaw,
                        travel / line.carrier().laneOffset());
            } else {
                LiftDrawing.tower(view.pose(), view.buffers(), light, height, yaw);
            }
            view.pose().m_85849_();
        }
        // A mat at each end station, under the path's load point for that way.
        mat(view, line, Way.UP, line.supports().get(0));
        // The UP way loads at the first station and the DOWN way at the last.
        mat(view, line, Way.DOWN, line.supports().get(last));
    }

    /**
     * One station's mat: laid flat at the station's floor height, under the
     * path's load point for {@code way}, facing along the path there.
     */
    private static void mat(View view, ClientLifts.ClientLine line, Way way, BlockPos station) {
        // The mat sits under the path point at this way's load distance, but takes its height from
        // the station block.
        LiftPath.Spot spot = line.path().at(line.path().loadDistance(way));
        double x = spot.point().x(), y = station.m_123342_() + 0.01, z = spot.point().z();
        if (!view.sees(x, y, z, 2)) {
            return;
        }
        view.pose().m_85836_();
        view.pose().m_85837_(x, y, z);
        LiftDrawing.face(view.pose(), spot.yaw());
        // Light is read half a block above the mat rather than at its surface.
        int light = LiftDrawing.light(view.level(), x, y + 0.5, z);
        LiftDrawing.shape(LiftModels.Shape.MAT, view.pose(), view.buffers(), light);
        view.pose().m_85849_();
    }

    /** Yaw bisecting the horizontal directions into and out of {@code at}. */
    private static double heading(Point before, Point at, Point after) {
        // Sums the X parts of the incoming and outgoing unit directions; the clamped end supports
        // repeat a point, so one of the two is zero there.
        double x = unit(at.x() - before.x(), at.z() - before.z())
                + unit(after.x() - at.x(), after.z() - at.z());
        // Swapping the arguments makes unit return the Z part instead.
        double z = unit(at.z() - before.z(), at.x() - before.x())
                + unit(after.z() - at.z(), after.x() - at.x());
        // Matches face's convention: in along +Z and out along +X sums to (1, 1), giving -45
        // degrees, and face(-45) points along (0.707, 0, 0.707).
        return Math.toDegrees(Math.atan2(-x, z));
    }

    private static double unit(double x, double z) {
        double norm = Math.hypot(x, z);
        // A zero-length step adds nothing instead of dividing by zero.
        return norm > 0 ? x / norm : 0;
    }

    private static void carriers(View view, ClientLifts.ClientLine line, double travel, float swing) {
        LiftPath path = line.path();
        // The number of chairs follows from the loop length and the carrier's spacing.
        int count = Carriers.count(path.length(), line.carrier().spacing());
        for (int index = 0; index < count; index++) {
            // Each chair's distance along the loop is derived from its index and the shared
            // travel.
            double distance = Carriers.distance(index, travel, count, path.length());
            LiftPath.Spot spot = path.at(distance);
            Point grip = spot.point();
            if (!view.sees(grip.x(), grip.y() - 2, grip.z(), 2.5)) {
                continue;
            }
            // Lit from around the seat, not the grip up in the steel.
            int light = LiftDrawing.light(view.level(), grip.x(), grip.y() - 2, grip.z());
            view.pose().m_85836_();
            view.pose().m_85837_(grip.x(), grip.y(), grip.z());
            LiftDrawing.face(view.pose(), spot.yaw());
            // Swing about the chair's cross axis, in degrees.
            view.pose().m_252781_(Axis.f_252529_.m_252977_(swing));
            LiftDrawing.shape(LiftModels.Shape.CHAIR_FRAME, view.pose(), view.buffers(), light);
            LiftDrawing.shape(LiftModels.Shape.CHAIR_SEAT, view.pose(), view.buffers(), light);
            view.pose().m_85849_();
        }
    }
}
