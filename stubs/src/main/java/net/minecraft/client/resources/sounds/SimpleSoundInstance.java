// Stand-in for Minecraft's SimpleSoundInstance: one sound to play; the stand-in plays none.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance {
    /** A menu sound, such as a button click: heard at a quarter volume everywhere, not from a place. */
    public static SimpleSoundInstance m_263171_(SoundEvent sound, float pitch) {
        // Drops both arguments, which Minecraft keeps.
        return new SimpleSoundInstance();
    }
}
