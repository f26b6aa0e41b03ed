// Stand-in for Minecraft's AbstractSelectionList: a scrolling column of equal rows, one of them selected; clicks go to the row under the mouse.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>>
        extends AbstractContainerEventHandler implements Renderable {
    protected final int f_93387_;
    protected int f_93388_;
    protected int f_93389_;
    protected int f_93390_;
    protected int f_93391_;
    protected int f_93392_;
    protected int f_93393_;
    private final List<E> entries = new ArrayList<>();
    @Nullable
    private E selected;
    private double scroll;
    private boolean renderBackground = true;
    private boolean renderTopAndBottom = true;

    /** A list across the whole width, from y0 down to y1, with rows itemHeight apart. */
    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.f_93388_ = width;
        this.f_93389_ = height;
        this.f_93390_ = y0;
        this.f_93391_ = y1;
        this.f_93387_ = itemHeight;
        this.f_93393_ = 0;
        this.f_93392_ = width;
    }

    public void m_93488_(boolean renderBackground) {
        this.renderBackground = renderBackground;
    }

    public void m_93496_(boolean renderTopAndBottom) {
        this.renderTopAndBottom = renderTopAndBottom;
    }

    /** Moves the list so its left edge is at x. */
    public void m_93507_(int x) {
        this.f_93393_ = x;
        this.f_93392_ = x + f_93388_;
    }

    /** The rows, in order. */
    @Override
    public List<E> m_6702_() {
        return entries;
    }

    /** Adds a row at the end; returns its index. */
    protected int m_7085_(E entry) {
        entries.add(entry);
        entry.f_93521_ = this;
        return entries.size() - 1;
    }

    /** Removes every row and the selection. */
    protected void m_93516_() {
        entries.clear();
        selected = null;
    }

    public void m_6987_(@Nullable E entry) {
        this.selected = entry;
    }

    @Nullable
    public E m_93511_() {
        return selected;
    }

    public int m_5759_() {
        return 220;
    }

    protected int m_5756_() {
        return f_93388_ / 2 + 124;
    }

    /** Left edge of the rows. */
    public int m_93485_() {
        return f_93393_ + f_93388_ / 2 - m_5759_() / 2 + 2;
    }

    /** Top of the row at the index, as scrolled. */
    protected int m_7610_(int index) {
        return f_93390_ + 4 - (int) scroll + index * f_93387_;
    }

    /** Scrolls, kept between the top and the point where the last row reaches the bottom. */
    public void m_93410_(double amount) {
        int max = Math.max(0, entries.size() * f_93387_ - (f_93391_ - f_93390_ - 4));
        scroll = Math.max(0, Math.min(max, amount));
    }

    /** The row under the point, if any. */
    @Nullable
    protected E m_93412_(double x, double y) {
        int half = m_5759_() / 2;
        int centre = f_93393_ + f_93388_ / 2;
        int fromTop = (int) Math.floor(y - f_93390_) + (int) scroll - 4;
        int index = fromTop / f_93387_;
        return x < m_5756_() && x >= centre - half && x <= centre + half && fromTop >= 0 && index >= 0
                && index < entries.size() ? entries.get(index) : null;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return mouseY >= f_93390_ && mouseY <= f_93391_ && mouseX >= f_93393_ && mouseX <= f_93392_;
    }

    /** A click on a row that takes it focuses the row; a left click elsewhere in the list is taken too. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!m_5953_(mouseX, mouseY)) return false;
        E entry = m_93412_(mouseX, mouseY);
        if (entry != null) {
            if (entry.m_6375_(mouseX, mouseY, button)) {
                m_7522_(entry);
                m_7897_(true);
                return true;
            }
            return false;
        }
        return button == 0;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        m_93410_(scroll - delta * f_93387_ / 2.0);
        return true;
    }

    /** The visible rows, the selected one outlined, clipped to the list. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background here is a flat fill; Minecraft's list tiles the dirt texture under the
        // rows, tinted to the same dark grey.
        if (renderBackground) graphics.m_280509_(f_93393_, f_93390_, f_93392_, f_93391_, 0xFF202020);
        E hovered = m_5953_(mouseX, mouseY) ? m_93412_(mouseX, mouseY) : null;
        graphics.m_280588_(f_93393_, f_93390_, f_93392_, f_93391_);
        int left = m_93485_();
        int width = m_5759_();
        for (int i = 0; i < entries.size(); i++) {
            int top = m_7610_(i);
            if (top + f_93387_ < f_93390_ || top > f_93391_) continue;
            E entry = entries.get(i);
            int height = f_93387_ - 4;
            if (entry == selected) {
                // The outline here is always grey; Minecraft's list draws it white while the list
                // itself has the focus.
                graphics.m_280509_(left - 2, top - 2, left + width - 2, top + height + 2, 0xFF808080);
                graphics.m_280509_(left - 1, top - 1, left + width - 3, top + height + 1, 0xFF000000);
            }
            entry.m_6311_(graphics, i, top, left, width, height, mouseX, mouseY, entry == hovered, partialTick);
        }
        // This stub draws no scrollbar, and a click never grabs one; Minecraft's list draws and
        // drags a scrollbar beside the rows whenever they are taller than the list.
        graphics.m_280618_();
        // These bands are flat fills here; Minecraft's list covers them with the dirt texture and
        // draws shaded edges where the rows meet them.
        if (renderTopAndBottom) {
            graphics.m_280509_(f_93393_, 0, f_93392_, f_93390_, 0xFF404040);
            graphics.m_280509_(f_93393_, f_93391_, f_93392_, f_93389_, 0xFF404040);
        }
    }

    /** One row of a list. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        /** The list the row was added to. */
        protected AbstractSelectionList<E> f_93521_;

        public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick);

        @Override
        public boolean m_5953_(double mouseX, double mouseY) {
            return f_93521_ != null && Objects.equals(f_93521_.m_93412_(mouseX, mouseY), this);
        }
    }
}
