// Stand-in for Minecraft's KeyMapping: a named key with a held state and a count of queued presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private final String name;
    private final IKeyConflictContext conflictContext;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode,
            String category) {
        this.name = name;
        this.conflictContext = conflictContext;
    }

    public String m_90860_() {
        return name;
    }

    /** Presses or releases the key; each press queues one click. */
    public void m_7249_(boolean down) {
        // This stub counts the press here, while Minecraft's setter only sets the held state and
        // counts presses where the key input arrives.
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    /** Held down, while its conflict context is active. */
    public boolean m_90857_() {
        return down && conflictContext.isActive();
    }

    /** Takes one queued press; false when none is left. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
