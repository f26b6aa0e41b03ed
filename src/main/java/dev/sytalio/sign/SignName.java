package dev.sytalio.sign;

/**
 * Cleans a sign's printed name: § formatting codes and unprintable characters are stripped, the
 * result is trimmed, and names over {@link #LIMIT} code points are clipped.
 */
public final class SignName {

	public static final int LIMIT = 24;

	private SignName() {}

	/** The cleaned name; empty for null. */
	public static String clean(String raw) {
		if (raw == null) return "";
		StringBuilder kept = new StringBuilder();
		for (int i = 0; i < raw.length();) {
			int c = raw.codePointAt(i);
			i += Character.charCount(c);
			// A § and the code point after it are both dropped; a trailing § alone is dropped too.
			if (c == '§') { if (i < raw.length()) i += Character.charCount(raw.codePointAt(i)); continue; }
			if (printable(c)) kept.appendCodePoint(c);
		}
		String s = trim(kept.toString());
		if (s.codePointCount(0, s.length()) > LIMIT) {
			// The cut counts code points, so a surrogate pair is never split; trimming again
			// removes space left at the cut.
			s = trim(s.substring(0, s.offsetByCodePoints(0, LIMIT)));
		}
		return s;
	}

	/** Trims Unicode space characters too, not only ASCII whitespace. */
	private static String trim(String s) {
		int from = 0, to = s.length();
		while (from < to && space(s.charAt(from))) from++;
		while (to > from && space(s.charAt(to - 1))) to--;
		return s.substring(from, to);
	}

	private static boolean space(char c) {
		// isSpaceChar adds no-break spaces, which isWhitespace excludes.
		return Character.isWhitespace(c) || Character.isSpaceChar(c);
	}

	private static boolean printable(int c) {
		int type = Character.getType(c);
		// Paired surrogates arrive here as one code point, so only lone surrogates are dropped.
		return type != Character.CONTROL
				&& type != Character.FORMAT
				&& type != Character.SURROGATE
				&& type != Character.LINE_SEPARATOR
				&& type != Character.PARAGRAPH_SEPARATOR;
	}
}
