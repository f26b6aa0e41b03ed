// Stand-in for Minecraft's SoundType: the sounds of a kind of block; the stand-in keeps the placing sound.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    /** WOOD. */
    public static final SoundType f_56736_ = new SoundType("wood");
    /** GRASS. */
    public static final SoundType f_56740_ = new SoundType("grass");
    /** METAL. */
    public static final SoundType f_56743_ = new SoundType("metal");
    /** WOOL. */
    public static final SoundType f_56745_ = new SoundType("wool");
    /** SNOW. */
    public static final SoundType f_56747_ = new SoundType("snow");

    private final SoundEvent placeSound;

    private SoundType(String material) {
        this.placeSound = SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + material + ".place"));
    }

    public SoundEvent m_56777_() {
        return placeSound;
    }
}
