package dev.sytalio.common.snow;

import dev.sytalio.common.machine.MachinePermissions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Turning a gun from where the player stands.
 */
public final class GunAiming {
	/** How far a player may be from the centre of the gun's block. */
	public static final double REACH = 8.0;

	private GunAiming() {}

	/** Whether a non-spectating player is close enough to a loaded gun position. */
	public static boolean near(ServerPlayer player, BlockPos pos) {
		// Squared distances are compared, measured to the centre of the block. The position must
		// also be loaded.
		return !player.m_5833_()
				&& player.m_9236_().m_46805_(pos)
				&& player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= REACH * REACH;
	}

	/** Set where the gun points, if the player is near, may interact there and is allowed to aim this gun. */
	public static boolean apply(ServerPlayer player, BlockPos pos, int yaw, int pitch) {
		if (!near(player, pos)) {
			return false;
		}
		// If the player may not interact there, the block is not a gun, or the owner does not
		// allow aiming, the aim is left unchanged.
		if (!player.m_9236_().m_7966_(player, pos)
				|| !(player.m_9236_().m_7702_(pos) instanceof AbstractGunBlockEntity gun)
				|| !MachinePermissions.allowed(player, MachinePermissions.AIM, gun.owner())) {
			return false;
		}
		gun.setAim(yaw, pitch);
		return true;
	}
}
