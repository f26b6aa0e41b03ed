// Stand-in for Minecraft's SoundManager: keeps the sounds the client was asked to play, in order; nothing is heard.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    private final List<SimpleSoundInstance> played = new ArrayList<>();

    public void m_120367_(SimpleSoundInstance sound) {
        played.add(sound);
    }

    /** Every sound played so far. */
    public List<SimpleSoundInstance> played() {
        return played;
    }
}
