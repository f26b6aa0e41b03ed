/*
 * Renders sloped snow layers, and any plant beneath them, as one dynamic model. getModelData runs
 * first for each position. It stores the plant under the block and, for a snow cell, the face list
 * from SnowMesh.cell together with the cell's height value and three level shade values. getQuads
 * turns those faces into vertex data on the layer its comment names, and on any other layer it
 * returns only the stored plant's quads. If the data is missing, getQuads builds a flat layer from
 * the state's LAYERS value, and the state's POWDER, PACKED and GROOMED values choose the textures.
 */
package dev.sytalio.client.snow;

import dev.sytalio.common.snow.PlantCover;
import dev.sytalio.common.snow.SlopeSnowBlock;
import dev.sytalio.common.snow.SnowWorld;
import dev.sytalio.snow.GroomStripes;
import dev.sytalio.snow.Side;
import dev.sytalio.snow.SnowFace;
import dev.sytalio.snow.SnowMesh;
import dev.sytalio.snow.SnowShade;
import dev.sytalio.snow.SnowShape;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.IDynamicBakedModel;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Baked model for sloped snow layers and the plants they cover, built per cell
 * from the snow mesh.
 */
final class SlopeSnowModel implements IDynamicBakedModel {

    private static final ResourceLocation PLAIN =
            new ResourceLocation("minecraft", "block/snow");
    private static final ResourceLocation PACKED =
            new ResourceLocation("sytalio", "block/packed_snow");
    private static final ResourceLocation POWDER =
            new ResourceLocation("sytalio", "block/powder_surface");
    /** Stripe texture for straight grooming. */
    private static final ResourceLocation STRIPED =
            new ResourceLocation("sytalio", "block/groomed_snow");
    /** Stripe texture for diagonal grooming. */
    private static final ResourceLocation SLANTED =
            new ResourceLocation("sytalio", "block/groomed_snow_diagonal");

    /** Drawn is what {@code getModelData} handed over for this cell. */
    private record Drawn(List<SnowFace> faces, int y, Light light) {}

    /** Directional shade factors of the level. */
    private record Light(double eastWest, double up, double northSouth) {}

    /** Fallback shade factors when no level data is available. */
    private static final Light USUAL = new Light(0.6, 1.0, 0.8);

    /** The cell's faces, height and shading, carried from {@code getModelData}. */
    private static final ModelProperty<Drawn> DRAWN = new ModelProperty<>();

    /** The plant under this block, if any. */
    private static final ModelProperty<PlantQuads.Plant> PLANT = new ModelProperty<>();

    /**
     * The snow check uses the state the level reports at pos, not the state argument. The plant
     * lookup comes before that check because non-snow blocks still need PLANT.
     */
    @Override
    public @NotNull ModelData getModelData(@NotNull BlockAndTintGetter level,
                                           @NotNull BlockPos pos,
                                           @NotNull BlockState state,
                                           @NotNull ModelData data) {
        BlockState here = level.m_8055_(pos);
        BlockState plant = PlantCover.plantUnder(level, pos);
        ModelData.Builder builder = data.derive();
        // A null result or a plant for which m_60795_ holds adds no PLANT entry.
        if (plant != null && !plant.m_60795_()) {
            builder.with(PLANT, PlantQuads.Plant.of(level, pos, plant));
        }
        if (!SnowWorld.isSnow(here)) {
            return builder.build();
        }
        SnowWorld.Cell cell = SnowWorld.cell(level, pos);
        // The cell's shape, top flag, neighbour map and the two hidden sets are gathered by
        // SnowWorld.cell and passed through unchanged.
        List<SnowFace> faces = SnowMesh.cell(cell.shape(), pos.m_123342_(),
                cell.top(), cell.neighbours(), cell.hidden(),
                cell.hiddenAbove());
        // The three values fill Light in the order eastWest, up, northSouth, matching what
        // SnowShade.of expects in quad.
        Light light = new Light(
                level.m_7717_(Direction.EAST, true),
                level.m_7717_(Direction.UP, true),
                level.m_7717_(Direction.NORTH, true));
        return builder.with(DRAWN, new Drawn(faces, pos.m_123342_(), light)).build();
    }

    @Override
    public @NotNull List<BakedQuad> getQuads(@Nullable BlockState state,
                                             @Nullable Direction side,
                                             @NotNull RandomSource random,
                                             @NotNull ModelData data,
                                             @Nullable RenderType renderType) {
        // Quads are produced only for the null-side list, so every side-specific request returns
        // nothing.
        if (side != null || state == null) {
            return List.of();
        }
        // Layers other than solid draw only the covered plant.
        if (renderType != null && renderType != RenderType.m_110451_()) {
            PlantQuads.Plant plant = data.get(PLANT);
            return plant == null ? List.of()
                    : PlantQuads.of(plant, renderType, random);
        }
        if (!SnowWorld.isSnow(state)) {
            return List.of();
        }
        // Without model data, fall back to a flat layer.
        Drawn drawn = data.get(DRAWN);
        if (drawn == null) {
            // Uses height 0 and the USUAL light, so the flat layer's points are already relative
            // to the block.
            drawn = flat(state);
        }
        TextureAtlasSprite sprite = sprite(texture(state));
        // Grooming stripes show only on packed snow without powder.
        int stripes = state.m_61143_(SlopeSnowBlock.PACKED)
                && state.m_61143_(SlopeSnowBlock.POWDER) == 0
                ? state.m_61143_(SlopeSnowBlock.GROOMED)
                : 0;
        TextureAtlasSprite top = stripes == 0 ? sprite
                : sprite(GroomStripes.diagonal(stripes) ? SLANTED : STRIPED);
        List<BakedQuad> out = new ArrayList<>(drawn.faces().size());
        for (SnowFace face : drawn.faces()) {
            // Faces with a null side are top surfaces and take the stripe sprite and UVs; walls
            // always get the base sprite with 0 stripes.
            out.add(face.side() == null
                    ? quad(face, drawn, top, stripes)
                    : quad(face, drawn, sprite, 0));
        }
        return out;
    }

    @Override
    public @NotNull ChunkRenderTypeSet getRenderTypes(@NotNull BlockState state,
                                                      @NotNull RandomSource random,
                                                      @NotNull ModelData data) {
        // The plant's own layers come first, so getQuads is asked for each of them.
        PlantQuads.Plant plant = data.get(PLANT);
        ChunkRenderTypeSet plants = plant == null
                ? ChunkRenderTypeSet.none()
                : ItemBlockRenderTypes.getRenderLayers(plant.state());
        if (!SnowWorld.isSnow(state)) {
            return plants;
        }
        // Snow adds the layer that getQuads serves with snow quads, on top of the plant's layers.
        return ChunkRenderTypeSet.union(
                ChunkRenderTypeSet.of(RenderType.m_110451_()), plants);
    }

    /** A flat layer at the block's own depth, for a block that carries no data. */
    private static Drawn flat(BlockState state) {
        // For example, LAYERS 3 gives depth 0.375, and all five SnowShape values get that depth,
        // so the surface is level.
        double depth = state.m_61143_(SlopeSnowBlock.LAYERS) / 8.0;
        SnowShape shape = new SnowShape(depth, depth, depth, depth, depth);
        return new Drawn(SnowMesh.cell(shape, 0, true, Map.of(), Set.of(), Set.of()),
                0, USUAL);
    }

    // ---- texture ----

    private static ResourceLocation texture(BlockState state) {
        // Powder takes precedence over packing when choosing the texture.
        if (state.m_61143_(SlopeSnowBlock.POWDER) > 0) {
            return POWDER;
        }
        return state.m_61143_(SlopeSnowBlock.PACKED) ? PACKED : PLAIN;
    }

    @Override
    public boolean m_7541_() {
        return false;
    }

    @Override
    public boolean m_7539_() {
        return false;
    }

    @Override
    public boolean m_7547_() {
        return false;
    }

    @Override
    public boolean m_7521_() {
        return false;
    }

    @Override
    public @NotNull TextureAtlasSprite m_6160_() {
        // Answers with the plain snow sprite for every state.
        return sprite(PLAIN);
    }

    @Override
    public @NotNull ItemOverrides m_7343_() {
        return ItemOverrides.f_111734_;
    }

    /**
     * Looks the sprite up through the function returned for TextureAtlas.f_118259_ on every call,
     * with nothing cached here.
     */
    private static TextureAtlasSprite sprite(ResourceLocation texture) {
        return Minecraft.m_91087_()
                .m_91258_(TextureAtlas.f_118259_)
                .apply(texture);
    }

    // ---- geometry ----

    private static BakedQuad quad(SnowFace face, Drawn drawn,
                                  TextureAtlasSprite sprite, int stripes) {
        int y = drawn.y();
        List<double[]> points = face.points();
        // The normal is derived from the first three points only, so the face is assumed to be
        // planar.
        Vec3 first = vector(points.get(0));
        Vec3 normal = vector(points.get(1)).m_82546_(first)
                .m_82537_(vector(points.get(2)).m_82546_(first))
                .m_82541_();
        // One normal for the whole polygon.
        int packed = pack(normal.f_82479_)
                | pack(normal.f_82480_) << 8
                | pack(normal.f_82481_) << 16;

        // Shade the face by its normal against the level's directional shading.
        Light light = drawn.light();
        double shade = SnowShade.of(normal.f_82479_, normal.f_82480_, normal.f_82481_,
                light.eastWest(), light.up(), light.northSouth());
        // The same byte is copied into three channels under a full alpha byte. For example, shade
        // 0.6 gives 153 (0x99), so the colour is 0xff999999. Clamping keeps the byte at 255 or
        // below, so no channel carries into the next.
        int grey = 0xff000000 | ((int) Math.round(clamped(shade) * 255) * 0x010101);

        // Side textures are banded per whole block above the face's average height.
        double middle = 0.0;
        for (double[] p : points) {
            // Each point contributes its height above y divided by the point count, so middle is
            // the mean height.
            middle += (p[1] - y) / points.size();
        }
        // For example, heights 0.25, 0.25, 0.75 and 0.75 give middle 0.5 and bandTop 1.0, so v
        // becomes 0.75 and 0.25. With a mean of 1.2, bandTop is 2.0.
        double bandTop = Math.floor(middle) + 1.0;

        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            // A three-point face repeats its last point as the fourth vertex.
            double[] p = points.get(Math.min(i, points.size() - 1));
            double height = p[1] - y;
            double u;
            double v;
            if (face.side() == null) {
                // Top faces take their UVs from the grooming pattern.
                double[] uv = GroomStripes.uv(stripes, p[0], p[2]);
                u = uv[0];
                v = uv[1];
            } else {
                // The wall texture follows the side, not the surface's tilt.
                u = face.side() == Side.NORTH || face.side() == Side.SOUTH
                        ? p[0] : p[2];
                v = bandTop - height;
            }
            // Each vertex occupies 8 ints, so the four vertices fill the 32-int array.
            int at = i * 8;
            data[at] = Float.floatToRawIntBits((float) p[0]);
            // Only the height is made relative to y; the first and third coordinates are stored as
            // the mesh gives them.
            data[at + 1] = Float.floatToRawIntBits((float) height);
            data[at + 2] = Float.floatToRawIntBits((float) p[2]);
            data[at + 3] = grey;
            data[at + 4] = Float.floatToRawIntBits(
                    sprite.m_118367_(clamped(u) * 16.0));
            data[at + 5] = Float.floatToRawIntBits(
                    sprite.m_118393_(clamped(v) * 16.0));
            // Index 6 (light) stays zero.
            data[at + 7] = packed;
        }
        // The face's direction comes from its side, with top faces mapped to UP.
        return new BakedQuad(data, -1,
                direction(face.side()), sprite, false, false);
    }

    private static Direction direction(Side side) {
        // A null side means a top face; the switch covers all four Side values.
        return side == null ? Direction.UP : switch (side) {
            case NORTH -> Direction.NORTH;
            case EAST -> Direction.EAST;
            case SOUTH -> Direction.SOUTH;
            case WEST -> Direction.WEST;
        };
    }

    private static Vec3 vector(double[] point) {
        return new Vec3(point[0], point[1], point[2]);
    }

    /** A packed normal byte: two's complement. */
    private static int pack(double part) {
        // For example, 1.0 packs to 127 (0x7F), -1.0 to 129 (0x81), and 0.5 rounds to 64.
        return ((byte) (int) Math.round(part * 127)) & 0xFF;
    }

    private static double clamped(double value) {
        // Bounds any value to the range 0 to 1, as used for shades and UVs.
        return Math.max(0.0, Math.min(1.0, value));
    }
}
