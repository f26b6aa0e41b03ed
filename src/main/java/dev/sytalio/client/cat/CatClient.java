package dev.sytalio.client.cat;

import dev.sytalio.cat.CatInput;
import dev.sytalio.cat.CatPhysics;
import dev.sytalio.cat.CatState;
import dev.sytalio.common.cat.CatLand;
import dev.sytalio.common.cat.SnowcatEntity;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.cat.CatCorrectPacket;
import dev.sytalio.net.cat.CatDrivePacket;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT)
public final class CatClient {

    /** The cat whose predicted state is held in {@link #state}. */
    @Nullable private static SnowcatEntity moving;
    /**
     * Null until the first drive; the cat != moving check seeds it before it is read.
     */
    private static CatState state;

    /** The cat last ridden, and its heading — the rider's view follows its turns. */
    @Nullable private static SnowcatEntity ridden;
    private static float heading;

    private CatClient() {}

    /** The cat the local player is driving, or null on foot or as a passenger. */
    @Nullable
    public static SnowcatEntity driven() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_20202_() instanceof SnowcatEntity cat && cat.isDriver(player) ? cat : null;
    }

    private static void drive(SnowcatEntity cat) {
        Minecraft mc = Minecraft.m_91087_();
        // A different cat, or one driven again after moving was cleared, restarts prediction from
        // the entity's own state.
        if (cat != moving) { moving = cat; state = cat.state(); }
        // No input while a screen is open.
        CatInput held = mc.f_91080_ == null
                ? CatInput.of(mc.f_91074_.f_108618_.f_108567_, mc.f_91074_.f_108618_.f_108566_) : CatInput.NONE;
        // A jam blocks forward only; turning carries on.
        CatInput input = cat.jammed() && held.forward() > 0 ? new CatInput(0, held.turn()) : held;
        // Stepped from the held prediction rather than the entity, so each tick builds on the last
        // predicted state.
        state = CatPhysics.step(new CatLand(cat.m_9236_(), cat), cat.size(), state, input);
        cat.moveCat(state.x(), state.y(), state.z(), state.yaw());
        // Tipping only while no screen is open.
        boolean tipping = mc.f_91080_ == null && CatKeys.tipping();
        // Only the sign of forward is sent (-1, 0 or 1). It comes from held input, so a forward
        // push blocked by a jam still reads as forward.
        SkiNetwork.sendToServer(new CatDrivePacket(cat.m_19879_(),
                state.x(), state.y(), state.z(), state.yaw(), (int) Math.signum(held.forward()), tipping));
    }

    private static void correct(CatCorrectPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Corrections for a cat not in the client world are dropped.
        if (mc.f_91073_ != null && mc.f_91073_.m_6815_(msg.cat()) instanceof SnowcatEntity cat) {
            cat.moveCat(msg.x(), msg.y(), msg.z(), msg.yaw());
            // Snap our own prediction too, or the next tick dead-reckons onward from the mispredicted body.
            if (cat == moving) state = CatState.at(msg.x(), msg.y(), msg.z(), msg.yaw());
        }
    }

    /** The driver can't attack or use items. */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Cancelling alone would still swing the arm, so the swing is turned off too.
        if ((event.isAttack() || event.isUseItem()) && driven() != null) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /** Drops the prediction once no longer driving, and turns the rider's view with the cat. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Clearing moving forces the next drive to reseed instead of reusing stale state.
        if (driven() == null) moving = null;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        SnowcatEntity cat = player != null && player.m_20202_() instanceof SnowcatEntity c ? c : null;
        // Only if the same cat was ridden last tick, so mounting never applies a turn measured
        // from another cat's heading.
        if (cat != null && cat == ridden) {
            // The cat's turn since last tick is applied to the player, so the view keeps its angle
            // to the cat.
            float turned = Mth.m_14177_(cat.m_146908_() - heading);
            player.m_146922_(player.m_146908_() + turned);
            player.m_5616_(player.m_6080_() + turned);
        }
        ridden = cat;
        if (cat != null) heading = cat.m_146908_();
    }

    /** The client's hooks into {@link SnowcatEntity}'s statics. */
    @Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // drivenHere matches only the cat the local player drives; seatedHere matches any cat
            // the player sits in, driver or passenger.
            SnowcatEntity.drivenHere = cat -> cat == CatClient.driven();
            SnowcatEntity.seatedHere = cat -> {
                LocalPlayer player = Minecraft.m_91087_().f_91074_;
                return player != null && player.m_20202_() == cat;
            };
            SnowcatEntity.clientDriver = CatClient::drive;
            SnowcatEntity.clientCorrection = CatClient::correct;
        }
    }
}
