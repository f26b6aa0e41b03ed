package dev.sytalio.client.cat;

import dev.sytalio.cat.CatSize;
import dev.sytalio.cat.RiderView;
import dev.sytalio.common.cat.SnowcatEntity;
import dev.sytalio.mixin.client.CameraInvoker;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Camera for Snowcat riders: view mode, wider FOV, and a full-size third-person camera backed off clear of terrain. */
@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT)
final class CatCamera {

    /** How far the full-size cat's detached camera backs off at most. */
    private static final double FURTHER = 5.0;

    /** Offset of the eight rays around the camera position. */
    private static final double AROUND = 0.1;

    /** FOV added while riding, by cat size. */
    private static final double WIDER_COMPACT = 12, WIDER_FULL = 22;

    /** The riding view's mode switching and FOV ramp. */
    private static final RiderView VIEW = new RiderView();

    /**
     * Only updated while riding, so after dismounting it keeps the last cat's widening.
     */
    private static double widerBy = WIDER_COMPACT;

    private CatCamera() {}

    @SubscribeEvent
    public static void keepTheView(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        boolean riding = player != null && player.m_20202_() instanceof SnowcatEntity;
        if (riding) widerBy = ((SnowcatEntity) player.m_20202_()).size() == CatSize.FULL ? WIDER_FULL : WIDER_COMPACT;
        // tick returns KEEP to leave the view mode alone, otherwise the ordinal of the CameraType to
        // switch to.
        int now = mc.f_91066_.m_92176_().ordinal(), to = VIEW.tick(riding, now);
        if (to != RiderView.KEEP) mc.f_91066_.m_92157_(CameraType.values()[to]);
    }

    @SubscribeEvent
    public static void wider(ViewportEvent.ComputeFov event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Widens only when the camera follows the local player and that player rides a Snowcat.
        boolean riding = player != null && event.getCamera().m_90592_() == player
                && player.m_20202_() instanceof SnowcatEntity;
        // The widening advances once per game tick, however often the FOV is read.
        event.setFOV(event.getFOV() + current(riding));
    }

    /**
     * Long.MIN_VALUE matches no world tick, so the first read always computes.
     */
    private static long lastTick = Long.MIN_VALUE; private static double lastWide;

    private static double current(boolean riding) {
        Minecraft mc = Minecraft.m_91087_();
        // With no world loaded every read counts as tick 0, so one value is held until a world
        // appears.
        long tick = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
        if (tick != lastTick) { lastTick = tick; lastWide = VIEW.widen(riding, widerBy); }
        return lastWide;
    }

    @SubscribeEvent
    public static void further(ViewportEvent.ComputeCameraAngles event) {
        Camera camera = event.getCamera();
        Entity viewer = camera.m_90592_();
        // Only in third person on a full-size cat; every other view keeps its normal placement.
        if (!camera.m_90594_() || !(viewer.m_20202_() instanceof SnowcatEntity cat) || cat.size() != CatSize.FULL) return;
        ((CameraInvoker) camera).sytalio$move(-clear(camera, viewer), 0, 0);
    }

    /** How far the camera can back off, up to FURTHER, before any of eight offset rays hits a block. */
    private static double clear(Camera camera, Entity viewer) {
        Vec3 at = camera.m_90583_();
        Vec3 back = new Vec3(camera.m_253058_()).m_82490_(-1); // opposite to where the camera looks
        double clear = FURTHER;
        // One ray per corner of a 0.2-wide cube around the camera. Each bit of corner picks
        // -AROUND or +AROUND on one axis, e.g. corner 5 (binary 101) starts at (+0.1, -0.1, +0.1).
        for (int corner = 0; corner < 8; corner++) {
            Vec3 from = at.m_82520_(((corner & 1) * 2 - 1) * AROUND,
                    ((corner >> 1 & 1) * 2 - 1) * AROUND, ((corner >> 2 & 1) * 2 - 1) * AROUND);
            HitResult hit = viewer.m_9236_().m_45547_(new ClipContext(from,
                    from.m_82549_(back.m_82490_(FURTHER)), ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, viewer));
            // The nearest hit of any ray limits the distance; with no hits the camera backs off
            // the full FURTHER.
            if (hit.m_6662_() != HitResult.Type.MISS) clear = Math.min(clear, hit.m_82450_().m_82554_(from));
        }
        return clear;
    }
}
