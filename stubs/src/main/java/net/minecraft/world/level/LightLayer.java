// Stand-in for Minecraft's LightLayer: which light a level is asked for.
package net.minecraft.world.level;

/**
 * Minecraft also has SKY; only BLOCK exists here.
 */
public enum LightLayer {
    /** Light given off by blocks such as torches. */
    BLOCK
}
