package dev.sytalio.client.cat;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.model.geom.builders.CubeListBuilder;

/**
 * Cube geometry of the full groomer model: one cube list per model shape, plus the dimensions
 * the build is assembled from.
 */
final class FullCatShapes {

    /**
     * Compile-time constants such as TRACK_BACK are inlined, so cubes() sees their values even
     * though they are declared below it.
     */
    private FullCatShapes() {}

    // Cube lists only; the build below assembles the record from them.
    private static Map<CatModels.Shape, Consumer<CubeListBuilder>> cubes() {
        Map<CatModels.Shape, Consumer<CubeListBuilder>> shapes =
                new EnumMap<>(CatModels.Shape.class);
        // Each track runs from TRACK_BACK over 84 units, ending at -44 + 84 = 40, which is
        // TRACK_FRONT; its outer face is at 24 + 13 = 37.
        shapes.put(CatModels.Shape.TRACKS, b -> b
                .m_171481_(24, 0, TRACK_BACK, 13, 14, 84)
                .m_171481_(-37, 0, TRACK_BACK, 13, 14, 84));
        // The tread overhangs each track by 1 on both sides (23 to 38 against 24 to 37) and
        // straddles its top at 14.
        shapes.put(CatModels.Shape.TREAD, b -> b
                .m_171481_(23, 13.5F, 0, 15, 1.5F, 2)
                .m_171481_(-38, 13.5F, 0, 15, 1.5F, 2));
        // Three crossed boxes approximate a round wheel.
        shapes.put(CatModels.Shape.WHEEL, b -> b
                .m_171481_(-0.6F, -5.5F, -2.5F, 1.2F, 11, 5)
                .m_171481_(-0.7F, -2.5F, -5.5F, 1.4F, 5, 11)
                .m_171481_(-0.8F, -4.3F, -4.3F, 1.6F, 8.6F, 8.6F));
        shapes.put(CatModels.Shape.HUB, b -> b
                .m_171481_(-1.1F, -2, -2, 2.2F, 4, 4)
                .m_171481_(-1, -4, -0.6F, 2, 8, 1.2F));
        // The lower hull spans the full track length; the upper block's top at 24 + 8 = 32 is
        // where the cab posts start.
        shapes.put(CatModels.Shape.BODY, b -> b
                .m_171481_(-34, 12, TRACK_BACK, 68, 12, 84)
                .m_171481_(-28, 24, -14, 56, 8, 44));
        // The open bin: two side walls and two end walls.
        shapes.put(CatModels.Shape.BIN, b -> b
                .m_171481_(31, 24, TRACK_BACK, 3, 18, 29)
                .m_171481_(-34, 24, TRACK_BACK, 3, 18, 29)
                .m_171481_(-31, 24, TRACK_BACK, 62, 18, 3)
                .m_171481_(-31, 24, -18, 62, 18, 3));
        // The snow load, sitting just inside the bin walls.
        shapes.put(CatModels.Shape.BIN_SNOW, b -> b
                .m_171481_(-30.9F, 0, -40.9F, 61.8F, BIN_FULL, 22.8F));
        // Each 0.3-thick stripe lies flush against a body side at x ±34.
        shapes.put(CatModels.Shape.STRIPE, b -> b
                .m_171481_(34, 18, TRACK_BACK, 0.3F, 3, 84)
                .m_171481_(-34.3F, 18, TRACK_BACK, 0.3F, 3, 84));
        shapes.put(CatModels.Shape.LAMP_HOUSINGS, b -> b
                .m_171481_(18, 24, 34, 10, 7, 5)
                .m_171481_(-28, 24, 34, 10, 7, 5));
        // Lamps sit on the housings' front face at z 39, inset 1.5 from each side.
        shapes.put(CatModels.Shape.LAMPS, b -> b
                .m_171481_(19.5F, 26.5F, 39, 7, 4, 0.5F)
                .m_171481_(-26.5F, 26.5F, 39, 7, 4, 0.5F));
        // Rests on top of the roof, which spans y 58 to 60.
        shapes.put(CatModels.Shape.BEACON, b -> b
                .m_171481_(-3.5F, 60, 4, 7, 2, 7));
        // The cabin: six posts and the roof panel.
        shapes.put(CatModels.Shape.CAB, c -> c
                .m_171481_(26, 32, -14, 2, 26, 2)
                .m_171481_(-28, 32, -14, 2, 26, 2)
                .m_171481_(26, 32, 6, 2, 26, 2)
                .m_171481_(-28, 32, 6, 2, 26, 2)
                .m_171481_(26, 32, 28, 2, 26, 2)
                .m_171481_(-28, 32, 28, 2, 26, 2)
                .m_171481_(-29, 58, -15, 58, 2, 46));
        // The front blade: a centre section and two wings set slightly back.
        shapes.put(CatModels.Shape.BLADE, c -> c
                .m_171481_(-30, 4, 51, 60, 15, 3)
                .m_171481_(30, 4, 53, 10, 15, 3)
                .m_171481_(-40, 4, 53, 10, 15, 3));
        // The blade's bottom and top edges.
        shapes.put(CatModels.Shape.EDGES, c -> c
                .m_171481_(-30, 1, 51, 60, 3, 4)
                .m_171481_(30, 1, 52, 10, 3, 4)
                .m_171481_(-40, 1, 52, 10, 3, 4)
                .m_171481_(-30, 19, 51, 60, 2, 3)
                .m_171481_(30, 19, 53, 10, 2, 3)
                .m_171481_(-40, 19, 53, 10, 2, 3));
        shapes.put(CatModels.Shape.BLADE_ARMS, c -> c
                .m_171481_(14, 12, 40, 4, 4, 11)
                .m_171481_(-18, 12, 40, 4, 4, 11));
        shapes.put(CatModels.Shape.ARMS, c -> c
                .m_171481_(14, 12, -48, 4, 4, 4)
                .m_171481_(-18, 12, -48, 4, 4, 4));
        // The rear roller and its two side plates.
        shapes.put(CatModels.Shape.ROLLER, c -> c
                .m_171481_(-36, 0, -53, 72, 7, 7)
                .m_171481_(36, 0, -54, 2, 12, 10)
                .m_171481_(-38, 0, -54, 2, 12, 10));
        shapes.put(CatModels.Shape.COVER, c -> c
                .m_171481_(-36, 7, -54, 72, 8, 10)
                .m_171481_(-36, 0, -56, 72, 9, 1));
        // The cabin windows: front, rear and both sides.
        shapes.put(CatModels.Shape.GLASS, c -> c
                .m_171481_(-26, 32, 29, 52, 26, 0.5F)
                .m_171481_(-26, 32, -13.5F, 52, 26, 0.5F)
                .m_171481_(27, 32, -12, 0.5F, 26, 40)
                .m_171481_(-27.5F, 32, -12, 0.5F, 26, 40));
        return shapes;
    }

    private static final int TRACK_BACK = -44;
    private static final int TRACK_FRONT = 40;
    private static final float WHEEL_RADIUS = 5.5F;
    private static final int BIN_FLOOR = 24;
    private static final int BIN_FULL = 17;

    /**
     * Wheel positions are 14 apart, the first and last 7 inside the track ends (-44 + 7, 40 - 7).
     */
    static final CatBuild BUILD = new CatBuild(cubes(),
            TRACK_BACK, TRACK_FRONT, 37f, WHEEL_RADIUS,
            7f,
            new int[] {-37, -23, -9, 5, 19, 33},
            BIN_FLOOR, BIN_FULL, 2.5f);
}
