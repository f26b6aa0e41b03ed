/*
 * Shows a screen with one button per rating, each drawn with its sign symbol instead of a text
 * label, plus a cancel button. Non-park ratings are laid out in a grid four to a row, and park
 * ratings sit in one centred row below it. Pressing a rating passes it to the callback only when
 * it differs from the current one, then returns to the parent screen. Layout fills the ratings
 * map, and rendering reads that map to outline the current rating's button, so layout must run
 * before the first render.
 */
package dev.sytalio.client.trail;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sytalio.client.sign.TrailSignRenderer;
import dev.sytalio.sign.Rating;
import dev.sytalio.sign.SignLayout;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The rating editor: each rating is shown with the symbol its trail signs use. */
final class TrailRateScreen extends Screen {

    /** The outline drawn around the current rating. */
    private static final int OUTLINE = 0xFFFFD43B;

    /**
     * Shown again whenever this screen closes, whether by a choice or by cancel.
     */
    private final Screen parent;
    private final Rating current;
    private final Consumer<Rating> done;

    /**
     * Filled by add during layout; render looks up the current rating's button here to outline it.
     */
    private final Map<Rating, Button> ratings = new EnumMap<>(Rating.class);

    TrailRateScreen(Screen parent, String trailName, Rating current, Consumer<Rating> done) {
        super(Component.m_237110_("screen.sytalio.trailmap.rate_title", trailName));
        this.parent = parent;
        this.current = current;
        this.done = done;
    }

    @Override
    protected void m_7856_() {
        // The title is drawn 12 above this top, so render must keep the same 46 offset.
        int top = this.f_96544_ / 2 - 46;
        int left = this.f_96543_ / 2 - 70;
        List<Rating> trails = Arrays.stream(Rating.values()).filter(r -> !r.park()).toList();
        // Columns are 35 apart for 33-wide buttons, and rows 22 apart for 20-tall ones, leaving
        // 2-pixel gaps; the sixth trail (i = 5) lands in column 1, row 1.
        for (int i = 0; i < trails.size(); i++) {
            add(trails.get(i), left + (i % 4) * 35, top + 6 + (i / 4) * 22, 33);
        }
        List<Rating> parks = Arrays.stream(Rating.values()).filter(Rating::park).toList();
        // Row width is n buttons of 44 plus 2-pixel gaps, without a trailing gap; three parks give
        // 136, starting 68 left of centre.
        int parkLeft = this.f_96543_ / 2 - (parks.size() * 46 - 2) / 2;
        for (int i = 0; i < parks.size(); i++) {
            add(parks.get(i), parkLeft + i * 46, top + 54, 44);
        }
        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.sytalio.trail.cancel"), b -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 - 40, top + 82, 80, 20).m_253136_());
    }

    /**
     * Creates the button and records it in the ratings map in one step, so every button made here
     * can be found by its rating.
     */
    private void add(Rating choice, int x, int y, int wide) {
        ratings.put(choice, this.m_142416_(new Choice(x, y, wide,
                Component.m_237115_("screen.sytalio.sign.rating." + choice.id()), b -> {
            if (choice != current) {
                done.accept(choice);   // the same rating said twice changes nothing, so nothing is said
            }
            // Closes in both cases, so pressing the current rating just leaves the screen.
            m_7379_();
        }) {
            @Override
            public void m_280139_(GuiGraphics gfx, Font font, int color) {
                int tall = 14;                                 // widths are relative to a symbol 4.5 tall
                // Scales the rating's width to a 14-tall symbol, capped so at least 2 pixels
                // remain on each side; a width equal to SYMBOL_HEIGHT gives 14.
                int symbol = Math.min(Math.round(tall * choice.symbolWidth() / SignLayout.SYMBOL_HEIGHT), this.m_5711_() - 4);
                // Blending lets the symbol's transparent parts show the button behind them; it is
                // switched off again so later drawing is unaffected.
                RenderSystem.enableBlend();
                // Centred horizontally, 3 pixels below the button top; the region and texture
                // sizes equal the drawn size, so the whole image is drawn at that size.
                gfx.m_280411_(TrailSignRenderer.symbol(choice), this.m_252754_() + (this.m_5711_() - symbol) / 2,
                        this.m_252907_() + 3, symbol, tall, 0.0F, 0.0F, symbol, tall, symbol, tall);
                RenderSystem.disableBlend();
            }
        }));
    }

    /** Exposes the button constructor so each rating can draw its symbol in place of its label. */
    private static class Choice extends Button {
        Choice(int x, int y, int wide, Component label, OnPress pressed) {
            // Height is fixed at 20 to match the 22-pixel row spacing used in layout.
            super(x, y, wide, 20, label, pressed, f_252438_);
        }
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(gfx);
        gfx.m_280653_(f_96547_, f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 46 - 12, 0xFFFFFF);
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
        // Drawn after the buttons so the outline, one pixel larger on each side, sits on top of
        // them.
        Button chosen = ratings.get(current);
        gfx.m_280637_(chosen.m_252754_() - 1, chosen.m_252907_() - 1, chosen.m_5711_() + 2, chosen.m_93694_() + 2, OUTLINE);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }
}
