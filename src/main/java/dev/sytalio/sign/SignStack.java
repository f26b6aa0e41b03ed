package dev.sytalio.sign;

/**
 * The geometry of a stacked sign: a post with boards stacked up it at a fixed pitch, all in
 * integer pixels out of 16.
 */
public final class SignStack {

	/** Most boards one post carries. */
	public static final int MAX_BOARDS = 4;

	/** Post pixels below the first board, and the height of one board. */
	private static final int POST = 8;
	private static final int BOARD = 8;

	private SignStack() {}

	/** Board {@code board}'s bottom edge in pixels above the base. */
	public static int bottom(int board) {
		return POST + BOARD * board;
	}

	/** Block cells the stack needs. */
	public static int cells(int boards) {
		// Rounds up: 4 boards reach 40 pixels, so they need 3 cells.
		return (bottom(boards) + 15) / 16;
	}

	/** Pixels of the stack inside the given cell, between 0 and 16. */
	public static int height(int boards, int cell) {
		return Math.max(0, Math.min(16, bottom(boards) - 16 * cell));
	}

	/** The board at a height in pixels, clamped to the boards that exist. */
	public static int boardAt(double pixels, int boards) {
		// The 0.001 nudge puts a hit exactly on a board's bottom edge into the board below; 16
		// pixels gives board 0, not 1.
		int board = (int) Math.floor((pixels - 0.001 - POST) / BOARD);
		return Math.max(0, Math.min(boards - 1, board));
	}

	/** Height in pixels at which the sighting ray from the eye through the hit passes closest
	 * to the vertical axis; the hit's own height when the ray is (almost) vertical. */
	public static double aimed(double eyeX, double eyeY, double eyeZ,
							   double hitX, double hitY, double hitZ) {
		double x = hitX - eyeX;
		double z = hitZ - eyeZ;
		double across = x * x + z * z;
		// Under 1e-6 squared blocks sideways the ray is treated as vertical, avoiding division by
		// near zero.
		if (across < 1e-6) return hitY * 16.0;
		// Ray parameter along hit-minus-eye where the ray passes nearest x = z = 0, so coordinates
		// must be relative to the post's axis.
		double on = -(hitX * x + hitZ * z) / across;
		return (hitY + on * (hitY - eyeY)) * 16.0;
	}
}
