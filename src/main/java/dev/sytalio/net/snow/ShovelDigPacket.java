/*
 * Carries a single block position as a network message; decode must read exactly what encode
 * writes.
 */
package dev.sytalio.net.snow;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/** A shovel dig at {@code pos}. */
public record ShovelDigPacket(BlockPos pos) {

	public static void encode(ShovelDigPacket msg, FriendlyByteBuf buf) {
		buf.m_130064_(msg.pos);
	}

	public static ShovelDigPacket decode(FriendlyByteBuf buf) {
		return new ShovelDigPacket(buf.m_130135_());
	}
}
