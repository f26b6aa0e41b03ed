// Stand-in for Minecraft's SimpleSoundInstance: one sound to play, with its source, volume and pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance {
    private final SoundEvent sound;
    private final SoundSource source;
    private final float volume;
    private final float pitch;

    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch) {
        this.sound = sound;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** A menu sound, such as a button click: heard at a quarter volume everywhere, not from a place. */
    public static SimpleSoundInstance m_263171_(SoundEvent sound, float pitch) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER, 0.25F, pitch);
    }

    public SoundEvent sound() {
        return sound;
    }

    public SoundSource source() {
        return source;
    }

    public float volume() {
        return volume;
    }

    public float pitch() {
        return pitch;
    }
}
