package dev.sytalio.net.trail;

import dev.sytalio.sign.Rating;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Rename, rerate, or delete a trail. One packet, one action; the text and the rating travel
 * with every action.
 */
public record TrailManagePacket(UUID trail, TrailManagePacket.Action action, String text, Rating rating) {
	public enum Action { RENAME, RERATE, DELETE }

	private static final int LONGEST = 48;

	/**
	 * Text and rating are written for every action, DELETE included, so both must be present; text
	 * is bounded at LONGEST (48) on both sides.
	 */
	public static void encode(TrailManagePacket msg, FriendlyByteBuf buf) {
		buf.m_130077_(msg.trail);
		buf.m_130068_(msg.action);
		buf.m_130072_(msg.text, LONGEST);
		buf.m_130068_(msg.rating);
	}

	public static TrailManagePacket decode(FriendlyByteBuf buf) {
		return new TrailManagePacket(
				buf.m_130259_(),
				buf.m_130066_(Action.class),
				buf.m_130136_(LONGEST),
				buf.m_130066_(Rating.class));
	}
}
