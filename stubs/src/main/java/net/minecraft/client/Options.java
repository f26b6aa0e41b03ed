// Stand-in for Minecraft's Options: the client's key mappings, view mode, render distance and whether the HUD is hidden.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.KeyConflictContext;

public class Options {
    /** Swaps the items in the main and off hand (F). */
    public final KeyMapping f_92093_ = new KeyMapping("key.swapOffhand", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, 70, "key.categories.inventory");
    /** Uses the held item or the block looked at (right mouse button). */
    public final KeyMapping f_92095_ = new KeyMapping("key.use", KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    /** Attacks or breaks (left mouse button). */
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    /** Every key mapping, the game's own and those registered by mods. */
    public KeyMapping[] f_92059_ = {f_92096_, f_92095_, f_92093_};
    /** The HUD is hidden (F1). */
    public boolean f_92062_;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private int renderDistance = 12;

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /** How far chunks are drawn, in chunks. */
    public int m_193772_() {
        // This stub always returns the fixed 12, while Minecraft's effective distance follows the
        // setting, capped by a server's limit when one is sent.
        return renderDistance;
    }
}
