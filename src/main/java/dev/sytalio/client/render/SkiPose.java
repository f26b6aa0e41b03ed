package dev.sytalio.client.render;

import dev.sytalio.common.SkiData;
import dev.sytalio.common.Terrain;
import dev.sytalio.ski.Gear;
import dev.sytalio.ski.Plant;
import dev.sytalio.ski.SkiRules;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/** Poses a skiing player's limbs and head, and lifts or tips the whole rider while rendering. */
@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT)
public final class SkiPose {
    /** Largest head yaw on skis, 85 degrees in radians. */
    private static final float MAX_HEAD_TURN = 1.4835298F;

    /** Largest head yaw on a snowboard, 100 degrees in radians. */
    private static final float MAX_BOARD_HEAD_TURN = 1.7453293F;

    /** Players whose pose stack was pushed in Pre and must be popped in Post. */
    private static final Set<UUID> MOVED = new HashSet<>();

    /**
     * Acts only on a player that SkiData reports skiing. The rotations are set outright and
     * replace whatever the model held before, so this must run after the model's own posing.
     */
    public static void apply(HumanoidModel<?> model, LivingEntity entity) {
        if (!(entity instanceof Player player) || !SkiData.isSkiing(player)) return;
        SkiData.Visual visual = SkiData.visual(player);
        boolean braking = visual.braking();
        boolean board = visual.gear() == Gear.SNOWBOARD;
        // A board gets 0.25 rad of roll, opposite on the two parts and with no pitch. Skis get
        // -0.2 pitch and no roll.
        float stance = board ? 0.25F : 0F;
        bend(model.f_102813_, board ? 0F : -0.2F, 0F, stance);
        bend(model.f_102814_, board ? 0F : -0.2F, 0F, -stance);
        // When player.m_6117_() is true none of the three branches runs, so f_102811_ and
        // f_102812_ keep the model's own rotation. A board never takes the tuck branch.
        if (!player.m_6117_() && tucking(player, visual) && !board) {
            // A planted side swings further than a free one: -1.7 against -1.25 while tucking.
            // BOTH swings both.
            float right = visual.plant() == Plant.RIGHT || visual.plant() == Plant.BOTH ? -1.7F : -1.25F;
            float left = visual.plant() == Plant.LEFT  || visual.plant() == Plant.BOTH ? -1.7F : -1.25F;
            bend(model.f_102811_, right, 0F, 0.02F);
            bend(model.f_102812_, left, 0F, -0.02F);
        } else if (!player.m_6117_() && board) {
            float lift = braking ? 1.2F : 0.8F;
            bend(model.f_102811_, -0.2F, 0F, lift);
            bend(model.f_102812_, -0.2F, 0F, -lift);
        } else if (!player.m_6117_()) {
            float spread = braking ? 0.45F : 0.2F;
            float right = visual.plant() == Plant.RIGHT || visual.plant() == Plant.BOTH ? -1.35F : -0.6F;
            float left = visual.plant() == Plant.LEFT  || visual.plant() == Plant.BOTH ? -1.35F : -0.6F;
            bend(model.f_102811_, right, 0F, spread);
            bend(model.f_102812_, left, 0F, -spread);
        }
        float turn = board ? MAX_BOARD_HEAD_TURN : MAX_HEAD_TURN;
        // Caps head yaw at ±1.4835 rad (85°) on skis and ±1.7453 rad (100°) on a board.
        model.f_102808_.f_104204_ = Mth.m_14036_(model.f_102808_.f_104204_, -turn, turn);
        // Comes after the clamp so f_102809_ follows the clamped f_102808_.
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /** Crouching without braking is a tuck. */
    static boolean tucking(Player player, SkiData.Visual visual) {
        return player.m_6047_() && !visual.braking();
    }

    /** Sets a part's rotation outright. */
    private static void bend(ModelPart part, float x, float y, float z) {
        part.f_104203_ = x;
        part.f_104204_ = y;
        part.f_104205_ = z;
    }

    /** Lifts the rider out of deep snow and tips a crashed rider over; the pose is popped again in afterPlayer. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforePlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        SkiData.Visual visual = SkiData.visual(player);
        boolean crashed = visual.crashed();
        boolean riding = SkiData.isSkiing(player);
        // Snow depth is measured only for a crashed or riding player. Anyone else passes 0 to
        // riderLift.
        double snow = crashed || riding ? Terrain.snowOverFeet(player) : 0;
        double lift = SkiRules.riderLift(snow, riding && player.m_6047_());
        // Nothing is pushed here and the player is not recorded, so afterPlayer pops nothing.
        if (!crashed && lift == 0) return;
        event.getPoseStack().m_85836_();
        event.getPoseStack().m_85837_(0, lift, 0);
        if (crashed) {
            // skiYaw is in degrees; 0.017453292 is π/180.
            float yaw = visual.skiYaw() * 0.017453292F;
            event.getPoseStack().m_85837_(0, 0.2, 0);
            // Tip 83 degrees about a horizontal axis across the skis' heading.
            event.getPoseStack().m_252781_(new Quaternionf().rotationAxis(1.4486233F, -Mth.m_14031_(yaw), 0F, Mth.m_14089_(yaw)));
        }
        // Recorded only after the push, so each pop in afterPlayer matches one push.
        MOVED.add(player.m_20148_());
    }

    /** Pops the pose pushed in beforePlayer. */
    @SubscribeEvent
    public static void afterPlayer(RenderPlayerEvent.Post event) {
        // remove is true only for a player recorded in beforePlayer, so a pop never happens
        // without a push.
        if (MOVED.remove(event.getEntity().m_20148_())) {
            event.getPoseStack().m_85849_();
        }
    }

    private SkiPose() {}
}
