package dev.sytalio.common.machine;

import dev.sytalio.common.snow.GunAiming;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.machine.MachineActionPacket;
import dev.sytalio.net.machine.MachineScreenPacket;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server side of the machine screen: builds the snapshot sent to the client and handles the
 * refresh, aim and switch actions sent back.
 */
public final class MachineScreens {

    private MachineScreens() {
    }

    /** The snapshot for the machine at a position, or null when there is no machine there. */
    @Nullable
    public static MachineScreenPacket packet(ServerLevel level, BlockPos pos) {
        // Any block entity implementing MachineView gets a screen. Other blocks yield null.
        BlockEntity entity = level.m_7702_(pos);
        if (entity instanceof MachineView view) {
            return new MachineScreenPacket(pos, entity.m_58900_().m_60734_().m_49954_(),
                view.gauges(), view.status(level), view.enabled(), view.aim());
        }
        return null;
    }

    /** Sends the screen for a machine to the player, if the machine is still there. */
    public static void open(ServerPlayer player, BlockPos pos) {
        // The snapshot is rebuilt on every send, so a resend always carries the current state.
        MachineScreenPacket packet = packet(player.m_284548_(), pos);
        if (packet != null) {
            SkiNetwork.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    /** Handles an action from the screen and resends the screen when the action went through. */
    public static void act(ServerPlayer player, MachineActionPacket msg) {
        // Each branch reports whether to resend the screen. REFRESH resends only while the player
        // is still near.
        boolean open = switch (msg.action()) {
            case REFRESH -> GunAiming.near(player, msg.pos());
            case AIM -> GunAiming.apply(player, msg.pos(), msg.yaw(), msg.pitch());
            case SWITCH -> switchTo(player, msg.pos(), msg.on());
        };
        if (open) {
            open(player, msg.pos());
        }
    }

    /**
     * Switches the machine on or off if the player is near, may edit the block and holds the switch
     * permission. Returns true only when the switch was applied.
     */
    public static boolean switchTo(ServerPlayer player, BlockPos pos, boolean on) {
        // Distance and the edit check are both tested before the block entity is looked up.
        if (!GunAiming.near(player, pos) || !player.m_9236_().m_7966_(player, pos)) {
            return false;
        }
        // Permission is checked against this machine's owner. An unowned machine is asked without
        // an owner context.
        if (player.m_9236_().m_7702_(pos) instanceof MachineView view
                && MachinePermissions.allowed(player, MachinePermissions.SWITCH, view.owner())) {
            view.setEnabled(on);
            return true;
        }
        return false;
    }
}
