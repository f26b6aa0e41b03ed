package dev.sytalio.sign;

import java.util.Locale;

/** A trail's difficulty rating as printed on a sign board, including the three park tiers. */
public enum Rating {
	GREEN, BLUE, BLUE_BLACK, RED, BLACK, DOUBLE_BLACK, DOUBLE_BLACK_EXTREME,
	PARK_SMALL, PARK_MEDIUM, PARK_LARGE;

	/** Lowercase id built from the constant's name, so it does not depend on the ordinal. */
	public String id() {
		// Renaming a constant changes its id, and a stored old id then falls back to GREEN in
		// byId.
		return name().toLowerCase(Locale.ROOT);
	}

	public boolean park() {
		return switch (this) {
			case PARK_SMALL, PARK_MEDIUM, PARK_LARGE -> true;
			default -> false;
		};
	}

	/** Width of the rating symbol on the sign face: wider for park tiers and double blacks. */
	public float symbolWidth() {
		return park() || this == DOUBLE_BLACK || this == DOUBLE_BLACK_EXTREME ? 7.5f : 4.5f;
	}

	/** The rating with the given id, or {@link #GREEN} when none matches. */
	public static Rating byId(String id) {
		// A null or unknown id matches nothing and yields GREEN instead of failing.
		for (Rating rating : values()) if (rating.id().equals(id)) return rating;
		return GREEN;
	}
}
