// Stand-in for Minecraft's PathComputationType: the way a mob's path goes, over land, through water or air.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
