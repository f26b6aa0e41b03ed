/*
 * Shows a recorded run on the client and lets the player pick a rating and a name before saving
 * it. The packet's block positions are kept as they are for the top-down map and also turned into
 * a TrailTrace, whose length and drop are shown beside it. Rating presses and name edits only
 * change fields; the save button is enabled only while MapNames accepts the name. Saving sends a
 * TrailSavePacket with the validated name and chosen rating, and closes the screen.
 */
package dev.sytalio.client.sign;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.trail.TrailSavePacket;
import dev.sytalio.net.trail.TrailScreenPacket;
import dev.sytalio.sign.Rating;
import dev.sytalio.sign.SignLayout;
import dev.sytalio.sign.SignName;
import dev.sytalio.trail.MapNames;
import dev.sytalio.trail.Palette;
import dev.sytalio.trail.Point;
import dev.sytalio.trail.TrailTrace;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** The unrolled map: the run as it was laid, with the rating to be hung on it and the name to be written beside it. */
public final class TrailScreen extends Screen {
    /**
     * Total width of the layout; the map takes PREVIEW pixels on the left and the ratings start 8
     * pixels to its right.
     */
    private static final int WIDE = 240;
    private static final int PREVIEW = 96;

    /** Outline of the chosen rating, also the colour of the start marker. */
    private static final int OUTLINE = 0xFFFFD43B;

    private final List<BlockPos> points;
    private final TrailTrace trace;
    private final Map<Rating, Button> ratings = new EnumMap<>(Rating.class);
    private Rating rating = Rating.GREEN;
    private String name = "";
    private Button save;

    private TrailScreen(List<BlockPos> points) {
        super(Component.m_237115_("screen.sytalio.trail.title"));
        this.points = points;
        // The trace keeps the height of each position, which the plain map drawing ignores.
        this.trace = TrailTrace.of(points.stream().map(pos -> new Point(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())).toList());
    }

    /** Open for a packet, or not at all for a run too short to name. */
    public static void accept(TrailScreenPacket msg) {
        // Fewer than two points are dropped here, so route can always read a first and last point
        // and draw at least one segment.
        if (msg.points().size() >= 2) Minecraft.m_91087_().m_91152_(new TrailScreen(msg.points()));
    }

    private int top() {
        return this.f_96544_ / 2 - 82;
    }

    @Override
    protected void m_7856_() {
        int left = this.f_96543_ / 2 - WIDE / 2;
        int right = left + PREVIEW + 8;
        // Trail ratings in rows of four, park ratings in one row below them.
        List<Rating> trails = Arrays.stream(Rating.values()).filter(r -> !r.park()).toList();
        for (int i = 0; i < trails.size(); i++) {
            // Four columns with a stride of 35 and rows 22 apart: the sixth trail rating, i = 5,
            // lands in column 1, row 1, at right + 35, top + 66.
            addRating(trails.get(i), right + (i % 4) * 35, top() + 44 + (i / 4) * 22, 33);
        }
        List<Rating> parks = Arrays.stream(Rating.values()).filter(Rating::park).toList();
        for (int i = 0; i < parks.size(); i++) {
            // Park ratings take one row of 44-wide buttons with a stride of 46.
            addRating(parks.get(i), right + i * 46, top() + 92, 44);
        }
        EditBox box = new EditBox(this.f_96547_, left, top() + 120, WIDE, 20, Component.m_237115_("screen.sytalio.trail.name"));
        box.m_94199_(48);
        box.m_94153_(text -> text.codePointCount(0, text.length()) <= SignName.LIMIT);
        box.m_257771_(Component.m_237115_("screen.sytalio.trail.name_hint"));
        // The text is set before the responder is attached, which matters because the responder
        // writes to save, still null at this point.
        box.m_94144_(name);
        // The save button is re-checked on every edit, so it is enabled only while MapNames.valid
        // finds the name acceptable.
        box.m_94151_(text -> { name = text; save.f_93623_ = MapNames.valid(name).isPresent(); });
        m_142416_(box);
        save = m_142416_(Button.m_253074_(Component.m_237115_("screen.sytalio.trail.save"), pressed -> {
            // Sends the validated form of the name, or an empty string if validation comes back
            // empty.
            SkiNetwork.sendToServer(new TrailSavePacket(MapNames.valid(name).orElse(""), rating));
            this.m_7379_();
        }).m_252987_(this.f_96543_ / 2 - 82, top() + 148, 80, 20).m_253136_());
        // The responder has not run yet, so the starting state of the button is set here from the
        // empty name.
        save.f_93623_ = MapNames.valid(name).isPresent();
        m_142416_(Button.m_253074_(Component.m_237115_("screen.sytalio.trail.cancel"), pressed -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 + 2, top() + 148, 80, 20).m_253136_());
        m_264313_(box);
    }

    /** A rating button that draws the rating's symbol in place of its label. */
    private void addRating(Rating choice, int x, int y, int wide) {
        ratings.put(choice, m_142416_(new Choice(x, y, wide, Component.m_237115_("screen.sytalio.sign.rating." + choice.id()), pressed -> rating = choice) {
            @Override
            public void m_280139_(GuiGraphics graphics, Font font, int color) {
                int tall = 14;
                // Scales to 14 pixels tall with proportions kept, as in the sign editor, before
                // the width cap below.
                int symbol = Math.round(tall * choice.symbolWidth() / SignLayout.SYMBOL_HEIGHT);
                // Keep the symbol inside the button.
                symbol = Math.min(symbol, m_5711_() - 4);
                RenderSystem.enableBlend();
                graphics.m_280411_(TrailSignRenderer.symbol(choice), m_252754_() + (m_5711_() - symbol) / 2, m_252907_() + 3,
                        symbol, tall, 0F, 0F, symbol, tall, symbol, tall);
                RenderSystem.disableBlend();
            }
        }));
    }

    /** A symbol waiting to be chosen. */
    private static class Choice extends Button {
        Choice(int x, int y, int wide, Component label, OnPress pressed) {
            super(x, y, wide, 20, label, pressed, f_252438_);
        }
    }

    /** The route seen from above, white-edged in the rating's colour, with dots at its start and end. */
    private void route(GuiGraphics graphics, int left, int top) {
        graphics.m_280509_(left, top, left + PREVIEW, top + PREVIEW, 0xFF1D2A33);
        graphics.m_280637_(left - 1, top - 1, PREVIEW + 2, PREVIEW + 2, 0xFF555566);
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : points) {
            minX = Math.min(minX, pos.m_123341_());
            maxX = Math.max(maxX, pos.m_123341_());
            minZ = Math.min(minZ, pos.m_123343_());
            maxZ = Math.max(maxZ, pos.m_123343_());
        }
        // The longer side of the bounding box is fitted to 80 pixels, leaving an 8 pixel margin in
        // the 96 square; a 160-block span gives scale 0.5, and the floor of 1 avoids dividing by
        // zero when all points share one column.
        double scale = 80.0 / Math.max(1.0, Math.max(maxX - minX, maxZ - minZ));
        // Puts the middle of the bounding box at the middle of the preview square.
        double offsetX = left + PREVIEW / 2d - (minX + maxX) / 2d * scale;
        double offsetZ = top + PREVIEW / 2d - (minZ + maxZ) / 2d * scale;
        // The palette colour is made fully opaque by setting the top byte.
        int colour = 0xFF000000 | Palette.colour(rating);
        // The first pass lays 4-pixel white squares and the second 2-pixel coloured ones over
        // them, leaving a white edge around the route.
        for (int pass = 0; pass < 2; pass++) {
            int size = pass == 0 ? 4 : 2;
            for (int i = 0; i + 1 < points.size(); i++) {
                double ax = points.get(i).m_123341_() * scale + offsetX, az = points.get(i).m_123343_() * scale + offsetZ;
                double bx = points.get(i + 1).m_123341_() * scale + offsetX, bz = points.get(i + 1).m_123343_() * scale + offsetZ;
                // One step per screen pixel along the longer axis, at least one; a segment 10.3
                // pixels long gets 11 steps and 12 squares, so there are no gaps.
                int steps = (int) Math.max(1, Math.ceil(Math.max(Math.abs(bx - ax), Math.abs(bz - az))));
                for (int s = 0; s <= steps; s++) {
                    int x = (int) Math.round(ax + (bx - ax) * s / steps) - size / 2;
                    int y = (int) Math.round(az + (bz - az) * s / steps) - size / 2;
                    graphics.m_280509_(x, y, x + size, y + size, pass == 0 ? 0xFFFFFFFF : colour);
                }
            }
        }
        // Dots are drawn after both passes so they sit on top of the line.
        dot(graphics, points.get(0), scale, offsetX, offsetZ, OUTLINE);
        dot(graphics, points.get(points.size() - 1), scale, offsetX, offsetZ, 0xFFE03131);
    }

    private static void dot(GuiGraphics graphics, BlockPos pos, double scale, double offsetX, double offsetZ, int colour) {
        int x = (int) Math.round(pos.m_123341_() * scale + offsetX);
        int y = (int) Math.round(pos.m_123343_() * scale + offsetZ);
        // A 5 by 5 square centred on the point, from x - 2 to x + 3.
        graphics.m_280509_(x - 2, y - 2, x + 3, y + 3, colour);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int left = this.f_96543_ / 2 - WIDE / 2;
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top(), 0xFFFFFF);
        route(graphics, left, top() + 16);
        int right = left + PREVIEW + 8;
        graphics.m_280430_(this.f_96547_, Component.m_237110_("screen.sytalio.trail.stats", points.size()), right, top() + 16, 0xC0C0C0);
        // The trace's length is rounded to a whole number for display.
        graphics.m_280430_(this.f_96547_, Component.m_237110_("screen.sytalio.trail.length", Math.round(trace.length())), right, top() + 26, 0xC0C0C0);
        graphics.m_280430_(this.f_96547_, Component.m_237110_("screen.sytalio.trail.drop", trace.drop()), right, top() + 36, 0xC0C0C0);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        Button chosen = ratings.get(rating);
        // Drawn after the widgets so the outline sits over the chosen button; every rating has a
        // button, so the lookup always succeeds.
        graphics.m_280637_(chosen.m_252754_() - 1, chosen.m_252907_() - 1, chosen.m_5711_() + 2, chosen.m_93694_() + 2, OUTLINE);
    }

    @Override
    public boolean m_7043_() {
        // Returns false, the same as the sign editor.
        return false;
    }
}
