/*
 * Sends a trail name followed by its rating; the same LONGEST limit is passed when writing and
 * reading the name.
 */
package dev.sytalio.net.trail;

import dev.sytalio.sign.Rating;

import net.minecraft.network.FriendlyByteBuf;

/** Saves a trail under a name and rating. */
public record TrailSavePacket(String name, Rating rating) {

	private static final int LONGEST = 48;

	public static void encode(TrailSavePacket msg, FriendlyByteBuf buf) {
		buf.m_130072_(msg.name, LONGEST);
		buf.m_130068_(msg.rating);
	}

	public static TrailSavePacket decode(FriendlyByteBuf buf) {
		return new TrailSavePacket(buf.m_130136_(LONGEST), buf.m_130066_(Rating.class));
	}
}
