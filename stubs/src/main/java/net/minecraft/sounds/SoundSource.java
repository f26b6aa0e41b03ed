// Stand-in for Minecraft's SoundSource: the volume slider a sound belongs to.
package net.minecraft.sounds;

import java.util.Locale;

public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE;

    /** The lower-case name, e.g. "blocks". */
    public String m_12676_() {
        return name().toLowerCase(Locale.ROOT);
    }
}
