package dev.sytalio.sign;

/**
 * The sign face as pure layout: where the rating symbol, the arrow and the name start along the
 * face, and the scale the name prints at.
 */
public record SignLayout(float symbolX, float arrowX, float nameX, float textScale) {

	public static final float WIDTH = 24f;
	public static final float HEIGHT = 8f;
	public static final float MARGIN = 0.75f;
	public static final float GAP = 0.75f;
	public static final float SYMBOL_HEIGHT = 4.5f;
	public static final float ARROW = 4.5f;
	public static final float PRINT_LIFT = 0.12f;
	/** Legibility ceiling for names far narrower than the face. */
	public static final float MAX_TEXT_SCALE = 0.3f;

	/** The printed face for a name of the given full-size width (0 for a board without a name).
	 * An arrowX of -1 means no arrow. */
	public static SignLayout of(Rating rating, TrailArrow arrow, float fullTextWidth) {
		float symbol = rating.symbolWidth();
		boolean arrowed = arrow != TrailArrow.NONE;
		// Without a name the symbol and arrow are centred as a group: GREEN alone starts at 9.75;
		// with RIGHT it starts at 7.125 and the arrow at 12.375.
		if (fullTextWidth <= 0f) {
			float x = (WIDTH - symbol - (arrowed ? ARROW + GAP : 0f)) / 2f;
			if (arrow.atLeftEnd()) x += ARROW + GAP; // left-pointing arrow first, rating after it
			float arrowX = arrow.atLeftEnd() ? x - ARROW - GAP : (arrowed ? x + symbol + GAP : -1f);
			return new SignLayout(x, arrowX, WIDTH / 2f, MAX_TEXT_SCALE);
		}
		// Left-pointing arrows sit at the left edge, other arrows at the right edge; the name is
		// centred in what is left after the symbol.
		float symbolX = MARGIN + (arrow.atLeftEnd() ? ARROW + GAP : 0f);
		float nameLeft = symbolX + symbol + GAP;
		float nameRight = (arrowed && !arrow.atLeftEnd() ? WIDTH - MARGIN - ARROW - GAP : WIDTH - MARGIN);
		float arrowX = arrow.atLeftEnd() ? MARGIN : (arrowed ? WIDTH - MARGIN - ARROW : -1f);
		// The guard above keeps this width positive. E.g. GREEN without an arrow leaves 6.0 to
		// 23.25, room 17.25, so a name 100 wide prints at 0.1725; narrow names stop at 0.3.
		float scale = Math.min(MAX_TEXT_SCALE, (nameRight - nameLeft) / fullTextWidth);
		return new SignLayout(symbolX, arrowX, nameLeft + (nameRight - nameLeft - fullTextWidth * scale) / 2f, scale);
	}
}
