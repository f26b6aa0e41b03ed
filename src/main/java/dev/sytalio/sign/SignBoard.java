package dev.sytalio.sign;

import java.util.UUID;

/** One board of a sign: its rating, arrow, printed name, turn and owner. */
public record SignBoard(Rating rating, TrailArrow arrow, String name, int turn, UUID owner) {

	public SignBoard {
		// Cleans the name and keeps turn in 0 to 15, so 17 becomes 1 and -1 becomes 15.
		name = SignName.clean(name);
		turn &= 15;
	}

	/** A fresh board: green, no arrow, no name. */
	public static SignBoard blank(int turn, UUID owner) {
		return new SignBoard(Rating.GREEN, TrailArrow.NONE, "", turn, owner);
	}

	/** The board reprinted; turn and owner stay. */
	public SignBoard printed(Rating rating, TrailArrow arrow, String name) {
		return new SignBoard(rating, arrow, name, this.turn, this.owner);
	}
}
