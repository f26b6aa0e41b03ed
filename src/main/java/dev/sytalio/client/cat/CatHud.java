/*
 * Draws the Snowcat driver's overlay while the local player is driving and the options flag
 * f_92062_ is clear. It draws the blade panel top-left, the bin and switches panel top-right, and,
 * when jammed, a warning beneath that panel. Each panel opens with begin, which pushes the pose,
 * moves to the panel's corner, scales by SCALE and fills the box, and closes with a pose pop. So
 * every drawing call in between uses unscaled panel-local coordinates. switches returns its scaled
 * bottom edge so the warning can be placed under it.
 */
package dev.sytalio.client.cat;

import dev.sytalio.cat.BladeSetting;
import dev.sytalio.common.cat.SnowcatEntity;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The Snowcat driver's overlay — blade setting, bin, loading and groomer switches, jam warning. */
@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
final class CatHud {

    /**
     * Every panel is drawn at this scale, so its on-screen size is its local width and height
     * times 1.5.
     */
    private static final float SCALE = 1.5f;

    private static final int MARGIN = 6, PADDING = 4, ROW = 11, ARROW = 9, BAR = 40, GAP = 16;

    /**
     * ARGB colours; BOX has alpha 0xA0, so the panel backgrounds are translucent.
     */
    private static final int BOX = 0xA0000000, TEXT = 0xFFFFFFFF, DIM = 0xFFA0A0A0, CHOSEN = 0xFFFFE066,
            ON = 0xFF80E880, WARNING = 0xFFFFB040;

    private CatHud() {}

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("snowcat", CatHud::draw);
    }

    private static void draw(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        SnowcatEntity cat = CatClient.driven();
        if (cat == null || mc.f_91066_.f_92062_) return;
        Font font = mc.f_91062_;
        blade(g, font, cat);
        int below = switches(g, font, cat, width);
        if (cat.jammed()) {
            Component warning = text("jammed");
            int w = font.m_92852_(warning) + PADDING * 2;
            // Right-aligned like the switches panel, and half a margin below that panel's scaled
            // bottom edge.
            begin(g, width - MARGIN - w * SCALE, below + MARGIN * 0.5f, w, ROW + PADDING);
            g.m_280430_(font, warning, PADDING, PADDING, WARNING);
            // Pops the pose pushed by begin; without it the next overlay would inherit this
            // translation and scale.
            g.m_280168_().m_85849_();
        }
    }

    private static void blade(GuiGraphics g, Font font, SnowcatEntity cat) {
        Component title = text("blade");
        int w = font.m_92852_(title);
        // The width fits the title and every setting name plus the arrow column.
        for (BladeSetting s : BladeSetting.values()) w = Math.max(w, ARROW + font.m_92852_(name(s)));
        // One row for the title plus one per setting; for example, three settings give 4 * 11 + 8
        // - 2 = 50 local pixels.
        begin(g, MARGIN, MARGIN, w + PADDING * 2, (BladeSetting.values().length + 1) * ROW + PADDING * 2 - 2);
        g.m_280430_(font, title, PADDING, PADDING, TEXT);
        int y = PADDING + ROW;
        for (BladeSetting s : BladeSetting.values()) {
            boolean chosen = s == cat.blade();
            if (chosen) g.m_280488_(font, "\u25B6", PADDING, y, CHOSEN);
            g.m_280430_(font, name(s), PADDING + ARROW, y, chosen ? CHOSEN : DIM);
            y += ROW;
        }
        g.m_280168_().m_85849_();
    }

    /** The bin and the loading and groomer switches; returns the panel's bottom, for the warning below it. */
    private static int switches(GuiGraphics g, Font font, SnowcatEntity cat, int width) {
        int capacity = cat.size().bin();
        // Both the bin and the capacity are shown divided by 8.
        Component bin = Component.m_237110_("hud.sytalio.snowcat.bin", Mth.m_184652_(cat.bin(), 8), capacity / 8);
        Component loading = text("loading");
        Component groomer = text("groomer");
        int names = Math.max(font.m_92852_(loading), font.m_92852_(groomer));
        int state = Math.max(font.m_92852_(text("on")), font.m_92852_(text("off")));
        // Wide enough for a full bin's text beside the bar, or for the widest switch row.
        int full = font.m_92852_(Component.m_237110_("hud.sytalio.snowcat.bin", capacity / 8, capacity / 8));
        // The width is measured with a full bin's text, so it stays the same as the bin fills.
        int w = Math.max(full + PADDING + BAR, names + GAP + state) + PADDING * 2;
        int h = ROW * 3 + PADDING * 2 - 2;
        // Subtracting the scaled width puts the right edge MARGIN from the screen edge; for
        // example, width 400 and w 60 give x = 304, so the box ends at 394.
        begin(g, width - MARGIN - w * SCALE, MARGIN, w, h);
        g.m_280430_(font, bin, PADDING, PADDING, TEXT);
        int x = w - PADDING - BAR;
        // A DIM outline 40 by 7, a dark interior inset by one pixel, then the fill drawn from the
        // left.
        g.m_280509_(x, PADDING, x + BAR, PADDING + 7, DIM);
        g.m_280509_(x + 1, PADDING + 1, x + BAR - 1, PADDING + 6, 0xFF202020);
        // The fill is the inner 38 pixels scaled by bin/capacity; a half-full bin gives about 19.
        int fill = Mth.m_184652_((BAR - 2) * cat.bin(), capacity);
        g.m_280509_(x + 1, PADDING + 1, x + 1 + fill, PADDING + 6, TEXT);
        row(g, font, loading, cat.loading(), PADDING + ROW, names);
        row(g, font, groomer, cat.groomer(), PADDING + ROW * 2, names);
        g.m_280168_().m_85849_();
        // The bottom in screen pixels: h = 39 scales to 58.5, rounded up via m_14167_, plus the
        // margin.
        return MARGIN + Mth.m_14167_(h * SCALE);
    }

    private static void row(GuiGraphics g, Font font, Component name, boolean on, int y, int names) {
        g.m_280430_(font, name, PADDING, y, TEXT);
        // The state column starts after the widest name plus GAP, so the on/off words line up
        // across both rows.
        g.m_280430_(font, text(on ? "on" : "off"), PADDING + names + GAP, y, on ? ON : DIM);
    }

    /**
     * Every call must be matched by a pose pop once the panel is drawn.
     */
    private static void begin(GuiGraphics g, float x, float y, int w, int h) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(SCALE, SCALE, 1);
        g.m_280509_(0, 0, w, h, BOX);
    }

    private static Component name(BladeSetting setting) {
        return text("blade." + setting.name().toLowerCase(Locale.ROOT));
    }

    private static Component text(String key) {
        return Component.m_237115_("hud.sytalio.snowcat." + key);
    }
}
