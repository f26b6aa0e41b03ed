// Stand-in for Minecraft's AbstractButton: a widget that is pressed by a click, or by Enter or Space while it has the focus.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractButton extends AbstractWidget {
    /** The sheet the button faces are cut from. */
    private static final ResourceLocation WIDGETS = new ResourceLocation("minecraft", "textures/gui/widgets.png");

    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    /** Enter, Space or keypad Enter press a focused, active, visible button. */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_ || key != 257 && key != 32 && key != 335) return false;
        m_7435_(Minecraft.m_91087_().m_91106_());
        m_5691_();
        return true;
    }

    /** The face (disabled, normal or hovered row of the sheet), then the label. */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only hovering picks the bright row here, while Minecraft's button also lights up while
        // it has the focus.
        int row = !f_93623_ ? 0 : f_93622_ ? 2 : 1;
        graphics.m_280411_(WIDGETS, m_252754_(), m_252907_(), m_5711_(), m_93694_(), 0.0F, 46 + row * 20,
                m_5711_(), m_93694_(), 256, 256);
        // The label colour is always opaque here, while Minecraft puts the widget's alpha into the
        // top byte of the colour.
        m_280139_(graphics, Minecraft.m_91087_().f_91062_, (f_93623_ ? 0xFFFFFF : 0xA0A0A0) | 0xFF000000);
    }

    /** The label, centred on the button. */
    public void m_280139_(GuiGraphics graphics, Font font, int color) {
        graphics.m_280653_(font, m_6035_(), m_252754_() + m_5711_() / 2, m_252907_() + (m_93694_() - 8) / 2, color);
    }
}
