// Stand-in for Minecraft's SpawnPlacements: where kinds of mobs may spawn.
package net.minecraft.world.entity;

public class SpawnPlacements {
    /** Where a mob spawns: on the ground and so on. */
    public enum Type {
        /**
         * Minecraft also has IN_WATER, IN_LAVA and NO_RESTRICTIONS.
         */
        ON_GROUND
    }
}
