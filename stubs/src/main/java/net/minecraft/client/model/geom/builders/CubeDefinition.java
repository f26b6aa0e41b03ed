// Stand-in for Minecraft's CubeDefinition: one box of a part definition, with its texture offset, before baking.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

final class CubeDefinition {
    private final int u, v;
    private final float x, y, z, width, height, depth;
    private final CubeDeformation grow;

    CubeDefinition(int u, int v, float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        this.u = u;
        this.v = v;
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.grow = grow;
    }

    ModelPart.Cube bake(int textureWidth, int textureHeight) {
        return new ModelPart.Cube(u, v, x, y, z, width, height, depth, grow.growX, grow.growY, grow.growZ,
                textureWidth, textureHeight);
    }
}
