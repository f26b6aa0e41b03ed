// Stand-in for Minecraft's KeyMapping: a named key with a held state and a count of queued presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private final IKeyConflictContext conflictContext;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode,
            String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.defaultKey = type.m_84895_(keyCode);
        this.category = category;
    }

    public String m_90860_() {
        return name;
    }

    public InputConstants.Key m_90861_() {
        return defaultKey;
    }

    public String m_90858_() {
        return category;
    }

    public IKeyConflictContext getKeyConflictContext() {
        return conflictContext;
    }

    /** Presses or releases the key; each press queues one click. */
    public void m_7249_(boolean down) {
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
