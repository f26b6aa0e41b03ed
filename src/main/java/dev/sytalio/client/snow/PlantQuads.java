/*
 * Gathers the quads of a plant's own baked model so the plant can be drawn under snow, shifted by
 * the offset its block state gives for its position. of asks the model for each side's quads and
 * for the unsided ones, and passes every quad through moved. moved copies the vertex data before
 * shifting it, so the model's own arrays stay untouched.
 */
package dev.sytalio.client.snow;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

/**
 * The plant under snow, drawn from the quads of the plant's own model, moved by the plant's offset.
 * The moved vertices are a copy, so the shared model is never touched.
 */
final class PlantQuads {

    record Plant(BlockState state, Vec3 offset) {
        static Plant of(BlockGetter level, BlockPos pos, BlockState state) {
            // The state's own offset at this position, so the copy lands where the plant itself
            // would be drawn.
            return new Plant(state, state.m_60824_(level, pos));
        }
    }

    private PlantQuads() {
    }

    static List<BakedQuad> of(Plant plant, RenderType type, RandomSource random) {
        BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(plant.state());
        List<BakedQuad> quads = new ArrayList<>();
        List<Direction> faces = new ArrayList<>(List.of(Direction.values()));
        // A null side asks the model for the quads tied to no face, fetched after the six real
        // sides.
        faces.add(null);
        for (Direction face : faces) {
            for (BakedQuad quad : model.getQuads(plant.state(), face, random, ModelData.EMPTY, type)) {
                quads.add(moved(quad, plant.offset()));
            }
        }
        return quads;
    }

    private static BakedQuad moved(BakedQuad quad, Vec3 by) {
        // A zero offset hands back the shared quad itself, uncopied.
        if (by.equals(Vec3.f_82478_)) return quad;
        // Each vertex is eight integers; only its first three, the position floats, move.
        int[] vertices = quad.m_111303_().clone();
        for (int v = 0; v < 4; v++) {
            // Vertex v starts at int 8v, so its x, y and z are at 8v, 8v+1 and 8v+2; vertex 2, for
            // example, moves ints 16 to 18.
            int p = v * 8;
            vertices[p] = Float.floatToRawIntBits(Float.intBitsToFloat(vertices[p]) + (float) by.f_82479_);
            vertices[p + 1] = Float.floatToRawIntBits(Float.intBitsToFloat(vertices[p + 1]) + (float) by.f_82480_);
            vertices[p + 2] = Float.floatToRawIntBits(Float.intBitsToFloat(vertices[p + 2]) + (float) by.f_82481_);
        }
        // Tint index, side, sprite, shading and ambient occlusion carry over unchanged from the
        // source quad.
        return new BakedQuad(vertices, quad.m_111305_(), quad.m_111306_(), quad.m_173410_(),
                quad.m_111307_(), quad.hasAmbientOcclusion());
    }
}
