package dev.sytalio.sign;

import java.util.Locale;

/** The arrow printed on a sign board, with its bearing in degrees. */
public enum TrailArrow {
	NONE(0f),
	LEFT(-90f), BEAR_LEFT(-45f),
	/**
	 * STRAIGHT shares NONE's 0 degrees; only the constant tells them apart, and neither sits at
	 * the left end.
	 */
	STRAIGHT(0f),
	BEAR_RIGHT(45f), RIGHT(90f);

	private final float degrees;

	TrailArrow(float degrees) {
		this.degrees = degrees;
	}

	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}

	public float degrees() {
		return degrees;
	}

	/** Left-pointing arrows sit at the left end of the face. */
	public boolean atLeftEnd() {
		return degrees < 0f;
	}

	/** The arrow with the given id, or {@link #NONE} when none matches. */
	public static TrailArrow byId(String id) {
		for (TrailArrow a : values()) if (a.id().equals(id)) return a;
		return NONE;
	}
}
