// Stand-in for Minecraft's SlabType: a slab in the top half, the bottom half, or both (a double slab).
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    TOP,
    BOTTOM,
    DOUBLE
}
