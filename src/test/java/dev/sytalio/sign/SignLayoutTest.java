package dev.sytalio.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Where things print on a sign board, how boards stack and what a name may hold. */
class SignLayoutTest {

	@Test
	void withoutANameTheSymbolAndArrowAreCentredAsAGroup() {
		SignLayout alone = SignLayout.of(Rating.GREEN, TrailArrow.NONE, 0f);
		assertEquals(9.75f, alone.symbolX(), 1e-5f);
		assertEquals(-1f, alone.arrowX());
		SignLayout right = SignLayout.of(Rating.GREEN, TrailArrow.RIGHT, 0f);
		assertEquals(7.125f, right.symbolX(), 1e-5f);
		assertEquals(12.375f, right.arrowX(), 1e-5f);
		// A left arrow comes first and the rating after it.
		SignLayout left = SignLayout.of(Rating.GREEN, TrailArrow.LEFT, 0f);
		assertEquals(7.125f, left.arrowX(), 1e-5f);
		assertEquals(12.375f, left.symbolX(), 1e-5f);
	}

	@Test
	void aNameIsCentredInTheRoomLeftAndShrunkToFit() {
		SignLayout wide = SignLayout.of(Rating.GREEN, TrailArrow.NONE, 100f);
		assertEquals(0.1725f, wide.textScale(), 1e-5f);
		assertEquals(6.0f, wide.nameX(), 1e-4f);
		SignLayout narrow = SignLayout.of(Rating.DOUBLE_BLACK, TrailArrow.BEAR_LEFT, 10f);
		assertEquals(SignLayout.MAX_TEXT_SCALE, narrow.textScale());
		assertEquals(SignLayout.MARGIN, narrow.arrowX());
		assertEquals(SignLayout.MARGIN + SignLayout.ARROW + SignLayout.GAP, narrow.symbolX(), 1e-5f);
	}

	@Test
	void boardsStackUpThePostAndAHitFindsItsBoard() {
		assertEquals(3, SignStack.cells(4));
		assertEquals(1, SignStack.cells(1));
		assertEquals(8, SignStack.height(4, 2));
		assertEquals(0, SignStack.boardAt(16, 4));
		assertEquals(1, SignStack.boardAt(16.5, 4));
		assertEquals(3, SignStack.boardAt(200, 4));
		assertEquals(0, SignStack.boardAt(-5, 4));
		// Looking level at the post's axis from the side reads the hit's own height.
		assertEquals(20.0, SignStack.aimed(-2, 1.25, 0, -0.5, 1.25, 0), 1e-9);
		assertEquals(32.0, SignStack.aimed(0, 5, 0, 0, 2, 0), 1e-9);
	}

	@Test
	void namesLoseCodesAndControlsAndAreClippedByCodePoints() {
		assertEquals("Powder Run", SignName.clean("  §aPowder\u0007 Run\u00a0"));
		assertEquals("", SignName.clean(null));
		assertEquals("x", SignName.clean("x§"));
		String emoji = "\uD83C\uDFBF".repeat(30);
		assertEquals(SignName.LIMIT, SignName.clean(emoji).codePointCount(0, SignName.clean(emoji).length()));
		assertEquals(Rating.GREEN, Rating.byId("nope"));
		assertEquals(TrailArrow.BEAR_RIGHT, TrailArrow.byId("bear_right"));
	}
}
