// Stand-in for Minecraft's ConfirmScreen: a question with Yes and No buttons that hands the answer to its callback.
package net.minecraft.client.gui.screens;

import java.util.List;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class ConfirmScreen extends Screen {
    private final Component message;
    protected final BooleanConsumer f_95649_;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.f_95649_ = callback;
        this.message = message;
    }

    @Override
    protected void m_7856_() {
        // The button row sits at a fixed height, unlike Minecraft, which pushes it below a long
        // message while keeping it on screen.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.yes"), b -> f_95649_.accept(true))
                .m_252987_(f_96543_ / 2 - 155, f_96544_ / 6 + 96, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.no"), b -> f_95649_.accept(false))
                .m_252987_(f_96543_ / 2 + 5, f_96544_ / 6 + 96, 150, 20).m_253136_());
    }

    /** The title, the message wrapped under it, then the buttons. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 70, 0xFFFFFF);
        List<FormattedCharSequence> lines = f_96547_.m_92923_(message, f_96543_ - 50);
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            graphics.m_280649_(f_96547_, line, f_96543_ / 2 - f_96547_.m_92895_(line.text()) / 2, 90 + i * 9, 0xFFFFFF,
                    true);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** Escape answers no. */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 256) {
            f_95649_.accept(false);
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }
}
