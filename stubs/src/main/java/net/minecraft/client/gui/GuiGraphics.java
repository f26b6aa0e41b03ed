// Stand-in for Minecraft's GuiGraphics: the GUI drawing calls; it keeps every fill, text, blit and tooltip it is given, in order, and draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();
    private final Deque<Clip> clips = new ArrayDeque<>();

    /** The pose the GUI is drawn at. */
    public PoseStack m_280168_() {
        return pose;
    }

    /** Everything drawn so far, oldest first, at the coordinates given. */
    public List<Drawn> drawn() {
        return drawn;
    }

    /** The area drawing is clipped to, null when not clipped. */
    @Nullable
    public Clip clip() {
        return clips.peekLast();
    }

    /** Fills the rectangle from (x1, y1) to (x2, y2), excluded, with the ARGB colour. */
    public void m_280509_(int x1, int y1, int x2, int y2, int colour) {
        drawn.add(new Fill(x1, y1, x2, y2, colour));
    }

    /** A one-pixel frame around the rectangle of the width and height at (x, y): four fills. */
    public void m_280637_(int x, int y, int width, int height, int colour) {
        m_280509_(x, y, x + width, y + 1, colour);
        m_280509_(x, y + height - 1, x + width, y + height, colour);
        m_280509_(x, y + 1, x + 1, y + height - 1, colour);
        m_280509_(x + width - 1, y + 1, x + width, y + height - 1, colour);
    }

    /** Clips later drawing to the rectangle until the matching disable. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        clips.addLast(new Clip(x1, y1, x2, y2));
    }

    public void m_280618_() {
        clips.pollLast();
    }

    /** Text with a shadow, centred on x. */
    public void m_280653_(Font font, Component text, int x, int y, int colour) {
        String s = text.getString();
        text(font, s, x - font.m_92895_(s) / 2, y, colour, true);
    }

    /** Text with a shadow, centred on x. */
    public void m_280137_(Font font, String text, int x, int y, int colour) {
        text(font, text, x - font.m_92895_(text) / 2, y, colour, true);
    }

    /** Text with a shadow; returns where it ends. */
    public int m_280430_(Font font, Component text, int x, int y, int colour) {
        return text(font, text.getString(), x, y, colour, true);
    }

    /** Text with a shadow; returns where it ends. */
    public int m_280488_(Font font, String text, int x, int y, int colour) {
        return text(font, text, x, y, colour, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int colour, boolean shadow) {
        return text(font, text.getString(), x, y, colour, shadow);
    }

    public int m_280056_(Font font, String text, int x, int y, int colour, boolean shadow) {
        return text(font, text, x, y, colour, shadow);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
        return text(font, text.text(), x, y, colour, shadow);
    }

    private int text(Font font, String text, int x, int y, int colour, boolean shadow) {
        drawn.add(new Text(text, x, y, colour, shadow));
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /**
     * Draws the region (u, v, regionWidth, regionHeight) of a texture of the size given, stretched over
     * the rectangle of the width and height at (x, y).
     */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        drawn.add(new Blit(texture, x, y, width, height, u, v));
    }

    /** A tooltip of the lines at the mouse. */
    public void m_280677_(Font font, List<Component> lines, Optional<?> image, int x, int y) {
        drawn.add(new Tooltip(lines.stream().map(Component::getString).toList(), x, y));
    }

    /** One drawing call. */
    public sealed interface Drawn permits Fill, Text, Blit, Tooltip {
    }

    public record Fill(int x1, int y1, int x2, int y2, int colour) implements Drawn {
    }

    public record Text(String text, int x, int y, int colour, boolean shadow) implements Drawn {
    }

    public record Blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v)
            implements Drawn {
    }

    public record Tooltip(List<String> lines, int x, int y) implements Drawn {
    }

    /** A clipping rectangle. */
    public record Clip(int x1, int y1, int x2, int y2) {
    }
}
