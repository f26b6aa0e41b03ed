// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Only seven sounds, unlike Minecraft's SoundEvents, which holds and registers every vanilla
 * sound.
 */
public class SoundEvents {
    public static final SoundEvent f_11778_ = of("item.bucket.empty");
    public static final SoundEvent f_11937_ = of("block.fire.extinguish");
    public static final SoundEvent f_12443_ = of("block.stone_button.click_off");
    public static final SoundEvent f_12444_ = of("block.stone_button.click_on");
    public static final SoundEvent f_12490_ = of("ui.button.click");
    public static final SoundEvent f_12642_ = of("block.wool.place");
    public static final SoundEvent f_144133_ = of("item.dye.use");

    private static SoundEvent of(String path) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", path));
    }
}
