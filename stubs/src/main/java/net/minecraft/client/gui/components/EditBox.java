// Stand-in for Minecraft's EditBox: a one-line text field with its value, cursor, length limit, filter, hint and a responder told of every change.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Predicate<String> filter = Objects::nonNull;
    @Nullable
    private Consumer<String> responder;
    @Nullable
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** Sets the longest value allowed, cutting the value down to it. */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, value.length());
            changed();
        }
    }

    /** Replaces the value, unless the filter refuses it; the cursor goes to the end. */
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public String m_94155_() {
        return value;
    }

    /** Only values the filter accepts are taken. */
    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    /** Told the new value on every change. */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** Shown greyed while the box is empty and not focused. */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private boolean takesInput() {
        return f_93624_ && f_93623_ && m_93696_();
    }

    /** Backspace, Delete, the arrows, Home and End edit a focused box and move its cursor. */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // This stub ignores modifiers and has no selection or clipboard; Minecraft's box also
        // selects with Shift, moves by words with Ctrl and copies, cuts and pastes. Typed
        // characters are never inserted here, while Minecraft's box inserts them through its
        // character input. This check also needs the widget to be active, where Minecraft's box
        // asks whether it is editable.
        if (!takesInput()) return false;
        switch (key) {
            case 259 -> {
                if (cursor > 0) remove(value.offsetByCodePoints(cursor, -1), cursor);
            }
            case 261 -> {
                if (cursor < value.length()) remove(cursor, value.offsetByCodePoints(cursor, 1));
            }
            case 263 -> cursor = cursor > 0 ? value.offsetByCodePoints(cursor, -1) : 0;
            case 262 -> cursor = cursor < value.length() ? value.offsetByCodePoints(cursor, 1) : cursor;
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    private void remove(int from, int to) {
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursor = from;
        changed();
    }

    /** A click puts the cursor at the character under the mouse. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // The cursor position here is measured from the box's left edge only; Minecraft's box also
        // adds the part of the value scrolled out of view.
        cursor = font.m_92834_(value, (int) Math.floor(mouseX) - m_252754_() - 4).length();
    }

    /** Text fields make no click sound. */
    @Override
    public void m_7435_(net.minecraft.client.sounds.SoundManager sounds) {
    }

    /** A frame, then the value, or the hint while empty and unfocused. */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        graphics.m_280509_(x - 1, y - 1, x + m_5711_() + 1, y + m_93694_() + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280509_(x, y, x + m_5711_(), y + m_93694_(), 0xFF000000);
        int textY = y + (m_93694_() - 8) / 2;
        if (value.isEmpty() && hint != null && !m_93696_()) {
            graphics.m_280614_(font, hint, x + 4, textY, 0xFF707070, true);
        } else {
            // Only the start of the value that fits is drawn here, with no cursor; Minecraft's box
            // scrolls the text to keep the cursor in view and draws the blinking cursor and the
            // selection.
            graphics.m_280056_(font, font.m_92834_(value, m_5711_() - 8), x + 4, textY, 0xFFE0E0E0, true);
        }
    }
}
