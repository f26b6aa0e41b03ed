// Stand-in for Minecraft's GuiGraphics: the GUI drawing calls; it keeps every fill and text it is given, in order, and draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();

    /** The pose the GUI is drawn at. */
    public PoseStack m_280168_() {
        return pose;
    }

    /** Everything drawn so far, oldest first. */
    public List<Drawn> drawn() {
        return drawn;
    }

    /** Fills the rectangle from (x1, y1) to (x2, y2), excluded, with the ARGB colour. */
    public void m_280509_(int x1, int y1, int x2, int y2, int colour) {
        drawn.add(new Fill(x1, x2, colour));
    }

    /** A one-pixel frame around the rectangle of the width and height at (x, y): four fills. */
    public void m_280637_(int x, int y, int width, int height, int colour) {
        m_280509_(x, y, x + width, y + 1, colour);
        m_280509_(x, y + height - 1, x + width, y + height, colour);
        m_280509_(x, y + 1, x + 1, y + height - 1, colour);
        m_280509_(x + width - 1, y + 1, x + width, y + height - 1, colour);
    }

    /** Clips later drawing to the rectangle until the matching disable; nothing is drawn here to clip. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
    }

    /**
     * This does nothing here, while Minecraft's disable pops a scissor stack and throws when no
     * enable is left to match it.
     */
    public void m_280618_() {
    }

    /** Text with a shadow, centred on x. */
    public void m_280653_(Font font, Component text, int x, int y, int colour) {
        String s = text.getString();
        text(font, s, x - font.m_92895_(s) / 2, true);
    }

    /** Text with a shadow, centred on x. */
    public void m_280137_(Font font, String text, int x, int y, int colour) {
        text(font, text, x - font.m_92895_(text) / 2, true);
    }

    /** Text with a shadow; returns where it ends. */
    public int m_280430_(Font font, Component text, int x, int y, int colour) {
        return text(font, text.getString(), x, true);
    }

    /** Text with a shadow; returns where it ends. */
    public int m_280488_(Font font, String text, int x, int y, int colour) {
        return text(font, text, x, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int colour, boolean shadow) {
        return text(font, text.getString(), x, shadow);
    }

    public int m_280056_(Font font, String text, int x, int y, int colour, boolean shadow) {
        return text(font, text, x, shadow);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
        return text(font, text.text(), x, shadow);
    }

    private int text(Font font, String text, int x, boolean shadow) {
        drawn.add(new Text(text));
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /**
     * Draws the region (u, v, regionWidth, regionHeight) of a texture of the size given, stretched over
     * the rectangle of the width and height at (x, y); not kept.
     */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    /** A tooltip of the lines at the mouse; not kept. */
    public void m_280677_(Font font, List<Component> lines, Optional<?> image, int x, int y) {
    }

    /** One drawing call. */
    public sealed interface Drawn permits Fill, Text {
    }

    /** A fill's left and right edges and its colour. */
    public record Fill(int x1, int x2, int colour) implements Drawn {
    }

    public record Text(String text) implements Drawn {
    }
}
