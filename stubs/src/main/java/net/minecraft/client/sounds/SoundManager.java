// Stand-in for Minecraft's SoundManager: takes the sounds the client is asked to play; nothing is heard.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    /**
     * Plays nothing, unlike Minecraft.
     */
    public void m_120367_(SimpleSoundInstance sound) {
    }
}
