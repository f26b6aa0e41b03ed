// Stand-in for Minecraft's Half: whether a stair sits in the top or the bottom half of its block.
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP,
    BOTTOM
}
