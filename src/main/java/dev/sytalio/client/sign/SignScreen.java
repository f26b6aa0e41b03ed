/*
 * Edits a placed trail sign on the client, starting from the rating, arrow and name carried by a
 * SignScreenPacket. Each press of a rating or arrow button, and each change to the text field,
 * updates the screen's own fields. The preview and the outlines around the chosen buttons are
 * redrawn from those fields every frame. The result goes to the server as one SignEditPacket,
 * keyed by the packet's position and board.
 */
package dev.sytalio.client.sign;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.sign.SignEditPacket;
import dev.sytalio.net.sign.SignScreenPacket;
import dev.sytalio.sign.Rating;
import dev.sytalio.sign.SignLayout;
import dev.sytalio.sign.SignName;
import dev.sytalio.sign.TrailArrow;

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
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Sign editor: a preview of the board, the rating and arrow choices, and the name; the edit is sent on close. */
public final class SignScreen extends Screen {
    /** A sign pixel painted as six screen pixels. */
    private static final int ZOOM = 6;

    /** The edge drawn around the chosen rating and arrow. */
    private static final int OUTLINE = 0xFFFFD040;

    /**
     * The packet the screen was opened with; only its position and board are read after
     * construction, to match reopen requests and to address the edit.
     */
    private final SignScreenPacket shown;
    private Rating rating;
    private TrailArrow arrow;
    private String name;
    private final Map<Rating, Button> ratings = new EnumMap<>(Rating.class);
    private final Map<TrailArrow, Button> arrows = new EnumMap<>(TrailArrow.class);

    private SignScreen(SignScreenPacket shown) {
        super(Component.m_237115_("screen.sytalio.sign.title"));
        this.shown = shown;
        this.rating = shown.rating();
        this.arrow = shown.arrow();
        this.name = shown.name();
    }

    /** Opens the editor unless it is already open for the same sign. */
    public static void accept(SignScreenPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        // The new screen copies its starting values from the packet, so replacing an editor that
        // is already open for the same position and board would throw away unsent choices.
        if (mc.f_91080_ instanceof SignScreen open && open.shown.pos().equals(msg.pos()) && open.shown.board() == msg.board()) return;
        mc.m_91152_(new SignScreen(msg));
    }

    /** Top of the stack, one place so the ratings, the arrows, and the field never disagree. */
    private int top() {
        // Half the screen height less 97 puts the block from the title down to the done button,
        // 188 pixels, roughly in the vertical middle.
        return this.f_96544_ / 2 - 97;
    }

    @Override
    protected void m_7856_() {
        // The two calls split Rating by park(), false then true, so every rating gets exactly one
        // button and ratings.get(rating) in the render method always finds one.
        addRatings(false, top() + 66);
        addRatings(true, top() + 90);
        int x = this.f_96543_ / 2 - 100;
        // Arrow buttons are 30 wide with a stride of 34, starting 100 left of centre, one per
        // TrailArrow value, so arrows.get(arrow) always finds a button.
        for (TrailArrow choice : TrailArrow.values()) {
            arrows.put(choice, m_142416_(new Choice(x, top() + 114, 30,
                    Component.m_237115_("screen.sytalio.sign.arrow." + choice.id()), pressed -> arrow = choice) {
                @Override
                public void m_280139_(GuiGraphics graphics, Font font, int color) {
                    // NONE keeps its text label because there is no arrow to draw for it; the
                    // others draw the arrow texture 14 pixels square, centred on the button and
                    // turned.
                    if (choice == TrailArrow.NONE) {
                        super.m_280139_(graphics, font, color);
                    } else {
                        turnedArrow(graphics, choice, m_252754_() + m_5711_() / 2F, m_252907_() + 10, 14);
                    }
                }
            }));
            x += 34;
        }
        EditBox box = new EditBox(this.f_96547_, this.f_96543_ / 2 - 100, top() + 140, 200, 20,
                Component.m_237115_("screen.sytalio.sign.name"));
        box.m_94199_(48);
        // Code points are counted rather than chars, so a character outside the basic plane counts
        // once against SignName.LIMIT.
        box.m_94153_(text -> text.codePointCount(0, text.length()) <= SignName.LIMIT);
        box.m_257771_(Component.m_237115_("screen.sytalio.sign.name_hint"));
        box.m_94144_(name);
        box.m_94151_(text -> name = text);
        m_142416_(box);
        m_142416_(Button.m_253074_(CommonComponents.f_130655_, pressed -> m_7379_())
                .m_252987_(this.f_96543_ / 2 - 50, top() + 168, 100, 20).m_253136_());
        m_264313_(ratings.get(rating));
    }

    /** One centred row of rating buttons, either the trail ratings or the park ones. */
    private void addRatings(boolean parks, int y) {
        // The row keeps the order of Rating.values().
        List<Rating> row = Arrays.stream(Rating.values()).filter(r -> r.park() == parks).toList();
        // Buttons are 38 wide with 4 between them, so a row of n is n * 42 - 4 wide; five ratings
        // give 206, starting 103 left of centre.
        int x = this.f_96543_ / 2 - (row.size() * 42 - 4) / 2;
        for (Rating choice : row) {
            ratings.put(choice, m_142416_(new Choice(x, y, 38,
                    Component.m_237115_("screen.sytalio.sign.rating." + choice.id()), pressed -> rating = choice) {
                @Override
                public void m_280139_(GuiGraphics graphics, Font font, int color) {
                    // Scales the symbol to 14 pixels tall while keeping its proportions: a symbol
                    // twice as wide as SignLayout.SYMBOL_HEIGHT gets 28.
                    int wide = Math.round(14F * choice.symbolWidth() / SignLayout.SYMBOL_HEIGHT);
                    picture(graphics, TrailSignRenderer.symbol(choice), m_252754_() + (m_5711_() - wide) / 2, m_252907_() + 3, wide, 14);
                }
            }));
            x += 42;
        }
    }

    /** A button of the standard height whose label callers may replace with a picture. */
    private static class Choice extends Button {
        Choice(int x, int y, int wide, Component label, OnPress pressed) {
            super(x, y, wide, 20, label, pressed, f_252438_);
        }
    }

    /** Draws a whole texture at the given size with blending. */
    private static void picture(GuiGraphics graphics, ResourceLocation texture, int x, int y, int wide, int tall) {
        RenderSystem.enableBlend();
        // Region size and texture size are both given as the drawn size, so the full texture is
        // stretched onto the rectangle.
        graphics.m_280411_(texture, x, y, wide, tall, 0F, 0F, wide, tall, wide, tall);
        RenderSystem.disableBlend();
    }

    /** The arrow texture centred on a point and turned by the arrow's angle. */
    private static void turnedArrow(GuiGraphics graphics, TrailArrow arrow, float middleX, float middleY, int size) {
        // Moves to the centre, rotates there, then shifts back by half the size so the texture
        // turns about its own middle; with size 14 the shift is 7 each way. The pop restores the
        // stack for later drawing.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(middleX, middleY, 0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(arrow.degrees()));
        graphics.m_280168_().m_252880_(-size / 2F, -size / 2F, 0F);
        picture(graphics, TrailSignRenderer.ARROW, 0, 0, size, size);
        graphics.m_280168_().m_85849_();
    }

    /** The board laid out by {@link SignLayout} as the placed sign will be, scaled by ZOOM. */
    private void preview(GuiGraphics graphics, int left, int top) {
        // 144 by 48 is a 24 by 8 sign-pixel board at ZOOM 6, so the middle line at top + 24 is
        // half the board's height.
        picture(graphics, TrailSignRenderer.BOARD, left, top, 144, 48);
        // The preview uses the cleaned name, the same text the edit sends, so it matches the
        // placed sign.
        String printed = SignName.clean(name);
        int textWidth = f_96547_.m_92895_(printed);
        SignLayout layout = SignLayout.of(rating, arrow, textWidth);
        float middle = top + 24F;
        int tall = Math.round(SignLayout.SYMBOL_HEIGHT * ZOOM);
        picture(graphics, TrailSignRenderer.symbol(rating), left + Math.round(layout.symbolX() * ZOOM), Math.round(middle - tall / 2F),
                Math.round(rating.symbolWidth() * ZOOM), tall);
        if (arrow != TrailArrow.NONE) turnedArrow(graphics, arrow,
                left + (layout.arrowX() + 2.25F) * ZOOM, middle,
                tall);
        if (textWidth > 0) {
            // Text scale from the layout is in sign pixels per font pixel; multiplying by ZOOM
            // turns it into screen pixels.
            float scale = layout.textScale() * ZOOM;
            graphics.m_280168_().m_85836_();
            // Text is drawn from its top-left corner, so it is raised 3.5 units times the scale
            // above the middle line.
            graphics.m_280168_().m_252880_(left + layout.nameX() * ZOOM, middle - 3.5F * scale, 0F);
            graphics.m_280168_().m_85841_(scale, scale, 1F);
            graphics.m_280056_(f_96547_, printed, 0, 0, TrailSignRenderer.INK, false);
            graphics.m_280168_().m_85849_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // Draws the title, then the preview, then the widgets.
        graphics.m_280653_(f_96547_, f_96539_, this.f_96543_ / 2, top(), 0xFFFFFF);
        preview(graphics, this.f_96543_ / 2 - 72, top() + 12);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Drawn after the widgets so the outlines sit on top of the chosen buttons.
        for (Button chosen : new Button[] { ratings.get(rating), arrows.get(arrow) }) {
            graphics.m_280637_(chosen.m_252754_() - 1, chosen.m_252907_() - 1, chosen.m_5711_() + 2, chosen.m_93694_() + 2, OUTLINE);
        }
    }

    @Override
    public void m_7861_() {
        if (f_96541_ != null && f_96541_.m_91403_() != null) {
            // The name is cleaned again here, the same way as in the preview.
            SkiNetwork.sendToServer(new SignEditPacket(shown.pos(), shown.board(), rating, arrow, SignName.clean(name)));
        }
    }

    /** The game keeps running while the editor is open. */
    @Override
    public boolean m_7043_() {
        return false;
    }
}
