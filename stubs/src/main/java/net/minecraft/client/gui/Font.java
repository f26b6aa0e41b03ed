// Stand-in for Minecraft's Font: measures text plainly (every character 6 pixels wide, lines 9 apart), wraps it by width, and keeps the text it is asked to draw.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** The width of every character. */
    private static final int CHARACTER = 6;

    private final List<Drawn> drawn = new ArrayList<>();

    /** The width of the text in pixels. */
    public int m_92895_(String text) {
        return text.codePointCount(0, text.length()) * CHARACTER;
    }

    public int m_92852_(Component text) {
        // This stub ignores formatting, while in Minecraft a bold character measures one pixel
        // wider.
        return m_92895_(text.getString());
    }

    /** The longest start of the text that fits in the width. */
    public String m_92834_(String text, int maxWidth) {
        int end = 0;
        int width = 0;
        while (end < text.length() && width + CHARACTER <= maxWidth) {
            end = text.offsetByCodePoints(end, 1);
            width += CHARACTER;
        }
        return text.substring(0, end);
    }

    /**
     * The text broken into lines no wider than the width: at line breaks, then at the spaces between
     * words (the space is dropped), and inside a word only when the word alone is too wide.
     */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String all = text.getString();
        if (all.isEmpty()) return lines;
        for (String paragraph : all.split("\n", -1)) {
            String line = "";
            boolean first = true;
            for (String word : paragraph.split(" ", -1)) {
                String joined = first ? word : line + " " + word;
                first = false;
                if (m_92895_(joined) <= maxWidth) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) add(lines, line);
                while (m_92895_(word) > maxWidth) {
                    String part = m_92834_(word, maxWidth);
                    if (part.isEmpty()) part = word.substring(0, word.offsetByCodePoints(0, 1));
                    add(lines, part);
                    word = word.substring(part.length());
                }
                line = word;
            }
            add(lines, line);
        }
        return lines;
    }

    private static void add(List<FormattedCharSequence> lines, String line) {
        lines.add(() -> line);
    }

    /**
     * Draws the text into the buffers at the pose: the stand-in keeps what it was given and returns
     * the x where the text ends.
     */
    public int m_271703_(String text, float x, float y, int colour, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        drawn.add(new Drawn(text));
        return (int) x + m_92895_(text) + (shadow ? 1 : 0);
    }

    /** The texts drawn into buffers so far, oldest first. */
    public List<Drawn> drawn() {
        return drawn;
    }

    /** One text drawn into buffers. */
    public record Drawn(String text) {
    }

    /** How text drawn in the world shows through what is in front of it. */
    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
