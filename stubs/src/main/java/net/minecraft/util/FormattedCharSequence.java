// Stand-in for Minecraft's FormattedCharSequence: one laid-out run of text, such as a wrapped line.
package net.minecraft.util;

/**
 * Minecraft's interface has no text(); it feeds styled code points to a sink through accept
 * instead.
 */
@FunctionalInterface
public interface FormattedCharSequence {
    /** The characters, without their styles. */
    String text();
}
