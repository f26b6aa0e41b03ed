// Stand-in for Minecraft's Biome: a climate with a temperature and whether anything falls from the sky there.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    /** Below this temperature what falls is snow. */
    private static final float FREEZING = 0.15F;

    private final float temperature;
    private final boolean hasPrecipitation;

    public Biome(float temperature, boolean hasPrecipitation) {
        this.temperature = temperature;
        this.hasPrecipitation = hasPrecipitation;
    }

    /** What falls at the position when it rains: nothing, rain, or snow where it is cold enough. */
    public Precipitation m_264600_(BlockPos pos) {
        if (!hasPrecipitation) return Precipitation.NONE;
        // Position is ignored; Minecraft's temperature falls with height, so high ground can snow.
        return temperature < FREEZING ? Precipitation.SNOW : Precipitation.RAIN;
    }

    /** What falls from the sky. */
    public enum Precipitation {
        NONE, RAIN, SNOW
    }
}
