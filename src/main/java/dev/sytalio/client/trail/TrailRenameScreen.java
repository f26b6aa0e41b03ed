/*
 * Edits a trail name in a box prefilled with the current name, with save and cancel buttons.
 * Typing is limited to SignName.LIMIT code points, and save is enabled only while MapNames.valid
 * accepts the text. Saving passes the box text to the callback, and both buttons then return to
 * the parent screen.
 */
package dev.sytalio.client.trail;

import dev.sytalio.sign.SignName;
import dev.sytalio.trail.MapNames;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Renames a trail; saving is only enabled while the name is valid. */
final class TrailRenameScreen extends Screen {

    private final Screen parent;
    private final String current;
    private final Consumer<String> done;

    private EditBox box;
    private Button save;

    TrailRenameScreen(Screen parent, String current, Consumer<String> done) {
        super(Component.m_237115_("screen.sytalio.trailmap.rename"));
        this.parent = parent;
        this.current = current;
        this.done = done;
    }

    @Override
    protected void m_7856_() {
        int left = this.f_96543_ / 2 - 100;
        box = new EditBox(f_96547_, left, this.f_96544_ / 2 - 20, 200, 18,
                Component.m_237115_("screen.sytalio.trail.name"));
        // the limit is 24 code points; the 48 chars leave room for surrogate pairs
        box.m_94199_(48);
        // The value is set before the responder is attached, because the responder uses save,
        // which does not exist yet.
        box.m_94144_(current);
        // Counts code points, so a surrogate pair counts as one character against the limit.
        box.m_94153_(s -> s.codePointCount(0, s.length()) <= SignName.LIMIT);
        box.m_94151_(s -> save.f_93623_ = MapNames.valid(s).isPresent());
        this.m_142416_(box);
        // Focused so typing goes straight into the box.
        this.m_264313_(box);

        save = this.m_142416_(Button.m_253074_(Component.m_237115_("screen.sytalio.trail.save_name"), b -> {
            done.accept(box.m_94155_());
            m_7379_();
        }).m_252987_(left, this.f_96544_ / 2 + 6, 98, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.sytalio.trail.cancel"), b -> m_7379_())
                .m_252987_(left + 102, this.f_96544_ / 2 + 6, 98, 20).m_253136_());
        // The responder only runs on later edits, so the state for the prefilled name is set here.
        save.f_93623_ = MapNames.valid(box.m_94155_()).isPresent();
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(gfx);
        // Title sits 20 above the box.
        gfx.m_280653_(f_96547_, f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 40, 0xFFFFFF);
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }
}
